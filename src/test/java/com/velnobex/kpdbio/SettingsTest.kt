package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import com.thebluealliance.spectrum.internal.ColorItem
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.ui.activities.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private lateinit var main: MainActivity
    private val prefs get() = Settings.getPreferencesForBook(app, main.bookType)

    /** Taps Settings in the drawer list and lays the screen out. */
    private fun openSettings(): View {
        main.findViewById<ListView>(R.id.left_drawer_list).performItemClick(null, MainActivity.SETTINGS_FRAGMENT, 0)
        idle()
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        main.window.decorView.run { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
        idle()
        return (main.fragment as SettingsFragment).requireView()
    }

    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: listOf())

    /** The unit 0 row of the contents: (download button shown, downloaded mark shown). */
    private fun unitZeroRow(): Pair<Boolean, Boolean> {
        main.selectItem(MainActivity.CONTENT_FRAGMENT, false)
        idle()
        val list = (main.fragment as ContentFragment).requireView().findViewById<ViewGroup>(R.id.list).getChildAt(0) as ListView
        val row = list.adapter.getView(0, null, list)
        return Pair(row.findViewById<View>(R.id.download).visibility == View.VISIBLE,
            row.findViewById<View>(R.id.downloaded_image).visibility == View.VISIBLE)
    }

    @Test
    fun textSizeMarginsAndColourAreStoredForTheReaderAndPreviewed() {
        main = startMain().visible().get()
        var screen = openSettings()
        val preview = shadowOf(screen.findViewById<WebView>(R.id.test_text_view))
        assertEquals(100, screen.findViewById<WebView>(R.id.test_text_view).settings.textZoom)

        val size = screen.findViewById<SeekBar>(R.id.text_size)
        size.progress = size.max
        assertEquals(SettingsFragment.MAX_FONT_SIZE, prefs.getInt(IntentHelper.EXTRA_TEXT_SIZE, 0))
        assertEquals(200, screen.findViewById<WebView>(R.id.test_text_view).settings.textZoom)

        screen.findViewById<Spinner>(R.id.margin).setSelection(0)
        idle()
        assertEquals(SettingsFragment.MARGIN_SIZE_SMALL, prefs.getInt("MARGIN_SIZE", 0))
        assertTrue(preview.lastLoadDataWithBaseURL.data.contains("padding-left: 0.5%; padding-right: 0.5%;"))

        val colours = screen.findViewById<View>(R.id.color_item).views().filterIsInstance<ColorItem>()
        val chosen = main.resources.getIntArray(R.array.background_colors)[1]
        assertEquals(6, colours.size)
        colours[1].performClick()
        assertEquals(chosen, prefs.getInt("SELECTED_COLOR", 0))
        assertEquals(chosen, preview.backgroundColor)

        // The settings belong to the chosen book; opened again, the controls show what is stored.
        assertFalse(Settings.getPreferencesForBook(app, BookType.STUDENT_GUIDE).contains("MARGIN_SIZE"))
        main.selectItem(MainActivity.GLOSSARY_FRAGMENT, false)
        screen = openSettings()
        assertEquals(screen.findViewById<SeekBar>(R.id.text_size).max, screen.findViewById<SeekBar>(R.id.text_size).progress)
        assertEquals(0, screen.findViewById<Spinner>(R.id.margin).selectedItemPosition)
        assertEquals(200, screen.findViewById<WebView>(R.id.test_text_view).settings.textZoom)
    }

    @Test
    fun aValidEmailIsSavedAndAnInvalidOneIsNot() {
        main = startMain().visible().get()
        val account = openSettings().findViewById<EditText>(R.id.etAccount)
        account.setText("reader@example.com")
        account.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("reader@example.com", Settings.getAccount())
        account.setText("reader.example.com")
        account.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("reader@example.com", Settings.getAccount())

        // Leaving the screen saves what is typed; coming back shows it.
        account.setText("other@example.com")
        main.selectItem(MainActivity.GLOSSARY_FRAGMENT, false)
        idle()
        assertEquals("other@example.com", Settings.getAccount())
        assertEquals("other@example.com", openSettings().findViewById<EditText>(R.id.etAccount).text.toString())
    }

    @Test
    fun removeAllAsksThenDeletesEveryDownloadedChapterOfTheBook() {
        main = startMain().visible().get()
        val chapter = app.getChapters(BookType.CAMPBELL).first { it.directory == "0.1" }
        main.contentFragment.downloadChapter(chapter)
        idleUntil(60) { chapter.downloaded }
        val dir = File(main.filesDir, chapter.directory)
        val version = "${chapter.unit}_${chapter.id}_VERSION"
        assertTrue(dir.list()!!.isNotEmpty())
        assertTrue(prefs.contains(version))
        assertEquals(Pair(false, true), unitZeroRow())

        val remove = openSettings().findViewById<View>(R.id.remove_all)
        remove.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(chapter.downloaded && dir.exists())

        remove.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(chapter.downloaded)
        assertFalse(dir.exists())
        assertFalse(prefs.contains(version))
        assertTrue(app.getChapters(BookType.CAMPBELL).none { it.downloaded })
        assertEquals(Pair(true, false), unitZeroRow())
    }
}
