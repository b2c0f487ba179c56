/*
 * Holds every argument for ContentFragment.runDownloadChapter so the download call can be handed
 * to anything that runs a Runnable. When run, it passes them on unchanged.
 */
package com.velnobex.kpdbio

class ChapterDownloadRunnable(
    private val fragment: ContentFragment,
    private val chapter: BookApplication.Chapter,
    private val chapterId: Int,
    private val checkOwner: Boolean,
    private val logout: Boolean,
    private val removeFromQueue: Boolean,
    private val requireAuthorization: Boolean,
    private val offlineAuthorization: String,
    private val accessToken: String
) : Runnable {
    /**
     * Each run repeats the same call with the same stored values.
     */
    override fun run() {
        fragment.runDownloadChapter(
            chapter,
            chapterId,
            checkOwner,
            logout,
            removeFromQueue,
            requireAuthorization,
            offlineAuthorization,
            accessToken
        )
    }
}
