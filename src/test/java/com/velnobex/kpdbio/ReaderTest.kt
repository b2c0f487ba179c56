/*
 * Tests the book reader under Robolectric. ReaderScreenTest holds the helpers that open a concept
 * from the contents, lay the screen out, confirm dialogs and read what the current page's WebView
 * was given, and ReaderTest drives them. Robolectric's WebView loads and draws nothing, so the
 * tests read the HTML and base URL passed to loadDataWithBaseURL and call the page's WebViewClient
 * by hand. intercept and DrawnWebView sit in front of the WebView engine to see and answer the
 * calls the app makes on it. The reading position and settings are read from the book's
 * preferences, which the app writes as the reader moves.
 */
package com.velnobex.kpdbio

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.fragments.BookFragment
import com.velnobex.kpdbio.ui.photo.PhotoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO

/** The reader: a concept of the free chapter 0.1 opened from the contents, its pages and its links. */
abstract class ReaderScreenTest : AppTest() {
    /**
     * Set by openConcept; every getter below reads through it.
     */
    lateinit var main: MainActivity
    val book get() = Settings.getPreferencesForBook(app, BookType.CAMPBELL)
    /**
     * The cast throws when main is showing a fragment other than the book.
     */
    val reader get() = main.fragment as BookFragment
    val title get() = main.findViewById<TextView>(R.id.toolbar_title).text.toString()
    /**
     * Returns the stored chapter, concept and unit in that order, with -1 for any not stored.
     * After moving to 1.2 it reads 1, 1, 0.
     */
    fun position() = listOf(IntentHelper.EXTRA_CHAPTER, IntentHelper.EXTRA_CONCEPT, IntentHelper.EXTRA_UNIT).map { book.getInt(it, -1) }

    /** Lays the screen out as the display does (the pagers make their pages then) and runs what that posted. */
    fun layout() {
        // Running posted work first lets views that work adds be measured in the same pass.
        idle()
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Uses the display's real size, unlike the quiz tests' fixed 1080×1920.
        val screen = main.resources.displayMetrics
        main.window.decorView.run {
            measure(spec(screen.widthPixels), spec(screen.heightPixels))
            layout(0, 0, screen.widthPixels, screen.heightPixels)
        }
        idle()
    }

    fun yes() {
        // Throws if no dialog was shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        layout()
    }

    /** Taps row [k] of the contents. */
    fun row(k: Int) {
        // The ListView is the first child of the contents list container; k is the adapter
        // position counted from the top.
        val list = main.contentFragment.requireView().findViewById<ViewGroup>(R.id.list).getChildAt(0) as ListView
        list.performItemClick(list.getChildAt(k), k, 0)
        layout()
    }

    /** From the start screen (the contents): opens "Введение", taps concept [k] of chapter 0.1, agrees to
     *  download it, waits for it, runs [before] and taps the concept again. */
    fun openConcept(k: Int, before: () -> Unit = {}) {
        main = startMain().get()
        // Row 0 opens the chapter, concept k is row k + 1 of its list, and yes accepts the
        // download.
        row(0); row(k + 1); yes()
        // The download is finished once the app has written the chapter's version key.
        idleUntil(60) { book.getInt("0_1_VERSION", -1) != -1 }
        // Runs between the download and the opening, so it can change settings or files that the
        // opening reads.
        before()
        row(k + 1)
    }

    /** Tells the page's client that [v] has loaded, as the WebView does. */
    fun loaded(v: WebView) = shadowOf(v).webViewClient.onPageFinished(v, shadowOf(v).lastLoadDataWithBaseURL.baseUrl)
    /**
     * Returns the pager's current WebView; the !! throws if the pager has none.
     */
    fun page(f: BookFragment = reader) = ((f.rootView as ViewPager).adapter as BookFragment.BookPagerAdapter).currentWebView!!
    /**
     * Returns the data last passed to loadDataWithBaseURL, or null if nothing was loaded.
     */
    fun html(v: WebView = page()) = shadowOf(v).lastLoadDataWithBaseURL?.data
    fun menu(id: Int) { shadowOf(main).clickMenuItem(id); layout() }

