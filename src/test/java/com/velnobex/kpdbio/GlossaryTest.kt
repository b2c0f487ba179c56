/*
 * Checks the glossary screen and the word pages it opens: the served terms under their letter
 * headers, links inside descriptions, link scanning that runs off the main thread, and the search
 * filter. open() waits until the fragment, its rows and its SearchView all exist. rows() lays out
 * the RecyclerView 9000 px tall so that every row is created and can be read.
 */
package com.velnobex.kpdbio

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.activities.WordActivity
import com.velnobex.kpdbio.ui.fragments.GlossaryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlossaryTest : AppTest() {
    private lateinit var main: MainActivity
    private val glossary get() = main.fragment as GlossaryFragment
    private val list get() = glossary.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Letter headers sit between the terms, so Ё and Й each get their own section.
     */
    private val all = "А|Атом|В|Вода [химия]|Водородная связь [химия]|Г|Гамета|Д|Диффузия|Е|Естественный отбор|" +
            "Ё|Ёмкость среды [экология]|Й|Йод|М|Мейоз|Митохондрия|Ф|Фермент|Э|Эволюция|Электрон"

    private fun open() {
        main = startMain().visible().get()
        main.selectItem(MainActivity.GLOSSARY_FRAGMENT, false)
        // selectItem returns before the list is filled and the SearchView is made, so the test
        // polls for all four conditions.
        idleUntil { main.fragment is GlossaryFragment && glossary.view != null && list.adapter!!.itemCount > 0 && glossary.searchView != null }
    }

    /** The rows as a tall screen lays them out. */
    private fun rows(): List<View> = list.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun titles() = rows().joinToString("|") { it.findViewById<TextView>(R.id.tvTitle).text }

    /** Types into the toolbar's SearchView; the list shows again when the filter is done. */
    private fun filter(query: String): String {
        // The SearchView is opened first; setQuery with submit set to false filters the way typing
        // does.
        glossary.searchView!!.isIconified = false
        glossary.searchView!!.setQuery(query, false)
        idleUntil { list.visibility == View.VISIBLE }
        return titles()
    }

    private fun word(intent: android.content.Intent) =
        Robolectric.buildActivity(WordActivity::class.java, intent).setup().get()

    @Test
    fun glossaryListsServedTermsAndWordPagesLinkTerms() {
        open()
        // The full list shows every served term under its letter header.
        assertEquals(all, titles())

        // Row 4 of the list is Водородная связь [химия], because А, Атом, В and Вода [химия] come
        // before it.
        rows()[4].performClick()
        // The click starts WordActivity, and the test builds that activity from the started
        // intent.
        val page = word(shadowOf(main).nextStartedActivity)
        assertEquals("Водородная связь [химия]", page.findViewById<TextView>(R.id.word).text.toString())
        val description = page.findViewById<TextView>(R.id.tvDescription)
        assertEquals("Слабое притяжение между атомом водорода одной молекулы и атомом кислорода или азота другой, " +
                "как у молекул вода.", description.text.toString())
        val text = description.text as Spanned
        // single() requires exactly one link in the description.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("вода", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())

        // The link's term is found in the glossary without its "[химия]" and opens its own page.
        link.onClick(description)
        // The linked page starts only after work begun by the click, so the test polls for the
        // started intent.
        idleUntil { shadowOf(page).peekNextStartedActivity() != null }
        val linked = word(shadowOf(page).nextStartedActivity)
        assertEquals("вода", linked.findViewById<TextView>(R.id.word).text.toString())
        assertTrue(linked.findViewById<TextView>(R.id.tvDescription).text.startsWith("Полярное вещество"))

        // The toolbar's home item finishes the word page.
        shadowOf(linked).clickMenuItem(android.R.id.home)
        assertTrue(linked.isFinishing)
    }

    @Test
    fun wordPageScansTheGlossaryOffTheMainThread() {
        val intent = android.content.Intent(app, WordActivity::class.java).putExtra("word", "Гамета")
            .putExtra("description", "Половая клетка; образуется при ~~мейоз~~е.")
        // Only create() is called, so the map can be replaced before the scan stores anything.
        val page = Robolectric.buildActivity(WordActivity::class.java, intent).create().get()
        var foundOnMain: Boolean? = null
        // The replacement map records which thread the scan stores each link on; every put
        // overwrites the flag.
        page.linksAndMeanings = object : HashMap<String, String?>() {
            override fun put(key: String, value: String?): String? {
                foundOnMain = Looper.getMainLooper().isCurrentThread
                return super.put(key, value)
            }
        }
        idleUntil { page.linksParsed }
        // The result is false rather than null: the scan stored at least once, and its last store
        // ran off the main looper's thread.
        assertEquals(false, foundOnMain)
    }

    @Test
    fun filterSplitsTermAndDescriptionHitsAndNormalisesTheQuery() {
        open()
        val terms = app.getString(R.string.found_in_terms)
        val descriptions = app.getString(R.string.found_in_descriptions)
        // A query found in both places lists term hits under found_in_terms, then description hits
        // under found_in_descriptions, each with its letter headers.
        assertEquals("$terms|Э|Электрон|$descriptions|А|Атом", filter("электрон"))
        // «й» and «ё» in the query match the stored text, which is stripped of combining marks.
        assertEquals("$terms|Й|Йод", filter("йод"))
        assertEquals("$terms|Ё|Ёмкость среды [экология]", filter("Ёмкость"))
        // With no hit the list has no rows at all, not even section headers.
        assertEquals("", filter("квазар"))

        // Back first closes the filter, which shows the whole glossary again.
        main.onBackPressed()
        idleUntil { list.visibility == View.VISIBLE }
        // Back iconifies the SearchView, and that ends the filter.
        assertTrue(glossary.searchView!!.isIconified)
        assertEquals(all, titles())
    }
}
