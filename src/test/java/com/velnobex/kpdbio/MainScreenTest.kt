/*
 * Checks MainActivity's navigation: every drawer row opens its screen with its title and is
 * remembered across a restart; drawer screens opened over a book page behave correctly; the book
 * spinner switches the contents; and back closes things in order. tap() goes through the drawer
 * list's own click handling. units() builds each contents row through the adapter, so all units
 * count whether or not they are laid out.
 */
package com.velnobex.kpdbio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.activities.MainActivity.Companion as M
import com.velnobex.kpdbio.ui.fragments.GlossaryFragment
import com.velnobex.kpdbio.ui.fragments.SearchFragment
import com.velnobex.kpdbio.ui.photo.PhotoFragment
import com.velnobex.kpdbio.ui.register.RegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ReaderScreenTest() {
    /**
     * The fragment actually in content_frame, which the tests compare with main.fragment to check
     * that both agree.
     */
    private val shown get() = main.supportFragmentManager.findFragmentById(R.id.content_frame)
    private val drawer get() = main.findViewById<DrawerLayout>(R.id.drawer_layout)

    /** Opens the drawer and taps its row [position], as the drawer list's own click listener takes it. */
    private fun tap(position: Int) {
        // Opening the drawer without animation means the row is reachable at once.
        drawer.openDrawer(GravityCompat.START, false)
        main.findViewById<ListView>(R.id.left_drawer_list).performItemClick(null, position, position.toLong())
        idle()
    }

    /** The unit rows of the contents on screen. */
    private fun units(): List<String> {
        val list = (shown as ContentFragment).requireView().findViewById<android.view.ViewGroup>(R.id.list).getChildAt(0) as ListView
        // getView with no recycled view builds every row, so the count is the adapter's and not
        // the screen's.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text).text.toString() }
    }

    @Test
    fun drawerRowsOpenTheirScreensAndTheLastOneComesBackAfterARestart() {
        main = startMain().visible().get()
        val names = main.resources.getStringArray(R.array.drawer_items)
        // linkedMapOf keeps this order, so the glossary is opened last and is the screen the
        // restart below must show.
        val screens = linkedMapOf(M.SEARCH_FRAGMENT to SearchFragment::class, M.QUIZ_FRAGMENT to QuizCategoryFragment::class,
            M.SETTINGS_FRAGMENT to SettingsFragment::class, M.REGISTER_FRAGMENT to RegisterFragment::class,
            M.ABOUT_FRAGMENT to AboutFragment::class, M.VERSION_HISTORY_FRAGMENT to MainActivity.VersionHistoryFragment::class,
            M.CONTENT_FRAGMENT to ContentFragment::class, M.GLOSSARY_FRAGMENT to GlossaryFragment::class)
        for ((position, screen) in screens) {
            tap(position)
            assertTrue(names[position], screen.isInstance(shown))
            assertSame(shown, main.fragment)
            assertEquals(names[position], main.findViewById<TextView>(R.id.toolbar_title).text.toString())
            // Each choice is saved in Settings as soon as it is made.
            assertEquals(position, Settings.getCurrentFragment())
            if (position == M.ABOUT_FRAGMENT) {
                // The loaded HTML is read from the WebView's shadow, because Robolectric renders
                // nothing.
                val about = shadowOf(shown!!.requireView().findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
                assertTrue(about.contains("<h2>О проекте</h2>") && about.contains("Главы вводного модуля и интервью с учёными доступны бесплатно."))
            }
            if (position == M.VERSION_HISTORY_FRAGMENT) {
                assertEquals("Версия 3: добавлены интервью с учёными.\nВерсия 2: исправлены опечатки в главах 2 и 3.\n" +
                        "Версия 1: первый выпуск перевода.", shown!!.requireView().findViewById<TextView>(R.id.version_history).text.toString())
            }
        }

        // With no page open, the error report only tells how to report, and the screen stays.
        tap(M.ERROR_REPORT)
        assertEquals(main.getString(R.string.error_report_no_page), ShadowToast.getTextOfLatestToast())
        assertTrue(shown is GlossaryFragment)
        // The error report leaves the saved screen unchanged as well.
        assertEquals(M.GLOSSARY_FRAGMENT, Settings.getCurrentFragment())

        // Started again, the app opens the glossary, the last screen.
        val again = startMain().get()
        assertTrue(again.fragment is GlossaryFragment)
        assertSame(again.fragment, again.supportFragmentManager.findFragmentById(R.id.content_frame))
    }

    @Test
    fun aDrawerScreenOpenedAfterAPageLinkShowsItsOwnTitleAndNoSearchButton() {
        openConcept(0)
        for ((position, screen) in listOf(M.SETTINGS_FRAGMENT to SettingsFragment::class, M.CONTENT_FRAGMENT to ContentFragment::class)) {
            follow("$") // "$1.3.method" pushes the page "1.3 Научный метод"
            // The link pushed exactly one entry onto the back stack.
            assertEquals(1, main.supportFragmentManager.backStackEntryCount)
            tap(position)
            // Advancing the clock by a second lets the delayed hiding of the search button run
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the search button's hiding
            assertEquals(main.resources.getStringArray(R.array.drawer_items)[position], title)
            assertTrue(screen.isInstance(main.fragment))
            assertSame(shown, main.fragment)
            // Drawer screens opened over a page keep the search button hidden.
            assertEquals(View.GONE, main.findViewById<View>(R.id.fabSearch).visibility)
            // Back to the first page of the chapter, where the link is.
            tap(M.BOOK_FRAGMENT)
            menu(R.id.action_previous)
            menu(R.id.action_previous)
        }
    }

    @Test
    fun bookSpinnerShowsTheChosenBooksContents() {
        main = startMain().visible().get()
        assertEquals(10, units().size)
        assertEquals("Введение", units()[0])

        // Spinner positions follow BookType's order, so the ordinal selects the book.
        main.findViewById<Spinner>(R.id.spBook).setSelection(BookType.STUDENT_GUIDE.ordinal)
        idle()
        assertEquals(BookType.STUDENT_GUIDE, main.bookType)
        assertEquals(listOf("Часть 1. Химия жизни", "Часть 2. Клетка"), units())

        main.findViewById<Spinner>(R.id.spBook).setSelection(BookType.INQUIRY.ordinal)
        idle()
        assertEquals(BookType.INQUIRY, main.bookType)
        // INQUIRY's rows are compared with the app's own unit names rather than fixed titles.
        assertEquals(app.getUnits(BookType.INQUIRY).map { it.name }, units())
    }

    @Test
    fun backClosesTheDrawerThenTheGlossarySearchThenTheBackStack() {
        main = startMain().visible().get()
        main.selectItem(M.GLOSSARY_FRAGMENT, false)
        idleUntil { (main.fragment as GlossaryFragment).searchView != null }
        val glossary = main.fragment as GlossaryFragment
        // An open filter with text gives back something to close once the drawer is shut.
        glossary.searchView!!.isIconified = false
        glossary.searchView!!.setQuery("атом", false)
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // The drawer slides shut as the clock runs and frames are drawn.
        main.onBackPressed()
        // Frames drawn into an offscreen bitmap run DrawerLayout's computeScroll, which moves the
        // drawer while the clock advances 20 ms at a time.
        val frame = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            main.window.decorView.draw(frame)
            !drawer.isDrawerOpen(GravityCompat.START)
        }
        // The first back only closes the drawer, so the filter stays open.
        assertFalse(glossary.searchView!!.isIconified)

        main.onBackPressed()
        idle()
        // The second back closes the filter and leaves the glossary in place.
        assertTrue(glossary.searchView!!.isIconified)
        assertSame(glossary, shown)

        // A photo is pushed over the screen; back pops it and shows the glossary with its toolbar.
        main.selectItem(M.PHOTO_FRAGMENT, false)
        idle()
        assertTrue(shown is PhotoFragment)
        main.onBackPressed()
        idle()
        // Back pops the photo, leaving the stack empty and the glossary as both shown and current.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertSame(glossary, shown)
        assertSame(glossary, main.fragment)
        assertFalse(main.isFinishing)

        main.onBackPressed()
        // With nothing left to close or pop, back finishes the activity.
        assertTrue(main.isFinishing)
    }
}
