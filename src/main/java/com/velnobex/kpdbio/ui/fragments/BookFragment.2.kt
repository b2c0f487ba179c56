package com.velnobex.kpdbio.ui.fragments

/**
 * Top-level constant, so it is visible across this whole package.
 */
val localLog: Boolean = false
