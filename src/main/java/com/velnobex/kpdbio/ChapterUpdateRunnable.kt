/*
 * Holds every argument for ContentFragment.runUpdateChapter, including forceUpdate, so the update
 * call can be handed to anything that runs a Runnable. When run, it passes them on unchanged.
 */
package com.velnobex.kpdbio

class ChapterUpdateRunnable(
    private val fragment: ContentFragment,
    private val chapter: BookApplication.Chapter,
    private val unitId: Int,
    private val checkOwner: Boolean,
    private val logout: Boolean,
    private val removeFromQueue: Boolean,
    private val requireAuthorization: Boolean,
    private val forceUpdate: Boolean,
    private val offlineAuthorization: String,
    private val accessToken: String
) : Runnable {
    /**
     * Each run repeats the same call with the same stored values.
     */
    override fun run() {
        fragment.runUpdateChapter(
            chapter,
            unitId,
            checkOwner,
            logout,
            removeFromQueue,
            requireAuthorization,
            forceUpdate,
            offlineAuthorization,
            accessToken
        )
    }
}
