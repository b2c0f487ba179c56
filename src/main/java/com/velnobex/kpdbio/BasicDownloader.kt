/*
 * Fetches a chapter's zip over HTTP into app storage, unpacks it with the chapter password and
 * reports the result to the contents fragment. The four public entry points only resolve the
 * chapter or unit, then hand update and scope to load or loadUnit; loadUnit calls load once per
 * claimed chapter and feeds it the running total. load streams in 64 KiB blocks, and on each
 * whole-percent change progress recomputes the chapter, unit and book percentages and posts them
 * to the buttons and status text on the UI thread. The downloading and updating flags on chapters,
 * units and the application are shared with the UI, which clears them to cancel.
 */
package com.velnobex.kpdbio

import android.app.Activity
import android.util.Log
import com.velnobex.kpdbio.common.CryptoUtils
import com.velnobex.kpdbio.ui.activities.MainActivity
import net.lingala.zip4j.core.ZipFile
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Package-wide flag; as a val it is always true and never changes.
 */
val log = true

/**
 * Downloads and updates chapters: one alone, a unit's claimed chapters one after another, or a unit
 * as part of the whole book (all). A chapter is the zip "<server url of the book><directory>.zip",
 * saved as filesDir/<directory>.zip and unpacked with the chapter password into
 * filesDir/<directory>/; the pages inside stay encrypted. Each chapter ends in the fragment's
 * onDownload/onUpdate or onFailDownload/onFailUpdate. Clearing the running flag (chapter, unit or
 * whole book, as the callers do) cancels at the next block read.
 *
 * Sizes are the chapters' sizes from the contents: unitDone is what the unit finished before this
 * chapter, allDone what the whole-book run finished before this unit.
 */
object BasicDownloader {

    suspend fun downloadChapterSuspend(
        chapter: BookApplication.Chapter, withUnit: Boolean, unitSize: Int, unitDone: Int,
        all: Boolean, allSize: Int, allDone: Int, fragment: ContentFragment, activity: Activity?
    ): Boolean {
        // activity must be a MainActivity; null or any other Activity throws here before any flag
        // is touched.
        val main = activity as MainActivity
        // Only with withUnit does load get the unit, which then decides the cancel flag and
        // receives unit progress.
        val unitInfo = if (withUnit) fragment.app.getUnits(main.bookType)[chapter.unit] else null
        return load(chapter, false, unitInfo, unitSize, unitDone, all, allSize, allDone, fragment, main)
    }

    fun updateChapterSync(
        unitId: Int, chapterId: Int, withUnit: Boolean, unitSize: Int, unitDone: Int,
        all: Boolean, allSize: Int, allDone: Int, fragment: ContentFragment, activity: Activity?
    ): Boolean {
        val main = activity as MainActivity
        // A chapter not found in this book's list returns false without any callback.
        val chapter = fragment.app.getChapters(main.bookType)
            .find { it.id == chapterId && it.unit == unitId } ?: return false
        val unitInfo = if (withUnit) fragment.app.getUnits(main.bookType)[unitId] else null
        return load(chapter, true, unitInfo, unitSize, unitDone, all, allSize, allDone, fragment, main)
    }

    fun downloadUnitSync(
        unitInfo: BookApplication.Unit, unitSize: Int, unit: Int, all: Boolean, allSize: Int,
        allDone: Int, fragment: ContentFragment, activity: Activity?
    ): Boolean = loadUnit(unitInfo, false, unitSize, unit, all, allSize, allDone, fragment, activity as MainActivity)

    fun updateUnitSync(
        unitInfo: BookApplication.Unit, unitSize: Int, unit: Int, all: Boolean, allSize: Int,
        allDone: Int, fragment: ContentFragment, activity: Activity?
    ): Boolean = loadUnit(unitInfo, true, unitSize, unit, all, allSize, allDone, fragment, activity as MainActivity)

