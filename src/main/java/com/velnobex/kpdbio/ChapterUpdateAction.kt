/*
 * Decides what a chapter update request does. If access allows and no unit-wide update covers the
 * chapter, it flags the chapter and runs a synchronous update on a new thread. Otherwise it stops
 * the button animation and shows a toast or the access dialog. updateChapterTask wraps this in a
 * ChapterUpdateStep and hands exceptions to UpdateChapterErrorHandler.
 */
package com.velnobex.kpdbio

import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.ProgressButton

/** The update ContentFragment.updateChapter runs; a failure in starting it is reported. */
internal fun updateChapterTask(
    chapter: BookApplication.Chapter?,
    fragment: ContentFragment,
    progressButton: ProgressButton?,
    unitId: Int,
    chapterId: Int
): () -> Unit = ChapterUpdateStep {
    try {
        // Only exceptions raised while checking and starting are caught here, not those thrown
        // later inside the spawned thread.
        ChapterUpdateAction(chapter, fragment, progressButton, unitId, chapterId)()
    } catch (e: Exception) {
        UpdateChapterErrorHandler(progressButton, fragment)(e)
    }
}

internal class ChapterUpdateAction(
    private val chapter: BookApplication.Chapter?,
    private val fragment: ContentFragment,
    private val progressButton: ProgressButton?,
    private val unitId: Int,
    private val chapterId: Int
) : () -> Unit {
    override fun invoke() {
        // A null chapter passes the access check.
        if (chapter == null || fragment.isChapterFree(chapter) || Settings.getUnlockStatus() == 1) {
            // A chapter whose whole unit is already being updated is left to that update
            if (chapter == null || (fragment.app.updateUnits == null || !fragment.app.updateUnits!!.contains(chapter.unit)) && !chapter.updatingUnit) {
                if (chapter != null && !chapter.working && chapter.hasUpdate) {
                    // Both flags are set before the thread starts, so a second call during the
                    // update clears updating and stops the animation instead of starting another.
                    chapter.updating = true
                    chapter.working = true
                    val thread = Thread {
                        BasicDownloader.updateChapterSync(
                            unitId, chapterId, false, 0, 0, false, 0, 0, fragment, fragment.activity
                        )
                    }
                    thread.start()
                } else if (chapter != null && chapter.updating) {
                    chapter.updating = false
                    progressButton?.stopAnimating()
                }
            } else {
                progressButton?.stopAnimating()
                fragment.showToast("\"" + chapter.name + "\" скоро скачается.")
            }
        } else {
            progressButton?.stopAnimating()
            fragment.showAccessErrorDialog()
        }
    }
}
