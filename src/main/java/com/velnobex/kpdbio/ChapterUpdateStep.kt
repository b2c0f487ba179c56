/*
 * Wraps an update lambda and calls it each time it is invoked.
 */
package com.velnobex.kpdbio

internal class ChapterUpdateStep(private val doUpdate: () -> Unit) : () -> Unit {
    override fun invoke() {
        doUpdate()
    }
}