    /**
     * Runs the chapters the unit claimed, stopping at the first that fails or is cancelled, then
     * releases the claims left (percent 0, not working) and the unit's flags. True when all ended.
     */
    private fun loadUnit(
        unitInfo: BookApplication.Unit, update: Boolean, unitSize: Int, unit: Int, all: Boolean,
        allSize: Int, allDone: Int, fragment: ContentFragment, activity: MainActivity
    ): Boolean {
        val chapters = fragment.app.getChapters(activity.bookType)
        // The claim list is copied because it is cleared at the end of the run; null claims mean
        // no chapters and a true result.
        val ids = (if (update) unitInfo.updatingChapters else unitInfo.downloadingChapters).orEmpty().toList()
        if (update) unitInfo.updatingNow = true else unitInfo.downloadingNow = true
        // Sum of the sizes already finished; with chapters of size 30 and 70, the second starts at
        // unitDone 30.
        var unitDone = 0
        var ok = true
        for (id in ids) {
            // A claimed id with no chapter in this unit is skipped and counts neither as done nor
            // as a failure.
            val chapter = chapters.find { it.id == id && it.unit == unit } ?: continue
            ok = load(chapter, update, unitInfo, unitSize, unitDone, all, allSize, allDone, fragment, activity)
            if (!ok) break
            unitDone += chapter.size
        }

        // Runs after a break too: every claimed chapter still flagged working gets percent 0 and
        // loses its unit flag.
        for (chapter in chapters.filter { it.unit == unit && it.id in ids && it.working }) {
            chapter.percent = 0
            chapter.working = false
            if (update) chapter.updatingUnit = false else chapter.downloadingUnit = false
        }
        if (update) {
            unitInfo.updating = false
            unitInfo.updatingNow = false
            unitInfo.updatingChapters = null
        } else {
            unitInfo.downloading = false
            unitInfo.downloadingNow = false
            unitInfo.downloadingChapters = null
        }
        unitInfo.percent = 0
        fragment.runOnUi {
            (if (update) fragment.getUpdateButtonUnit(unit) else fragment.getProgressButtonUnit(unit))?.stopAnimating()
            fragment.updateUnitState(unit)
            // In a whole-book run the status text is left alone, since book progress keeps writing
            // it.
            if (!all) activity.setDownloadStatusText(null)
        }
        return ok
    }

    private fun load(
        chapter: BookApplication.Chapter, update: Boolean, unitInfo: BookApplication.Unit?,
        unitSize: Int, unitDone: Int, all: Boolean, allSize: Int, allDone: Int,
        fragment: ContentFragment, activity: MainActivity
    ): Boolean {
        val app = fragment.app
        // Re-evaluated before every block; the widest scope running decides, so clearing the book
        // flag stops a book run even while the unit flag is still set.
        fun running(): Boolean = when {
            all -> if (update) app.updatingAll else app.downloadingAll
            unitInfo != null -> if (update) unitInfo.updating else unitInfo.downloading
            else -> if (update) chapter.updating else chapter.downloading
        }
        fun fail(noSpace: Boolean) {
            if (update) fragment.onFailUpdate(chapter.id, unitInfo != null, chapter.unit, all, noSpace, true)
            else fragment.onFailDownload(chapter.id, unitInfo != null, chapter.unit, all, noSpace)
        }

        // Each attempt overwrites this file, and every way out of the try deletes it.
        val zip = File(activity.filesDir, chapter.directory + ".zip")
        // Cleared again in finally, whatever the outcome.
        if (update) chapter.updatingNow = true else chapter.downloadingNow = true
        try {
            val url = DocumentManager.getServerUrl(activity.bookType) + chapter.directory + ".zip"
            if (log) Log.d("BasicDownloader", url)
            val con = URL(url).openConnection()
            // A connect over 2 s or a 10 s stall between reads throws, and the catch reports a
            // failure.
            con.connectTimeout = 2000
            con.readTimeout = 10000
            // -1 when the server sends no length; percent then stays 0 for the whole transfer.
            val total = con.contentLength.toLong()
            var read = 0L
            con.getInputStream().use { input ->
                FileOutputStream(zip).use { out ->
                    val b = ByteArray(65536)
                    // Checked before each read, so a cancel takes effect after at most one more 64
                    // KiB block.
                    while (running()) {
                        val n = input.read(b)
                        if (n == -1) break
                        out.write(b, 0, n)
                        read += n
                        // Whole percent, truncated: 655,360 of 2,000,000 bytes gives 32.
                        val percent = if (total > 0) (read * 100 / total).toInt() else 0
                        // Posting only on change limits UI work to about one update per percent.
                        if (percent != chapter.percent) {
                            chapter.percent = percent
                            progress(chapter, update, unitInfo, unitSize, unitDone, all, allSize, allDone, fragment, activity)
                        }
                    }
                }
            }
            // Also true when the flag was cleared after the last block, so a finished transfer
            // still counts as cancelled.
            if (!running()) {
                zip.delete()
                fail(false)
                return false
            }

            val dir = File(activity.filesDir, chapter.directory)
            // The old folder is removed first so no file from an earlier copy survives the
            // extraction.
            Utils.delete(dir)
            val zipFile = ZipFile(zip)
            zipFile.setPassword(CryptoUtils.getChapterPassword())
            zipFile.extractAll(dir.path)
            zip.delete()
            if (update) fragment.onUpdate(chapter.id, chapter.unit) else fragment.onDownload(chapter)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            zip.delete()
            // Out-of-space is detected by the errno name in the message or its cause, e.g. "write
            // failed: ENOSPC (No space left on device)".
            fail("${e.message} ${e.cause?.message}".contains("ENOSPC"))
            return false
        } finally {
            chapter.downloadingNow = false
            chapter.updatingNow = false
            // Only a lone chapter clears the status text here; unit runs clear it in loadUnit, and
            // book runs do not clear it here.
            if (unitInfo == null && !all) fragment.runOnUi { activity.setDownloadStatusText(null) }
        }
    }