    /** Follows the page's first link that starts with [prefix], as the WebView hands it to the page's client. */
    fun follow(prefix: String) {
        val loaded = shadowOf(page()).lastLoadDataWithBaseURL
        // Takes the first href whose value starts with prefix, up to the closing quote. The prefix
        // is escaped, so "$" and "*" match literally; for example, follow("$1.1") finds
        // "$1.1.begin".
        val href = Regex("href=\"(${Regex.escape(prefix)}[^\"]*)\"").find(loaded.data)!!.groupValues[1]
        // The client gets the base URL plus the href, as the WebView would resolve a relative
        // link. true means the app handled the link itself.
        assertTrue(shadowOf(page()).webViewClient.shouldOverrideUrlLoading(page(), loaded.baseUrl + href))
        layout()
    }
}

/**
 * Puts [handle] in front of this WebView's engine: it sees each call by name with its arguments,
 * and `engine()` lets the engine answer it.
 */
fun WebView.intercept(handle: (name: String, args: Array<Any?>, engine: () -> Any?) -> Any?) {
    // Swaps the private mProvider field for a dynamic proxy of WebViewProvider. Each call reaches
    // handle with the method name and its arguments, or an empty array when there are none, and
    // engine() invokes the original provider.
    val engine = ReflectionHelpers.getField<Any>(this, "mProvider")
    val type = Class.forName("android.webkit.WebViewProvider")
    ReflectionHelpers.setField(this, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        val args = a ?: emptyArray()
        // Because this goes through Method.invoke, an exception from the engine reaches the
        // handler wrapped in InvocationTargetException.
        handle(m.name, args) { m.invoke(engine, *args) }
    })
}

/** Robolectric's WebView never draws: this one keeps the page's picture listener and lays the page out 1000 px high. */
@Implements(WebView::class)
class DrawnWebView : ShadowWebView() {
    /**
     * Holds the listener the app last set, or null. A test calls its onNewPicture to mimic a
     * redraw.
     */
    var picture: WebView.PictureListener? = null

