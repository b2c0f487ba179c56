/*
 * Shows one chapter of a book as swipeable pages: a ViewPager whose adapter gives each concept of
 * the chapter a page, reads that concept's stored file, decodes it, injects styles and loads it
 * into a WebView. The per-book preferences hold the current chapter, concept and scroll fraction.
 * onViewCreated and myOnPageSelected write the position, and the adapter's scroll callback saves
 * the fraction once the earlier one has been restored. Links in a page go through onLinkClick,
 * which opens photos, other chapters (leaving an anchor in the view model for the target page),
 * quizzes or the browser. The next and previous menu items move within the pager or ask the main
 * activity's content fragment to open a neighbouring chapter, and scrolling or swiping slides the
 * toolbar through its translationY.
 */
package com.velnobex.kpdbio.ui.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.ViewPager
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.ObservableWebView
import com.velnobex.kpdbio.QuizActivity
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.SettingsFragment
import com.velnobex.kpdbio.Utils
import com.velnobex.kpdbio.adapters.ContentAdapter
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.models.Anchor
import com.velnobex.kpdbio.ui.activities.MainActivity
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.text.Charsets

/**
 * When false, localLog sends messages to the Crashlytics log and indexCheckAndLog adds a "BAD
 * INDEX" entry; when true, messages go to Logcat only.
 */
val localLog: Boolean = false

/**
 * rootView is kept across view recreation, so onCreateView hands back the same inflated tree, and
 * ready stops onViewCreated from building a second adapter on it.
 */
class BookFragment : Fragment() {

    /**
     * Inflated once in onCreateView; onDestroyView detaches it from its parent so it can be
     * attached again later.
     */
    internal var rootView: View? = null
    /**
     * Cleared in onViewCreated when the stored chapter or concept differs from the one shown; the
     * adapter restores the saved scroll only while this is true.
     */
    internal var canLoadState = true
    private lateinit var viewPager: ViewPager // ViewPager для работы со свайпами
    lateinit var appChapter: BookApplication.Chapter // соответствующая глава из структуры данных
    private var toolbar: Toolbar? = null
    /**
     * Action bar height in screen pixels, resolved in onViewCreated; it stays 0 if the attribute
     * does not resolve, and then every toolbar shift is 0.
     */
    private var barHeight: Int = 0
    /**
     * Set on touch down to the page's scrollY plus the toolbar's current (zero or negative)
     * translation, so onScroll measures its delta from the point where the toolbar would be fully
     * shown.
     */
    private var prevScrollY: Float = 0f
    var appConcept: Int = 0 // соответствующая статья в главе
    /**
     * Becomes true once the saved scroll has been restored or found unneeded; until then onScroll
     * does not overwrite the saved fraction and the picture listener keeps trying.
     */
    var scrollSetted = false
    val ttag = "BookFragment"


    internal var restorePosition: Int = 0


