/*
 * Exercises the CAMPBELL contents screen end to end: listing its levels, downloading, updating and
 * deleting chapters, acting on a whole unit or the whole book, paid access, and a failed download.
 * ContentScreenTest provides row lookup by visible title, taps that go through
 * MultiLevelListView's click handling, and readers for dialogs and toasts. The files the stub
 * serves are compared with what lands in filesDir.
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.stub.StubServer
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.fragments.BookFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pl.melraro.multilevellistview.MultiLevelListView

/**
 * The contents screen as a user sees it: its rows, their buttons, the dialogs and toasts. The
 * screen is tall enough for every row (the list only holds the rows it lays out).
 */
@Config(qualifiers = "w1080dp-h1920dp")
abstract class ContentScreenTest : AppTest() {
    lateinit var main: MainActivity
    val prefs get() = Settings.getPreferencesForBook(app, BookType.CAMPBELL)
    /**
     * first throws NoSuchElementException when no chapter has that directory.
     */
    fun chapter(dir: String) = app.getChapters(BookType.CAMPBELL).first { it.directory == dir }
    fun dir(name: String) = File(app.filesDir, name)

    /**
     * Stores chapter versions as an earlier run would have, then has the app read CAMPBELL's
     * contents again as its start does (the start's own reading may run before a test can store).
     */
    fun startWithStoredVersions(vararg versions: Pair<String, Int>) {
        // Waits for the start's own reading first, so that reading can neither overwrite these
        // versions nor run alongside the second read.
        idleUntil { app.ready == 4 }
        prefs.edit().apply { versions.forEach { (key, version) -> putInt(key, version) } }.commit()
        readCampbellAgain()
    }

    /**
     * Child 0 of MultiLevelListView is the ListView it adds in its constructor.
     */
    private val list get() = main.contentFragment.requireView().findViewById<MultiLevelListView>(R.id.list).getChildAt(0) as ListView

    fun rows(): List<View> {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // A ListView only creates views for the rows it lays out, so the whole window is measured
        // and laid out at 1080×1920 before its children are read.
        main.window.decorView.run { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        idle()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Titles joined with | give one string per screen state, which the assertions compare in one
     * step.
     */
    fun titles() = rows().joinToString("|") { it.findViewById<TextView>(R.id.text).text }
    fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.text).text.toString() == name }
    fun shown(name: String, id: Int) = row(name).findViewById<View>(id).visibility == View.VISIBLE

    fun tap(name: String) {
        val row = row(name)
        // performItemClick reaches MultiLevelListView's listener, which opens or closes a group or
        // reports a leaf.
        list.performItemClick(row, list.getPositionForView(row), 0)
        idle()
    }

