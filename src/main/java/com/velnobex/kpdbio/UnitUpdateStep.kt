/*
 * Wraps a unit update lambda and calls it on each invocation.
 */
package com.velnobex.kpdbio

internal class UnitUpdateStep(private val doUpdateUnit: () -> Unit) : () -> Unit {
    override fun invoke() {
        doUpdateUnit()
    }
}