    /**
     * Created through a factory over the application's repository; used here only to insert, look
     * up and delete anchors for concepts.
     */
    private val viewModel: BookViewModel by viewModels {
        BookViewModelFactory(BookApplication.instance.repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Cleared first so items left by another fragment do not stay next to the book's items.
        menu.clear()
        menuInflater.inflate(R.menu.menu_book, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs whenever the menu is prepared, including after myOnPageSelected calls
        // invalidateOptionsMenu.
        updateNextPrevButtons(menu)
    }

    /**
     * Next and previous move one page inside the pager when possible; at either end of the chapter
     * they open a neighbouring chapter through the content fragment, and they return true even
     * when nothing moves.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        localLog(Log.DEBUG, ttag, "work onOptionsItemSelected")

        // Handle item selection
        val id: Int = item.itemId
        // назад и вперед справа
        val mainActivity = activity as MainActivity
        val app = mainActivity.application as BookApplication
        when (id) {
            R.id.action_next -> {
                // Example: with 5 concepts, pages 0 to 3 swipe forward, while page 4 falls through
                // to the chapter change.
                if (viewPager.currentItem < viewPager.adapter!!.count - 1) { // если это не последняя статья в главе
                    viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                } else { // если последняя, то переходим к следующей главе
                    // The chapter only changes when appConcept is already the last index;
                    // otherwise the same chapter is reopened at appConcept + 1.
                    val nextChapter: BookApplication.Chapter = if (appConcept < appChapter.concepts.size - 1) { // если следующая статья из той же главы
                        appChapter
                    } else{
                        val currChapterPos = app.getChapters(mainActivity.bookType).indexOf(appChapter)
                        // indexOf gives -1 when appChapter is not in the current list; that case
                        // and the last chapter both leave the page as it is.
                        if(currChapterPos < 0 ||
                            currChapterPos == app.getChapters(mainActivity.bookType).size - 1) // если это последняя глава
                            return true
                        app.getChapters(mainActivity.bookType)[currChapterPos + 1]
                    }
                    // Example: appConcept 4 of 5 concepts opens concept 0 of the next chapter;
                    // appConcept 2 opens concept 3 of this one.
                    val nextConceptPos = if (appConcept < appChapter.concepts.size - 1) appConcept + 1 else 0 // следующая статья открылась или первая
                    mainActivity.contentFragment.openItem(nextChapter.id, nextConceptPos,
                        nextChapter.unit, true, false)
                }
                return true
            }
            R.id.action_previous -> {
                if (viewPager.currentItem > 0) { // если это не первая статья в главе
                    viewPager.setCurrentItem(viewPager.currentItem - 1, true)
                } else { // если первая, то переходим к предыдущей главе
                    // At appConcept 0 the previous chapter in the list is taken; otherwise the
                    // same chapter is reopened one concept earlier.
                    val prevChapter: BookApplication.Chapter = if (appConcept > 0) appChapter else {
                        val currChapterPos = app.getChapters(mainActivity.bookType).indexOf(appChapter)
                        // A position of 0 (the first chapter) and -1 (not found) both leave the
                        // page as it is.
                        if (currChapterPos <= 0) // если это первая
                            return true
                        app.getChapters(mainActivity.bookType)[currChapterPos - 1]
                    }
                    // Example: appConcept 0 and a previous chapter with 3 concepts gives 3 - 1 =
                    // 2, its last page; appConcept 2 gives 1 in the same chapter.
                    val prevConceptPos =
                        (if (appConcept > 0) appConcept else prevChapter.concepts.size) - 1
                    mainActivity.contentFragment.openItem(prevChapter.id, prevConceptPos,
                        prevChapter.unit, true, false)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Only the first call inflates and reads the position; later calls return the kept view
        // unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.book, container, false)

            // The content frame is aligned to the top of its parent; the pages keep their text
            // below the toolbar with the top padding set in addWebView.
            val view = activity?.findViewById<FrameLayout>(R.id.content_frame)
            (view!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP)

            // Preferences for this book type; they must be set here before the adapter or any
            // scroll callback reads them.
            preferences = Settings.getPreferencesForBook(activity, (activity as MainActivity).bookType)
            val app = activity!!.application as BookApplication
            //если что, берем из настроек
            appChapter =
                app.getChapters((activity as MainActivity).bookType).firstOrNull { ch ->
                    ch.id == preferences.getInt(IntentHelper.EXTRA_CHAPTER, 0)
                            && ch.unit == preferences.getInt(IntentHelper.EXTRA_UNIT, 0) } ?:
                        app.getChapters((activity as MainActivity).bookType)[0]



            // Index of the concept inside the chapter, not the concept's number.
            appConcept = preferences.getInt(IntentHelper.EXTRA_CONCEPT, 0)
        }
        return rootView
    }

    /**
     * Assigned in onCreateView; reading it any earlier throws.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Set at the end of the first onViewCreated; later calls only refresh the title and the stored
     * position.
     */
    private var ready: Boolean = false

    /**
     * One page per concept of appChapter: each page is a book_page layout tagged with its
     * position, its WebView filled by addWebView, while the adapter itself listens to scrolling
     * and touches to move the toolbar.
     */
    inner class BookPagerAdapter : androidx.viewpager.widget.PagerAdapter(),
        ObservableWebView.OnScrollChangedCallback,
        View.OnTouchListener {
        /**
         * Set before a scroll made by the code so that the next onScroll callback is skipped
         * entirely: no toolbar move and no saved fraction.
         */
        private var isProgramScroll: Boolean = false
        /**
         * The page ViewPager marks as primary; hasWebHistory, goBackWebView, selection and the
         * search methods act on it.
         */
        var currentWebView: WebView? = null
        /**
         * One flag for the whole adapter: instantiateItem resets it and addWebView sets it only
         * when a page passes its checks, so the addWebView call from myOnPageSelected returns
         * early unless the last page instantiated failed them.
         */
        var webViewAdded = false
        /**
         * Set when a stored anchor was used for the page; the picture listener then does not
         * restore the saved fraction over it.
         */
        var wasAnchor = false

        /**
         * Only the reference changes here; the cast requires the page object to be a WebView.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            if (this.currentWebView != obj) {
                this.currentWebView = obj as WebView
            }
            super.setPrimaryItem(container, position, obj)
        }

        override fun getCount(): Int {
            val app = activity!!.application as BookApplication
            // The page count follows appChapter, so the chapter must be set before the adapter is
            // attached.
            return appChapter.concepts.size
        }

        override fun isViewFromObject(view: View, o: Any): Boolean =
            o === view

        override fun getPageTitle(position: Int): CharSequence? = ""

        /**
         * Example with barHeight 168 and prevScrollY 0: scrollY 100 moves the toolbar to -100,
         * scrollY 300 caps it at -168, and any delta of 0 or less shows it again.
         */
        override fun onScroll(view: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            if (isProgramScroll) {
                isProgramScroll = false
                return
            }
            val delta = scrollY - prevScrollY
            val ty = when {
                delta > 0 && delta < barHeight -> -delta
                delta >= barHeight -> -barHeight.toFloat()
                else -> 0f
            }
            if (scrollSetted) { // сохраняем позицию прокрутки только после её восстановления
                val editor = preferences.edit()
                // The fraction comes from calculateProgression and is read back by addWebView as
                // the value to restore.
                editor.putFloat("PAGE_SCROLL_PERCENT", calculateProgression(view))
                editor.apply()
            }
            toolbar!!.translationY = ty
            // The search button is hidden while scrolling down past the top and shown again on any
            // upward scroll.
            if (scrollY > oldScrollY && scrollY > 0)
                (activity as MainActivity).showSearchButton(false)
            else if (scrollY < oldScrollY) {
                (activity as MainActivity).showSearchButton(true)
            }
        }

        /**
         * Example: top 0, contentHeight 4000 and scrollY 1000 give 0.25; with a contentHeight of 0
         * the float division gives Infinity or NaN instead of throwing.
         */
        private fun calculateProgression(content: WebView): Float {
            val positionTopView = content.top.toFloat()
            val contentHeight = content.contentHeight.toFloat()
            val currentScrollPosition = content.scrollY.toFloat()
            return (currentScrollPosition - positionTopView) / contentHeight
        }

        /**
         * Returning false lets the WebView still handle the touch. Example: scrollY 500 with the
         * toolbar at -100 gives 400, so a further 100 pixels down hides the whole bar.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val webView = v as ObservableWebView
            // Masking with ACTION_MASK drops the pointer index bits, so the down event is matched for
            // any pointer.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    prevScrollY = webView.scrollY + toolbar!!.translationY
                }
            }
            return false
        }

        /**
         * The layout is built and its content loaded before it is added; webViewAdded is reset so
         * this page is always attempted.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = activity!!.layoutInflater.inflate(R.layout.book_page, container, false)
            layout.tag = position // myOnPageSelected finds the page by it
            webViewAdded = false
            addWebView(layout, position)
            container.addView(layout)
            return layout
        }


        /**
         * Builds a page only after these checks: the chapter is downloaded, not being updated, its
         * file reads and decodes, and the unit is open. Any failure except the unit check returns
         * the user to the content list.
         */
        fun addWebView(view: View, position: Int) {
            if (webViewAdded) {
                return
            }
            wasAnchor = false
            val webView: ObservableWebView
            val app = activity!!.application as BookApplication
            if (appChapter.downloaded) {
                // While the chapter, its unit, or an update-all covering a chapter with an update
                // is running, the page is not built.
                if(!appChapter.updating && !appChapter.updatingUnit &&
                    !(appChapter.hasUpdate && app.updatingAll)){
                webView = view.findViewById(R.id.web_view)
                // The returned pair supplies the MIME type and encoding passed to
                // loadDataWithBaseURL.
                val mimeEncoding = Utils.prepareWebView(webView)
                webView.setBackgroundColor(preferences.getInt("SELECTED_COLOR", Color.WHITE))
                // The concept's file lies under the chapter directory; a null read sends the user
                // back to the contents.
                val data = Utils.readPrivateBytes(activity, "${appChapter.directory}/" +
                        appChapter.concepts[position].file)
                if (data == null) {
                    (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
                    return
                }


                    val key = Utils.generateKey()
                    // The file is decoded with the key from Utils.generateKey; the same key
                    // decodes the images in getImage.
                    val decodeData = try {
                        Utils.decodeFile(key, data)
                    } catch (e: Exception) {
                        Toast.makeText(activity,
                            "Ошибка открытия главы. Попробуйте ее удалить и скачать заново",
                            Toast.LENGTH_SHORT).show()
                        (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
                        return
                    }
                    val html = String(decodeData, Charsets.UTF_8)
                    // Units 0 and 9 always open; other units need an unlock status of 1, and
                    // without it the page stays empty and webViewAdded stays false.
                    if ((appChapter.unit == 0) || (appChapter.unit == 9) ||
                        Settings.getUnlockStatus() == 1) {
                        webViewAdded = true


                        val marginSizePref = preferences.getInt("MARGIN_SIZE",
                            SettingsFragment.MARGIN_SIZE_LARGE)
                        // Small gives 0.5% side padding, medium 2%, and large or any other value
                        // 5%.
                        val paddingPercent = when (marginSizePref) {
                            SettingsFragment.MARGIN_SIZE_SMALL -> 0.5
                            SettingsFragment.MARGIN_SIZE_MEDIUM -> 2.0
                            else -> 5.0
                        }

                        // Changing size
                        val fontSizeRes: Int = preferences.getInt(IntentHelper.EXTRA_TEXT_SIZE,
                            SettingsFragment.DEFAULT_FONT_SIZE) - 4
                        // The stored size minus 4 becomes a percentage of MIN_FONT_SIZE for
                        // textZoom; for example a result equal to MIN_FONT_SIZE gives a zoom of
                        // 100.
                        val fontSizeOs: Int = (fontSizeRes.toDouble() * 100 / SettingsFragment.MIN_FONT_SIZE).toInt()
                        // A fixed base size, so the text size is set through textZoom alone.
                        webView.settings.defaultFontSize = 11
                        webView.settings.textZoom = fontSizeOs
                        // Inject new css
                        val myFonts = "@font-face {\n" +
                                "  font-family: 'PT Sans';\n" +
                                "  font-style: normal;\n" +
                                "  font-weight: 400;\n" +
                                "  src: url('file:///android_asset/PTSansRegular.ttf');\n" +
                                "}\n" +
                                "@font-face {\n" +
                                "  font-family: 'PT Sans';\n" +
                                "  font-style: normal;\n" +
                                "  font-weight: 700;\n" +
                                "  src: url('file:///android_asset/PTSansBold.ttf');\n" +
                                "}\n" +
                                "@font-face {\n" +
                                "  font-family: 'PT Sans';\n" +
                                "  font-style: italic;\n" +
                                "  font-weight: 400;\n" +
                                "  src: url('file:///android_asset/PTSansItalic.ttf');\n" +
                                "}\n" +
                                "@font-face {\n" +
                                "  font-family: 'PT Sans';\n" +
                                "  font-style: italic;\n" +
                                "  font-weight: 700;\n" +
                                "  src: url('file:///android_asset/PTSansBoldItalic.ttf');\n" +
                                "}"
                        // Example: a 168-pixel bar at density 3 gives barHeightHtml 56, so the
                        // body is padded 66px from the top.
                        val margins =
                            "<style>body { padding-top: ${barHeightHtml+10}px; }\n" +
                                    "body > .padded { padding-left: $paddingPercent% !important; padding-right: $paddingPercent% !important; } " +
                                    "$myFonts"
                        // The injected block replaces the page's first "<style>" tag, so the
                        // page's own rules follow it in the same block; a page without that tag
                        // gets no injected styles.
                        val styledHtml = html.replaceFirst(Regex("<style>"), margins)
                        webView.clearCache(true)

                        webView.settings.javaScriptEnabled = true
                        // Exposes WebAppInterface to page scripts under the name "js", which
                        // selection() calls.
                        webView.addJavascriptInterface(WebAppInterface(), "js")

                        // Relative links and resources resolve under the app's files directory;
                        // shouldOverrideUrlLoading strips this prefix so onLinkClick sees the bare
                        // link text.
                        val urlStart = "file://" + activity!!.filesDir.absolutePath + "/"
                        // The fraction saved by onScroll, or 0 when onViewCreated or
                        // myOnPageSelected removed it.
                        val scroll = preferences.getFloat("PAGE_SCROLL_PERCENT", 0f)
                        // A followed link's anchor moves the page to the element with that id once
                        // the anchor has been read and the page has loaded, whichever comes last.
                        var anchorId: String? = null
                        var loaded = false
                        // Called both when the anchor arrives and when the page finishes loading;
                        // clearing anchorId makes it scroll only once.
                        val showAnchor = {
                            val id = anchorId
                            if (loaded && id != null) {
                                anchorId = null
                                webView.evaluateJavascript("document.getElementById('$id').scrollIntoView()", null)
                            }
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                                Log.d(ttag, "onPageStarted")
                            }

                            override fun onLoadResource(view: WebView?, url: String?) {
                            }

                            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                                Log.d(ttag, "doUpdateVisitedHistory")
                            }

                            private fun getImage(url: String): WebResourceResponse? {
                                var decodeData: ByteArray? = null
                                try {
                                    var path = Regex("%20").replace(url, " ")
                                    path = path.replace("file://", "")
                                    val f = File(path)
                                    val encData = Utils.readPrivateBytesInternal(f)
                                    if (encData != null) {
                                        decodeData = Utils.decodeFile(key, encData)
                                    }
                                }catch (e: Exception) {
                                    Log.d(ttag, "Can't decode $url: ${e.message}")
                                }
                                if(decodeData == null) {
                                    return null
                                }
                                val streamData = ByteArrayInputStream(decodeData)
                                // Anything not ending in .png is served as JPEG.
                                val mimeType = if(url.endsWith(".png")) "image/png" else "image/jpeg"
                                return WebResourceResponse(mimeType,
                                    "UTF-8",
                                    streamData)
                            }

                            // The older String overload; both overloads send image requests to
                            // getImage.
                            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                                if(url.endsWith(".png") || url.endsWith(".jpg")) {
                                    return getImage(url)
                                }
                                return super.shouldInterceptRequest(view, url)
                            }

                            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                                val url = request.url.toString()
                                if(url.endsWith(".png") || url.endsWith("jpg")) {
                                    return getImage(url)
                                }
                                return super.shouldInterceptRequest(view, request)
                            }

                            // Both branches return true, so the WebView never follows a link
                            // itself: links that onLinkClick does not take open in another app
                            // with the original URL.
                            override fun shouldOverrideUrlLoading(view: WebView, urlReceived: String): Boolean {
                                var url = urlReceived
                                if (url.startsWith(urlStart)) url = url.substring(urlStart.length, url.length)
                                if (onLinkClick(url)) {
                                    return true
                                } else {
                                    // если это какая-то не наша ссылка - откроем ее в браузере
                                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlReceived)))
                                    return true
                                }
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                // Marks the page loaded so a pending anchor can be shown.
                                loaded = true
                                showAnchor()
                            }
                        }



                        // Only the page of the stored concept, and only while canLoadState holds,
                        // restores a scroll position or an anchor.
                        val needScroll = (canLoadState && position == appConcept)


                        // Redraws come while content is laid out, so the restore is retried here
                        // until it is done.
                        webView.setPictureListener {v, picture ->
                            // Once restoring is done, later redraws leave the scroll to the user.
                            if (!needScroll || scrollSetted) return@setPictureListener
                            // A saved fraction of 0 needs nothing, and a scrollY already above 0
                            // means the user moved first; both end restoring.
                            if(scroll == 0f || v.scrollY != 0) {
                                scrollSetted = true
                                return@setPictureListener
                            }

                            isProgramScroll = true
                            // Restores only when no anchor is stored and none was used for this
                            // page.
                            viewModel.getAnchor(appChapter
                                .concepts[position]
                                .concept
                            ) {
                                if (it == null && !wasAnchor) {
                                    scrollTo(webView, scroll)
                                }
                                scrollSetted = true
                            }

                        }

                        // The page is loaded with the files directory as base URL, so its relative
                        // links and images resolve under it.
                        webView.loadDataWithBaseURL(urlStart, styledHtml, mimeEncoding[0], mimeEncoding[1],
                            null)

                        webView.setOnScrollChangedCallback(this)



                        webView.setOnTouchListener(this)
                        webView.settings.allowFileAccess = true
                        webView.settings.javaScriptEnabled = true
                        // Asked right after loading starts: without an anchor the fraction is
                        // applied at once, and the picture listener applies it again after
                        // drawing; with one, the anchor is deleted and scrolled to by element id.
                        if(needScroll) {
                            isProgramScroll = true
                            viewModel.getAnchor(appChapter
                                .concepts[position]
                                .concept
                            ) {
                                if (it == null) {
                                    scrollTo(webView, scroll)
                                } else { // the anchor is used once, so later pages with this concept index restore again
                                    wasAnchor = true
                                    viewModel.deleteAnchor(it)
                                    anchorId = it.anchor
                                    showAnchor()
                                }
                                // Reset so the picture listener runs once more; with wasAnchor set
                                // it then only marks restoring done.
                                scrollSetted = false
                            }
                        }


                } else {
                    (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
                }
            } else {
                Toast.makeText(activity, "\"${appChapter.name}\" еще не обновилось",
                    Toast.LENGTH_SHORT).show()
                (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
            }
        } else {
                Toast.makeText(activity, "\"${appChapter.name}\" не скачана",
                    Toast.LENGTH_SHORT).show()
                (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
            }
        }

        /**
         * Reverses calculateProgression: contentHeight 4000, top 0 and 0.25 give a scroll of 1000.
         */
        fun scrollTo(view: WebView, progressToRestore: Float) {
            val webviewsize = view.contentHeight - view.top
            val positionInWV = webviewsize * progressToRestore
            val positionY = Math.round(view.top + positionInWV)
            view.scrollTo(0, positionY)

        }

        /**
         * Returns true when the link prefix is handled here: "@" photo, "$" chapter link, "*"
         * quiz, "_" external; any other link returns false.
         */
        fun onLinkClick(url: String): Boolean {
            if (url.startsWith("@")) {
                (BookApplication.instance.getPhotoUrl((activity as MainActivity).bookType)).put(activity!!.supportFragmentManager.backStackEntryCount,
                    url)
                (activity as MainActivity).selectItem(MainActivity.PHOTO_FRAGMENT, false)
            } else if (url.startsWith("$")) {
                var concept: Int
                var chapter: Int
                var isInterview = false

                // A link "$3.2.begin" splits into chapter 3, concept number 2 and anchor "begin";
                // "$unit.i.anchor" targets a unit and its first concept, and fewer than three
                // parts throw.
                val slices = url.substring(1).split("\\.".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (slices[1] == "i") {
                    isInterview = true
                    chapter = slices[0].toInt()
                    concept = 0
                } else {
                    chapter = slices[0].toInt()
                    concept = slices[1].toInt()
                }
                // A chapter equal to getLastChapter is replaced by getLastChapter + 9 before the
                // lookup.
                if (chapter == ContentAdapter.getLastChapter((activity as MainActivity).bookType)) {
                    chapter = ContentAdapter.getLastChapter(
                        (activity as MainActivity).bookType) + 9
                }

                val app = activity!!.application as BookApplication
                // Main links match on chapter id, interview links on unit; no match throws.
                val ch = app.getChapters((activity as MainActivity).bookType).firstOrNull { ch ->
                    if (!isInterview) ch.id == chapter // main content
                    else ch.unit == chapter // interview
                }!!
                // Turns the concept number into an index; if no concept has that number the number
                // itself is used as the index.
                for(i in 0 until ch.concepts.size) {
                    if(ch.concepts[i].number == concept) {
                        concept = i
                        break
                    }
                }
                val anchor = slices[2]
                // The anchor "begin" stores nothing; any other value is kept for the opened page
                // to scroll to and then delete.
                if (anchor != "begin") viewModel.insertAnchor(Anchor(0, concept, (activity as MainActivity).bookType.name, anchor))
                (activity as MainActivity).contentFragment.openItem(ch.id, concept, ch.unit, true, true)
            } else if (url.startsWith("*")) {
                val id = url.substring(1, url.length)

                val app = activity!!.application as BookApplication
                // An id not in quizMap does nothing, yet the link still counts as handled.
                val item = app.quizMap[id]

                if (item != null) {

                    // A stored version of -1 in the quiz preferences means this quiz has not been
                    // downloaded yet, so the user is asked first.
                    val prevVersion = Settings.getPreferencesForBook(activity, BookType.QUIZ)
                        .getInt(item.id!! + "_version", -1)
                    val quizUrl = Utils.cleanUrl(item.url)
                    if (prevVersion == -1) { // если такого теста нет на устройстве
                        showMsgDownloadTest(item.id, item.name, quizUrl)
                    } else {
                        openTest(item.id, item.name, quizUrl)
                    }
                }
            } else if (url.startsWith("_")) { // ссылки открываем в браузере
                try {
                    var fixedUrl = url.substring(1)
                    if (!fixedUrl.startsWith("https://") && !fixedUrl.startsWith("http://")) {
                        fixedUrl = "http://$fixedUrl"
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl))
                    activity?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                return false
            }
            return true
        }

        /**
         * Shows the question on the UI thread; "Да" opens the quiz and "Нет" closes the dialog,
         * and dialog errors are only logged.
         */
        fun showMsgDownloadTest(id: String?, name: String, url: String?) {
            activity?.runOnUiThread {
                try {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage("Тест \"" + name + "\"  не скачан. Скачать тест?")
                        .setCancelable(true)
                        .setPositiveButton("Да",
                            DialogInterface.OnClickListener { dialog, which -> openTest(id, name, url) })
                        .setNegativeButton("Нет",
                            DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
                    val alert = builder.create()
                    alert.show()
                } catch(e: Exception) {
                    Log.v("Quiz", Log.getStackTraceString(e))
                }
            }
        }

        /**
         * The quiz id, name and URL go as extras, and the activity starts it with request code 0.
         */
        fun openTest(id: String?, name: String, url: String?) {
            val intent = Intent(activity, QuizActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("name", name)
            intent.putExtra("url", url)
            activity?.startActivityForResult(intent, 0)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the page view returned by instantiateItem.
            container.removeView(obj as View)
        }

        inner class WebAppInterface {

            @JavascriptInterface
            fun selectionCallback(value: String) {
                val info = "Глава: ${appChapter.name}\nРаздел: ${appChapter
                    .concepts[appConcept].name}"
                val app = activity!!.application as BookApplication
                app.onSelection(activity!!, value, info)
            }
        }
    }

    fun hasWebHistory(): Boolean {
        // currentWebView is null until a page has become primary, and the !! throws then.
        val adapter: BookPagerAdapter = viewPager.adapter as BookPagerAdapter
        return adapter.currentWebView!!.canGoBack()
    }

    fun goBackWebView() {
        // Like hasWebHistory, this throws while no page is primary.
        val adapter: BookPagerAdapter = viewPager.adapter as BookPagerAdapter
        adapter.currentWebView!!.goBack()
    }

    fun selection() {
        val adapter: BookPagerAdapter = viewPager.adapter as BookPagerAdapter
        // Runs script in the current page that passes the selected text to
        // WebAppInterface.selectionCallback.
        adapter.currentWebView!!.loadUrl("javascript:js.selectionCallback("
                + "window.getSelection().toString()" + ")")
    }

    fun searchOnPage(query: String, findListener: WebView.FindListener?) {
        // Skipped when the fragment is not attached; a missing current page does nothing.
        if (isAdded) {
            val adapter: BookPagerAdapter = viewPager.adapter as BookPagerAdapter
            adapter.currentWebView?.also {
                it.findAllAsync(query)
                it.setFindListener(findListener)
            }
        }
    }

    fun findNextOnPage(forward: Boolean) {
        val adapter: BookPagerAdapter = viewPager.adapter as BookPagerAdapter
        // Moves to the next or previous match of the last searchOnPage query.
        adapter.currentWebView?.findNext(forward)
    }

    override fun onDestroyView() { // отсоединяем сохранённый rootView от старого родителя
        if (rootView!!.parent != null) {
            val parent = rootView!!.parent as ViewGroup
            parent.removeView(rootView)
        }
        super.onDestroyView()
    }

    /**
     * Bar height in density-independent pixels for the page CSS; 0 until onViewCreated resolves
     * it.
     */
    private var barHeightHtml: Int = 0

    /**
     * Previous is hidden only at chapter id 0, unit 0 and concept 0; next is hidden only at the
     * last concept of the last chapter in the list.
     */
    private fun updateNextPrevButtons(menu: Menu?) {
        if (menu != null) {
            menu.findItem(R.id.action_previous).isVisible =
                appChapter.id > 0 || appConcept > 0 || appChapter.unit > 0
            menu.findItem(R.id.action_next).isVisible =
                !isLastConceptAndLastChapter()
        }
    }

    private fun isLastConceptAndLastChapter(): Boolean {
        val app = BookApplication.instance
        // last() throws on an empty chapter list.
        val lastChapter = app.getChapters((activity as MainActivity).bookType).last()
        return lastChapter.id == appChapter.id && lastChapter.unit == appChapter.unit &&
                appConcept == appChapter.concepts.size - 1
    }

    /**
     * Runs on each view creation: the title and stored position are refreshed every time, the
     * pager only on the first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar =
            requireActivity().findViewById(R.id.toolbar)
        toolbar!!.translationY = 0f
        indexCheckAndLog(appConcept, appChapter.concepts.size)
        // The title index wraps with modulo: appConcept 5 of 5 concepts shows concept 0's name,
        // after indexCheckAndLog has logged it.
        Utils.setTitle(activity, appChapter.concepts[appConcept % appChapter.concepts.size].name)
        val pref = Settings.getPreferencesForBook(activity, (activity as MainActivity).bookType)
        val prevChapter = pref.getInt(IntentHelper.EXTRA_CHAPTER, 0)
        val prevConcept = pref.getInt(IntentHelper.EXTRA_CONCEPT, 0)
        val editor = pref.edit()
        // When the position differs from the stored one, the saved scroll belongs to another page,
        // so it is dropped and restoring is turned off.
        if (prevChapter != appChapter.id || prevConcept != appConcept) {
            editor.remove("PAGE_SCROLL_PERCENT")
            canLoadState = false
        }
        editor.putInt(IntentHelper.EXTRA_CHAPTER, appChapter.id)
        editor.putInt(IntentHelper.EXTRA_CONCEPT, appConcept)
        editor.apply()


        // A recreated view already holds its pager and adapter from the kept rootView.
        if (ready) return

        viewPager = view.findViewById(R.id.pager)
        val adapter = BookPagerAdapter()
        viewPager.adapter = adapter

        val tv = TypedValue()
        // Example: an action bar of 56dp at density 3 gives barHeight 168 and barHeightHtml 56.
        if (requireActivity().theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                resources.displayMetrics)
            barHeightHtml = (barHeight / resources.displayMetrics.density).toInt()
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Skips the onPageSelected that setCurrentItem(appConcept) below triggers, because
            // myOnPageSelected is called directly right after.
            var firstTime: Boolean = appConcept != 0

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {
                var visibleFraction: Float
                // positionOffset - от 0 до 0.99 и сколько видно виджета(0 - 1)

                if (position == viewPager.currentItem) { // двигающийся виджет
                    visibleFraction = 1 - positionOffset // 0 - 0.99
                } else { // поехал следующий
                    visibleFraction = positionOffset // когда он начинается доходит до единицы (1)
                }

                // сдвигаясь тулбарчик исчезает и доходит до крайней точки
                val TOOLBAR_FULL_VISIBLE = 0.8f
                // Over the first 20% of a swipe this reveals the toolbar. Example: offset 0.1
                // gives visibleFraction 0.9, then 0.1 / 0.2 = 0.5, so toolbarY is -barHeight / 2.
                // At offset 0.2 or more it reaches 0, fully shown.
                visibleFraction = Math.max(0f, visibleFraction - TOOLBAR_FULL_VISIBLE)
                visibleFraction = visibleFraction / (1 - TOOLBAR_FULL_VISIBLE)
                val toolbarY = -barHeight * visibleFraction
                // Taking the larger value means a swipe only shows the toolbar more, never hides
                // it further.
                toolbar!!.translationY = Math.max(toolbarY, toolbar!!.translationY)
            }

            override fun onPageSelected(position: Int) {
                if (firstTime) {
                    firstTime = false
                } else {
                    myOnPageSelected(position)
                }
                val activity = activity as MainActivity
                // Any page change closes the search panel.
                activity.showSearchPanel(false)
            }
        })
        // Moved without animation to the stored concept, then handled directly for the first page.
        viewPager.setCurrentItem(appConcept, false)
        myOnPageSelected(appConcept)
        ready = true
    }

    /**
     * The common step for every page change: it records the concept, checks the chapter is still
     * installed, updates the title and stored position, fills the page if it is not yet built, and
     * refreshes the menu.
     */
    private fun myOnPageSelected(position: Int) {
        localLog(Log.DEBUG, ttag, "work myOnPageSelected")
        appConcept = position
        toolbar!!.translationY = 0f
        val sharedPreferences = Settings.getPreferencesForBook(activity, (activity as MainActivity).bookType)
        // A missing version key for "<unit>_<id>_VERSION" means the chapter is not on the device,
        // so the user is sent back to the contents.
        if (sharedPreferences.getInt("${appChapter.unit}_${appChapter
                .id}_VERSION", -1) == -1) { // если такой главы нет
            (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
            return
        }
        indexCheckAndLog(position, appChapter.concepts.size)
        Utils.setTitle(activity, appChapter.concepts[position % appChapter.concepts.size].name)
        val pref = Settings.getPreferencesForBook(activity, (activity as MainActivity).bookType)
        val prevConcept = pref.getInt(IntentHelper.EXTRA_CONCEPT, 0)
        val editor = pref.edit()
        // Switching concept drops the saved scroll so the new page starts at the top.
        if (prevConcept != appConcept) editor.remove("PAGE_SCROLL_PERCENT")
        editor.putInt(IntentHelper.EXTRA_CONCEPT, appConcept)
        editor.apply() // сохраняем статью контента, чтобы возвращаться к ней при повороте, закрытии приложения и т.п.
        val bookPagerAdapter = (viewPager.adapter as BookPagerAdapter)
        // The page is found by the tag set in instantiateItem; a page not yet created is skipped.
        viewPager.findViewWithTag<View>(position)?.also {
            bookPagerAdapter.addWebView(it, position)
        }
        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns at once for an index below the size (a negative index also passes); otherwise logs
     * the chapter's state and every concept's name, file and id.
     */
    fun indexCheckAndLog(index: Int, arraysize: Int) {
        if (index < arraysize) return
        localLog(Log.ERROR, ttag, "CONCEPT INDEX ERROR")
        val dir = appChapter.directory
        val isDownloaded = appChapter.downloaded
        val isDownloading = appChapter.downloadingNow
        val name = appChapter.name
        val size = appChapter.size
        var concepts = ""
        for (concept in appChapter.concepts) {
            val conceptId = concept.concept
            val conceptName = concept.name
            val file = concept.file
            concepts += "$conceptName | $file | $conceptId \n"
        }
        localLog(Log.ERROR, ttag, "Индекс $index из $arraysize")
        localLog(Log.ERROR, ttag, "Директория:$dir")
        localLog(Log.ERROR, ttag, "Скачан:$isDownloaded")
        localLog(Log.ERROR, ttag, "Скачивается:$isDownloading")
        localLog(Log.ERROR, ttag, "Имя:$name")
        localLog(Log.ERROR, ttag, "Размер:$size")
        localLog(Log.ERROR, ttag, "Статьи:$concepts")
        if(!localLog) {
            Firebase.crashlytics.log("BAD INDEX")
        }
    }

    /**
     * With the flag false this goes to the Crashlytics log instead of Logcat, so these messages
     * never reach Logcat then.
     */
    private fun localLog(priority: Int, tag: String, msg: String) {
        if(!localLog) {
            Firebase.crashlytics.log("$priority $tag $msg")
        } else {
            Log.println(priority, tag, msg)
        }
    }
}