    /**
     * Wraps the provider after super has created it. setPictureListener is kept here instead of
     * being passed on, getContentHeight always answers 1000, and every other call goes to the
     * engine.
     */
    @Implementation
    override fun ensureProviderCreated() {
        super.ensureProviderCreated()
        ReflectionHelpers.getField<WebView>(this, "realWebView").intercept { name, args, engine ->
            when (name) {
                "setPictureListener" -> { picture = args[0] as WebView.PictureListener?; null }
                "getContentHeight" -> 1000
                else -> engine()
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderTest : ReaderScreenTest() {
    @Test
    fun readerShowsTheDecryptedPageWithTheBookSettingsAndRestoresThePosition() {
        // The settings are written after the download and before the page opens, so the built page
        // must reflect them.
        openConcept(0) {
            book.edit().putInt("MARGIN_SIZE", SettingsFragment.MARGIN_SIZE_MEDIUM)
                .putInt(IntentHelper.EXTRA_TEXT_SIZE, 22).putInt("SELECTED_COLOR", Color.YELLOW).commit()
        }
        val html = html()!!
        assertTrue(html.contains("<h2>1.1 Темы биологии</h2>"))
        assertTrue(html.contains("body > .padded { padding-left: 2.0% !important"))
        assertTrue(html.contains("src: url('file:///android_asset/PTSansBoldItalic.ttf')"))
        // The top padding may be any number of pixels.
        assertTrue(Regex("body \\{ padding-top: \\d+px; }").containsMatchIn(html))
        assertEquals(150, page().settings.textZoom) // (22 - 4) * 100 / MIN_FONT_SIZE
        assertEquals(Color.YELLOW, shadowOf(page()).backgroundColor)
        assertEquals("1.1 Темы биологии", title)

        menu(R.id.action_next)
        assertEquals("1.2 Эволюция — главная тема", title)
        // Chapter 1, concept 1, unit 0.
        assertEquals(listOf(1, 1, 0), position())
        // Switching to the contents and back rebuilds the reader from the stored position.
        main.selectItem(MainActivity.CONTENT_FRAGMENT, false)
        layout()
        main.selectItem(MainActivity.BOOK_FRAGMENT, false)
        layout()
        assertEquals("1.2 Эволюция — главная тема", title)
        assertTrue(html()!!.contains("<h2>1.2 Эволюция — главная тема</h2>"))
    }

    @Test
    @Config(shadows = [DrawnWebView::class])
    fun theRestoredScrollIsLeftToTheUserOnLaterRedraws() {
        openConcept(0)
        // Half the page is stored as the scroll before the reader reopens.
        book.edit().putFloat("PAGE_SCROLL_PERCENT", 0.5f).commit()
        main.selectItem(MainActivity.CONTENT_FRAGMENT, false)
        layout()
        main.selectItem(MainActivity.BOOK_FRAGMENT, false)
        layout()
        val page = page()
        // The page redraws; a restore it starts reads the anchors' database first.
        val redraw = { Shadow.extract<DrawnWebView>(page).picture?.onNewPicture(page, null); Thread.sleep(300); idle() }
        // 0.5 of the 1000 px content height set by DrawnWebView gives 500.
        idleUntil { page.scrollY == 500 } // half of the page
        redraw()
        page.scrollTo(0, 0) // the user goes back to the top
        redraw()
        // The later redraw does not restore again, so the scroll stays where the user left it.
        assertEquals(0, page.scrollY)
    }

    @Test
    fun menuCrossesChaptersAndAPaidPageNeedsTheUnlock() {
        openConcept(2)
        Settings.setUnlockStatus(1) // a test may reach the paid chapters
        menu(R.id.action_next) // chapter 2 (unit 1) is offered for download first
        yes()
        // Waits for chapter 2's version key after accepting its download.
        idleUntil(60) { book.getInt("1_2_VERSION", -1) != -1 }
        menu(R.id.action_next)
        assertEquals("2.1 Элементы и соединения", title)
        // Chapter 2, concept 0, unit 1.
        assertEquals(listOf(2, 0, 1), position())
        menu(R.id.action_previous)
        assertEquals("1.3 Научный метод", title)
        assertEquals(listOf(1, 2, 0), position())

        menu(R.id.action_next)
        // Locked again, the reopened reader gets no page and main returns to the contents.
        Settings.setUnlockStatus(0)
        main.selectItem(MainActivity.CONTENT_FRAGMENT, false)
        layout()
        main.selectItem(MainActivity.BOOK_FRAGMENT, false)
        // Captured before the layout, because after it main.fragment has already gone back to the
        // contents.
        val locked = reader
        layout()
        assertNull(html(page(locked)))
        assertTrue(main.fragment is ContentFragment)
    }

    @Test
    fun missingOrUndecodablePageReturnsToTheContents() {
        // The page file is deleted before the concept opens, and toasts are reset so the count
        // covers only that opening. A missing page goes back to the contents with no toast.
        openConcept(2) { File(app.filesDir, "0.1/index3.html").delete(); ShadowToast.reset() }
        assertTrue(main.fragment is ContentFragment)
        assertEquals(0, ShadowToast.shownToastCount())
        // A file that cannot be decrypted also goes back to the contents, but this time shows the
        // error toast.
        File(app.filesDir, "0.1/index2.html").writeText("не шифр")
        row(2)
        assertTrue(main.fragment is ContentFragment)
        assertEquals("Ошибка открытия главы. Попробуйте ее удалить и скачать заново", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageLinksOpenTheBrowserQuizPhotoAndCrossReference() {
        openConcept(0)
        // An "_" link opens the browser with ACTION_VIEW on the address that the link stands for.
        follow("_")
        shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://www.example.org/biology", dataString)
        }
        // An absolute http URL is handed to the browser unchanged.
        assertTrue(shadowOf(page()).webViewClient.shouldOverrideUrlLoading(page(), "http://a.b/"))
        assertEquals("http://a.b/", shadowOf(app).nextStartedActivity.dataString)

        follow("*") // not downloaded: asked first
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        yes()
        shadowOf(app).nextStartedActivity.run {
            assertEquals(QuizActivity::class.java.name, component!!.className)
            assertEquals("cmp_1", getStringExtra("id"))
        }
        // Marking cmp_1 as downloaded in the quiz preferences makes the next link skip the dialog,
        // so the latest dialog is still the earlier one.
        Settings.getPreferencesForBook(app, BookType.QUIZ).edit().putInt("cmp_1_version", 1).commit()
        follow("*")
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("cmp_1", shadowOf(app).nextStartedActivity.getStringExtra("id"))

        // An "@" link opens the photo screen with the toolbar hidden. Its caption is loaded into a
        // WebView, and its first image has the same size as the stub file read with ImageIO.
        follow("@")
        val photo = (main.fragment as PhotoFragment).requireView()
        assertEquals(View.GONE, main.findViewById<View>(R.id.toolbar).visibility)
        assertTrue(html(photo.findViewById(R.id.web_view))!!.contains("Клетка — наименьшая единица живого"))
        val image = ((photo.findViewById<ViewGroup>(R.id.view_pager).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val plain = ImageIO.read(File("stubs/data/campbellbiology/0.1/ris1.jpg"))
        assertEquals(plain.width to plain.height, image.width to image.height)
        // Back returns to the same concept with the toolbar shown again.
        main.onBackPressed()
        layout()
        assertTrue(main.fragment is BookFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.toolbar).visibility)
        assertEquals("1.1 Темы биологии", title)

        val first = reader
        follow("$") // "$1.3.method": chapter 1, the concept numbered 3
        assertNotSame(first, reader)
        // The cross-reference pushes a new BookFragment onto the back stack.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        // Concept 1.3 is stored as index 2, counting from 0.
        assertEquals(1 to 2, reader.appChapter.id to reader.appConcept)
        assertEquals("1.3 Научный метод", title)
    }

    @Test
    fun aLinksAnchorMovesTheLoadedPageToItsElementAndBeginLeavesTheTop() {
        openConcept(1)
        follow("$1.1") // "$1.1.begin"
        val top = page()
        // After "begin" loads, the top page is not scrolled, so no script is ever run on it.
        loaded(top)
        menu(R.id.action_next)
        menu(R.id.action_next)
        follow("$57") // "$57.2.ecolog": the interviews are downloaded first, then the link is followed again
        yes()
        idleUntil(60) { book.getInt("9_57_VERSION", -1) != -1 }
        follow("$57")
        assertEquals("Интервью с экологом", title)
        loaded(page())
        // The anchor scroll runs as JavaScript only after the page reports it has loaded.
        idleUntil { shadowOf(page()).lastEvaluatedJavascript != null }
        assertEquals("document.getElementById('ecolog').scrollIntoView()", shadowOf(page()).lastEvaluatedJavascript)
        assertNull(shadowOf(top).lastEvaluatedJavascript)
    }

    @Test
    fun findPanelStepsThroughMatchesAndErrorReportMailsTheScreenshot() {
        openConcept(0)
        val page = page()
        // Robolectric's WebView has no find engine: this one records what the page is asked.
        val asked = mutableListOf<Any?>()
        // Records every search query and step direction, then passes each call on to the engine.
        page.intercept { name, args, engine ->
            if (name == "findAllAsync" || name == "findNext") asked += args[0]
            engine()
        }
        val count = main.findViewById<TextView>(R.id.tvFindCount)
        main.findViewById<View>(R.id.fabSearch).performClick()
        main.findViewById<EditText>(R.id.etSearchField).setText("клетк")
        assertEquals("клетк", asked.last())
        // The app's find listener is read from a private WebView field and given results by hand.
        // The counter shows active + 1 over the total: (0, 2) gives 1/2 and (1, 2) gives 2/2,
        // while a total of 0 gives 0/0.
        val found = ReflectionHelpers.getField<WebView.FindListener>(page, "mFindListener")
        found.onFindResultReceived(0, 2, true)
        assertEquals("1/2", count.text.toString())
        main.findViewById<View>(R.id.ivSearchNext).performClick()
        // Next calls findNext(true) and previous calls findNext(false).
        assertEquals(true, asked.last())
        found.onFindResultReceived(1, 2, true)
        assertEquals("2/2", count.text.toString())
        main.findViewById<View>(R.id.ivSearchPrev).performClick()
        assertEquals(false, asked.last())
        found.onFindResultReceived(0, 0, true)
        assertEquals("0/0", count.text.toString())

        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        // Registers an activity that handles ACTION_SEND of message/rfc822, so the report has a
        // mail target to name.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND, "message/rfc822"))
        main.selectItem(MainActivity.ERROR_REPORT, false)
        // The report first asks the page for its selection through a javascript: URL. The test
        // then calls the callback itself with the selected text.
        assertTrue(shadowOf(page).lastLoadedUrl.startsWith("javascript:js.selectionCallback("))
        val js = shadowOf(page).getJavascriptInterface("js") // what the page's script then calls
        js.javaClass.getMethod("selectionCallback", String::class.java).invoke(js, "уровнях организации")
        // The started intent carries the mail intent in EXTRA_INTENT.
        val report = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.example.mail", report.`package`)
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Текст: уровнях организации\n" +
            "Глава: Глава 1. Эволюция, темы биологии и научный метод\nРаздел: 1.1 Темы биологии"))
        val shot = report.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("KPDBIO_ErrorScreenshot.png", shot.lastPathSegment)
        // The attached screenshot is written to the external cache and must not be empty.
        assertTrue(File(app.externalCacheDir, "KPDBIO_ErrorScreenshot.png").length() > 0)
    }
}
