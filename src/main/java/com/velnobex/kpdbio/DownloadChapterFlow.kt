/*
 * Handles a chapter download request inside a coroutine. If access is granted and no unit-wide
 * download covers the chapter, it flags the chapter, downloads on the Default dispatcher and may
 * open the chapter. Other cases stop the button animation and show a toast or the access dialog.
 * downloadChapterJob sends exceptions to DownloadChapterErrorHandler.
 */
package com.velnobex.kpdbio

import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.ProgressButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The job ContentFragment.downloadChapter launches; a failure outside the download itself is reported. */
internal suspend fun downloadChapterJob(
    fragment: ContentFragment,
    chapter: BookApplication.Chapter,
    progressButton: ProgressButton?,
    openConcept: Int
) = try {
    fragment.downloadChapterFlow(chapter, progressButton, openConcept)
} catch (e: Exception) {
    DownloadChapterErrorHandler(progressButton, fragment)(e)
}

internal suspend fun ContentFragment.downloadChapterFlow(
    chapter: BookApplication.Chapter,
    progressButton: ProgressButton?,
    openConcept: Int
) {
    if (isChapterFree(chapter) || Settings.getUnlockStatus() == 1) {
        // A chapter whose whole unit is already being downloaded is left to that download
        if ((app.downloadUnits == null || !app.downloadUnits!!.contains(chapter.unit)) && !chapter.downloadingUnit) {
            if (!chapter.working && !chapter.downloaded) {
                chapter.downloading = true
                chapter.working = true
                // The download runs off the caller's dispatcher, and execution comes back to the
                // original context before openItem runs.
                val downloaded = withContext(Dispatchers.Default) {
                    BasicDownloader.downloadChapterSuspend(
                        chapter, false, 0, 0,
                        false, 0, 0, this@downloadChapterFlow, activity
                    )
                }
                // Opening is skipped if openConcept is -1, the download returned false, or
                // openAfterDownloaded is off.
                if (downloaded && openConcept != -1 && openAfterDownloaded) {
                    openItem(chapter.id, openConcept, chapter.unit, true, false)
                }
            } else if (chapter.downloading) {
                chapter.downloading = false
                progressButton?.stopAnimating()
            }
        } else {
            progressButton?.stopAnimating()
            showToast("\"${chapter.name}\" скоро скачается.")
        }
    } else {
        progressButton?.stopAnimating()
        // Unlike the update path, this saves the denied chapter's unit and id before the dialog
        // opens.
        Settings.setUnitChapterDownload(chapter.unit, chapter.id)
        showAccessErrorDialog()
    }
}