    /** The chapter's percent to its row, the unit's to the unit row, the book's to the main button. */
    private fun progress(
        chapter: BookApplication.Chapter, update: Boolean, unitInfo: BookApplication.Unit?,
        unitSize: Int, unitDone: Int, all: Boolean, allSize: Int, allDone: Int,
        fragment: ContentFragment, activity: MainActivity
    ) {
        // Progress inside the unit in size units: unitDone 30 plus half of a size-70 chapter gives
        // 65.
        val done = unitDone + chapter.size.toLong() * chapter.percent / 100
        // With unitSize 100 that is 65%; a zero unitSize falls back to the chapter's own percent.
        val unitPercent = if (unitSize > 0) (done * 100 / unitSize).toInt() else chapter.percent
        // With allDone 200 and allSize 400 the book is at 265 * 100 / 400 = 66%; a zero allSize
        // falls back to the unit percent.
        val allPercent = if (allSize > 0) ((allDone + done) * 100 / allSize).toInt() else unitPercent
        unitInfo?.percent = unitPercent
        if (all) {
            // The application keeps the book percent only during a whole-book run.
            if (update) fragment.app.updatePercent = allPercent else fragment.app.downloadPercent = allPercent
        }
        val action = if (update) "Обновление" else "Скачивание"
        // The status text names the widest scope running: book, unit or chapter.
        val text = when {
            all -> "$action книги: $allPercent%"
            unitInfo != null -> "$action модуля \"${unitInfo.name}\": $unitPercent%"
            else -> "$action \"${chapter.name}\": ${chapter.percent}%"
        }
        fragment.runOnUi {
            // The chapter's own row always shows the chapter percent, whatever the scope.
            Utils.setProgress(if (update) fragment.getUpdateButton(chapter) else fragment.getProgressButton(chapter), chapter.percent)
            if (unitInfo != null) {
                Utils.setProgress(
                    if (update) fragment.getUpdateButtonUnit(chapter.unit) else fragment.getProgressButtonUnit(chapter.unit),
                    unitPercent
                )
            }
            if (all) Utils.setProgress(if (update) fragment.mainUpdateButton else fragment.mainProgressButton, allPercent)
            activity.setDownloadStatusText(text)
        }
    }
}
