package com.velnobex.kpdbio

/**
 * Package-wide flag; as a val it is always true and never changes.
 */
val log = true
