package com.velnobex.kpdbio

import android.app.Activity
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.stub.StubServer
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.activities.SearchResultActivity
import com.velnobex.kpdbio.ui.fragments.BookFragment
import com.velnobex.kpdbio.ui.fragments.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    private lateinit var main: MainActivity
    private val form get() = (main.fragment as SearchFragment).binding
    private var request: android.content.Intent? = null

    private fun openForm() {
        main = startMain().visible().get()
        main.selectItem(MainActivity.SEARCH_FRAGMENT, false)
        idle()
        shadowOf(main).clearNextStartedActivities() // the splash's start of MainActivity
    }

    /** Picks a spinner row as a user does: picking the row already shown tells no listener. */
    private fun pick(spinner: Spinner, position: Int) {
        if (spinner.selectedItemPosition != position) spinner.setSelection(position)
    }

    /** Fills the form and presses its button: the results screen it opens, or null after a toast. */
    private fun search(query: String, book: Int = 0, sort: Int = 0): SearchResultActivity? {
        pick(form.spSearchBook, book)
        pick(form.spSort, sort)
        form.etSearch.setText(query)
        ShadowToast.reset()
        (form.root as ViewGroup).run { getChildAt(childCount - 1) }.performClick()
        idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > 0 }
        request = shadowOf(main).nextStartedActivityForResult?.intent ?: return null
        return Robolectric.buildActivity(SearchResultActivity::class.java, request).setup().visible().get()
    }

    /** The result rows as a tall screen lays them out (laying out also asks for the next page). */
    private fun rows(results: Activity): List<View> = results.findViewById<RecyclerView>(R.id.recyclerView).run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        (0 until childCount).map { getChildAt(it) }
    }

    /** The result rows once the first page has come (its first row shows a result). */
    private fun loaded(results: Activity): List<View> {
        idleUntil { rows(results).firstOrNull()?.findViewById<View>(R.id.tvResult) != null }
        return rows(results)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text

    @Test
    fun searchPagesResultsAndOpensOneInTheReader() {
        openForm()
        // Sorted by unit, the pages come in book order; words in «и» are on 21 pages: three pages of results.
        val results = search("и", sort = 1)!!
        idleUntil { rows(results).let { it.size > 20 && it.last().findViewById<View>(R.id.tvResult) != null } }
        val first = rows(results)[0]
        assertEquals("Введение", first.text(R.id.tvUnit).toString())
        assertEquals("Глава 1. Эволюция, темы биологии и научный метод", first.text(R.id.tvChapter).toString())
        assertEquals("1.1 Темы биологии", first.text(R.id.tvConcept).toString())
        val snippet = first.text(R.id.tvResult) as Spanned
        assertTrue(snippet.getSpans(0, snippet.length, StyleSpan::class.java).isNotEmpty())

        first.performClick()
        assertTrue(results.isFinishing)
        shadowOf(main).receiveResult(request, shadowOf(results).resultCode, null)
        // The contents open and offer the chapter's download; then the reader shows the concept.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(60) { main.fragment is BookFragment }
        val book = Settings.getPreferencesForBook(main, BookType.CAMPBELL)
        assertEquals(1, book.getInt(IntentHelper.EXTRA_CHAPTER, -1))
        assertEquals(0, book.getInt(IntentHelper.EXTRA_CONCEPT, -1))
        assertNull(Settings.getItemToOpen())
    }

    @Test
    fun emptyQueryNoHitsAndUnreachableServerGiveToasts() {
        openForm()
        assertNull(search("   "))
        assertEquals(app.getString(R.string.no_query), ShadowToast.getTextOfLatestToast())
        assertNull(search("квазар"))
        assertEquals(app.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast())
        StubServer.stop() // the search server unreachable
        try {
            assertNull(search("клетка"))
        } finally {
            StubServer.start()
        }
        assertEquals(app.getString(R.string.unknown_server_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guideAndInquiryResultsShiftUnitsBackAndInquiryNarrowsByChapter() {
        openForm()
        val guide = loaded(search("мембрана", book = 1)!!)
        assertEquals("Часть 2. Клетка", guide[0].text(R.id.tvUnit).toString())
        assertEquals("Глава 2. Клетка: план повторения", guide[0].text(R.id.tvChapter).toString())

        // INQUIRY's first dialog lists its chapters; the search keeps to the one picked.
        pick(form.spSearchBook, 2)
        form.tvUnits.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Исследование 2. Активность фермента", form.tvUnits.text.toString())
        val inquiry = loaded(search("гипотеза", book = 2)!!)
        assertEquals(1, inquiry.size)
        assertEquals(View.GONE, inquiry[0].findViewById<View>(R.id.trUnit).visibility)
        assertEquals("Исследование 2. Активность фермента", inquiry[0].text(R.id.tvChapter).toString())
    }
}
