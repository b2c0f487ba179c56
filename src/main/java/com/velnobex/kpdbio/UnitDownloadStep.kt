/*
 * Wraps a unit download lambda and calls it on each invocation.
 */
package com.velnobex.kpdbio

internal class UnitDownloadStep(private val doDownloadUnit: () -> Unit) : () -> Unit {
    override fun invoke() {
        doDownloadUnit()
    }
}
