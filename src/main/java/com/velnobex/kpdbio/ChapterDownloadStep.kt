/*
 * Wraps a download lambda and calls it each time it is invoked.
 */
package com.velnobex.kpdbio

internal class ChapterDownloadStep(private val doDownload: () -> Unit) : () -> Unit {
    override fun invoke() {
        doDownload()
    }
}