    fun click(name: String, id: Int) {
        row(name).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The most recently shown AlertDialog; each new dialog takes this place.
     */
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun message() = shadowOf(dialog()).message.toString()
    fun yes() {
        // Clicks the positive button, then runs the queue so the handler's effects are visible.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class ContentsTest : ContentScreenTest() {
    private val units = listOf("Введение", "Модуль 1. Химия жизни", "Модуль 2. Клетка", "Модуль 3. Генетика",
        "Модуль 4. Механизмы эволюции", "Модуль 5. Эволюция биоразнообразия", "Модуль 6. Растения",
        "Модуль 7. Животные", "Модуль 8. Экология", "Интервью")
    private val intro = "Глава 1. Эволюция, темы биологии и научный метод"
    private val chemistry = "Глава 2. Химический контекст жизни"

    /**
     * The stub's files for a chapter, read relative to the working directory; !! fails the test if
     * the folder is missing.
     */
    private fun served(dir: String) = File("stubs/data/campbellbiology/$dir").list()!!.sorted()

    @Test
    fun contentsListLevelsAndAFreeChapterDownloadsThenOpens() {
        main = startMain().visible().get()
        assertEquals(units.joinToString("|"), titles())
        tap(units[1])
        tap(chemistry)
        assertEquals((units.take(2) + listOf(chemistry, "2.1 Элементы и соединения", "2.2 Строение атома",
            "Глава 3. Вода и жизнь") + units.drop(2)).joinToString("|"), titles())
        // A unit of one chapter lists that chapter's concepts.
        tap(units[0])
        assertEquals((units.take(1) + listOf("1.1 Темы биологии", "1.2 Эволюция — главная тема", "1.3 Научный метод")
            + units.drop(1)).joinToString("|"), titles())
        assertTrue(shown(units[0], R.id.download))
        assertFalse(shown(units[0], R.id.downloaded_image))

        tap("1.2 Эволюция — главная тема")
        assertEquals("Скачать \"$intro\"?", message())
        yes()
        // Waits until the chapter is marked downloaded and the saved toast is the latest one.
        idleUntil { chapter("0.1").downloaded && toast() == "\"$intro\" сохранена" }
        // Every file the stub serves for 0.1 is on disk, and nothing else is.
        assertEquals(served("0.1"), dir("0.1").list()!!.sorted())
        // Version keys are the directory with dots turned into underscores: 0.1 gives 0_1_VERSION.
        assertEquals(1, prefs.getInt("0_1_VERSION", -1))
        assertTrue(shown(units[0], R.id.downloaded_image))
        assertFalse(shown(units[0], R.id.download))

        tap("1.2 Эволюция — главная тема")
        assertTrue(main.fragment is BookFragment)
        // Opening the concept stores the reading position: UNIT 0, CHAPTER 1, CONCEPT 1 for this
        // row.
        assertEquals(listOf(0, 1, 1), listOf("UNIT", "CHAPTER", "CONCEPT").map { prefs.getInt(it, -1) })
    }

    @Test
    fun olderChapterUpdatesAndDeleteRemovesIt() {
        // A stored version of 1, lower than the 2 that the update reaches, marks 1.2 as downloaded
        // with an update pending.
        startWithStoredVersions("1_2_VERSION" to 1)
        // With unlock status 1, the paid chapter's buttons act instead of opening the access
        // dialog.
        Settings.setUnlockStatus(1)
        main = startMain().visible().get()
        tap(units[1])
        assertTrue(shown(chemistry, R.id.update) && shown(chemistry, R.id.delete))
        assertFalse(shown(chemistry, R.id.download))

        click(chemistry, R.id.update)
        // Waits until the new version is stored and the updated toast is the latest one.
        idleUntil { prefs.getInt("1_2_VERSION", -1) == 2 && toast() == "\"$chemistry\" обновлена" }
        assertEquals(served("1.2"), dir("1.2").list()!!.sorted())
        assertFalse(chapter("1.2").hasUpdate || shown(chemistry, R.id.update))

        click(chemistry, R.id.delete)
        assertEquals("Удалить \"$chemistry\"?", message())
        yes()
        // Delete clears the folder, the version key and the downloaded flag together.
        assertFalse(dir("1.2").exists() || prefs.contains("1_2_VERSION") || chapter("1.2").downloaded)
        assertTrue(shown(chemistry, R.id.download))
        assertFalse(shown(chemistry, R.id.delete))
    }

    @Test
    fun freeUnitDownloadsAndDeletesAsAWhole() {
        main = startMain().visible().get()
        // A unit row's download button fetches all of its chapters; Интервью holds chapter 9.57.
        click(units[9], R.id.download)
        idleUntil { chapter("9.57").downloaded && !shown(units[9], R.id.download) }
        assertEquals(served("9.57"), dir("9.57").list()!!.sorted())
        assertEquals(1, prefs.getInt("9_57_VERSION", -1))
        assertTrue(shown(units[9], R.id.downloaded_image))

        click(units[9], R.id.delete)
        // A unit asks with its own message, which names the module rather than a chapter.
        assertEquals("Удалить модуль \"${units[9]}\"?", message())
        yes()
        assertFalse(dir("9.57").exists() || prefs.contains("9_57_VERSION") || chapter("9.57").downloaded)
        assertTrue(shown(units[9], R.id.download))
    }

    @Test
    fun unlockedBookDownloadsAllAndUpdatesAll() {
        // Storing version 0 for 1.3 makes it count as downloaded but out of date, so download-all
        // gives it no folder and update-all then fetches it at version 1.
        startWithStoredVersions("1_3_VERSION" to 0)
        Settings.setUnlockStatus(1)
        main = startMain().visible().get()
        val download = main.findViewById<View>(R.id.main_download)
        download.performClick()
        idle()
        yes()
        // A whole-book download takes longer, so the wait is 60 seconds; it ends when the flag
        // clears and the button hides.
        idleUntil(60) { !app.downloadingAll && download.visibility == View.GONE }
        val chapters = app.getChapters(BookType.CAMPBELL)
        assertEquals(chapters.map { "${it.directory} true" }, chapters.map { "${it.directory} ${it.downloaded}" })
        // Every chapter except 1.3 now has a folder.
        assertEquals(listOf("1.3"), chapters.filterNot { dir(it.directory).isDirectory }.map { it.directory })
        assertEquals(100, app.downloadPercent)

        main.findViewById<View>(R.id.main_update).performClick()
        idleUntil(60) { !app.updatingAll && !app.hasUpdateAll }
        assertEquals(served("1.3"), dir("1.3").list()!!.sorted())
        assertEquals(1, prefs.getInt("1_3_VERSION", -1))
        assertEquals(100, app.updatePercent)
    }

    @Test
    fun paidChapterAsksForAccessAndAFailedDownloadTellsSo() {
        main = startMain().visible().get()
        tap(units[1])
        click(chemistry, R.id.download)
        // Without unlocking, the paid chapter's download opens the access dialog with statuses[5]
        // and starts nothing.
        assertEquals(main.resources.getStringArray(R.array.access_statuses)[5], message())
        assertEquals(main.getString(R.string.access_title), shadowOf(dialog()).title)
        assertFalse(dir("1.2").exists() || chapter("1.2").downloading)

        // With the server stopped, the free download below must fail.
        StubServer.stop()
        try {
            tap(units[0])
            tap("1.1 Темы биологии")
            yes()
            idleUntil { toast() == "Ошибка скачивания \"$intro\". Попробуйте еще раз" }
            // A failed download leaves no folder, no partial zip and no version key.
            assertFalse(dir("0.1").exists() || dir("0.1.zip").exists() || prefs.contains("0_1_VERSION"))
            assertFalse(chapter("0.1").downloaded || chapter("0.1").working)
        } finally {
            // The server is restarted in finally so that later tests, which share it, can reach
            // it.
            StubServer.start()
        }
    }
}
