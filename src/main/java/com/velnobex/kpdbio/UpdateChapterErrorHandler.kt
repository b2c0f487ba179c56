/*
 * On a chapter update failure, stops and unpins the progress button if there is one, then passes
 * the throwable to the fragment's handleError.
 */
package com.velnobex.kpdbio

import com.velnobex.kpdbio.components.ProgressButton

internal class UpdateChapterErrorHandler(
    private val progressButton: ProgressButton?,
    private val fragment: ContentFragment
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (progressButton != null) {
            progressButton.stopAnimating()
            progressButton.isPinned = false
        }
        fragment.handleError(throwable)
    }
}
