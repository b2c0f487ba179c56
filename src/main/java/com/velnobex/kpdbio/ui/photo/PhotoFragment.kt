/*
 * Shows a swipeable gallery of a book's stored images, with a sliding panel under it that renders
 * an HTML caption for the visible image. onViewCreated looks up an '@'-separated entry in the
 * application's photo URL list, fills pictures, numberOfImages and current, and then wires up the
 * pager adapter, the panel's slide listener and the page-change listener. Every page selection
 * calls updateWebView. Image files and caption HTML are both read from private storage and passed
 * through Utils.decodeFile, using a key from Utils.generateKey, before use. Images referenced
 * inside the caption are decoded the same way by an intercepting WebViewClient, and links in the
 * caption are handed to onLinkClick.
 */
package com.velnobex.kpdbio.ui.photo

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.SettingsFragment
import com.velnobex.kpdbio.Utils
import com.velnobex.kpdbio.adapters.ContentAdapter
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.models.Anchor
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.sothree.slidinguppanel.ScrollableViewHelper
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.ByteArrayInputStream
import java.io.File
import java.io.UnsupportedEncodingException

import kotlin.math.max

import uk.co.senab.photoview.PhotoView

class PhotoFragment : Fragment() {
    /**
     * Page count reported by the adapter: the number of split entry parts minus the two leading
     * ones, and 0 until an entry is parsed.
     */
    private var numberOfImages: Int = 0
    /**
     * Set from the entry on creation, but instantiateItem overwrites it with every page it builds,
     * and the pager may build neighbours of the visible page.
     */
    private var current: Int = 0
    /**
     * Parts of the split entry, or null until onViewCreated finds a non-empty one; updateWebView
     * and the adapter force-unwrap it.
     */
    private var pictures: Array<String>? = null

    private lateinit var viewPager: ViewPager
    private var mainText: TextView? = null
    private lateinit var webView: WebView
    private var panel: LinearLayout? = null

    /**
     * Built lazily through the factory with the application repository; only onLinkClick uses it,
     * to store anchors.
     */
    private val viewModel: PhotoViewModel by viewModels {
        PhotoViewModelFactory(BookApplication.instance.repository)
    }

    /**
     * Key into getPhotoUrl for this screen, where -1 means unset. onLinkClick stores new entries
     * under backStackEntryCount, which matches count - 1 here if opening the new screen adds one
     * back-stack entry.
     */
    internal var position = -1

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.photo_fragment, container, false)
    }

    /**
     * Null when the fragment is detached; most callers use !!, so they throw in that state.
     */
    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById(R.id.view_pager)
        val photoPagerAdapter = PhotoPagerAdapter()
        viewPager.adapter = photoPagerAdapter

        // An unset position falls back to the top of the back stack.
        if (position == -1)
            position = mainActivity!!.supportFragmentManager.backStackEntryCount - 1
        val url = (mainActivity!!.application as BookApplication)
                .getPhotoUrl(mainActivity!!.bookType)[position]
        // An empty entry or the literal text "null" skips all setup, so the pager keeps 0 pages
        // and webView stays uninitialised.
        if (!url.isNullOrEmpty() && url != "null") {
            // '@'-separated: index 1 holds the initial page, entries from index 2 are image file names
            pictures = url.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // For "x@1@a@b@c", the split gives five parts, so there are 3 images and the start
            // page is 1, which shows "b" (parts index 1 + 2). dropLastWhile drops empty trailing
            // parts, so a trailing '@' adds no image.
            numberOfImages = pictures!!.size - 2
            current = Integer.parseInt(pictures!![1])

            // The count must be refreshed first, so that setCurrentItem sees the real page count
            // rather than zero.
            photoPagerAdapter.notifyDataSetChanged()
            viewPager.setCurrentItem(current, false)

            // Hides the activity toolbar and resets its offset while the gallery is shown.
            val toolbar = mainActivity!!.findViewById<Toolbar>(R.id.toolbar)
            toolbar.translationY = 0f
            toolbar.visibility = View.GONE

            mainText = view.findViewById(R.id.main_text)
            webView = view.findViewById(R.id.web_view)
            panel = view.findViewById(R.id.panel)
            val slidingUpPanelLayout = view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
            // Lets the sliding layout know how far the caption WebView is scrolled; any other view
            // reports 0.
            slidingUpPanelLayout.setScrollableViewHelper(object : ScrollableViewHelper() {
                override fun getScrollableViewScrollPosition(scrollableView: View?, isSlidingUp: Boolean): Int {
                    return if (scrollableView is WebView) scrollableView.getScrollY() else 0
                }
            })
            slidingUpPanelLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View?, slideOffset: Float) {
                    // Offsets up to 0.3 leave the arrow at 0°, and 1.0 turns it fully to 180°. For
                    // example, 0.65 gives 0.35 / 0.7 * 180 = 90°.
                    mainText!!.rotation = max(slideOffset - 0.3f, 0f) / 0.7f * 180f
                }

                override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {}
            })
            // Only page selection acts here, by re-rendering the caption for the new page.
            viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    updateWebView(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
            // The listener is attached after setCurrentItem, so the first caption has to be drawn
            // explicitly.
            updateWebView(current)
        }
    }

    /**
     * Loads "<part>.html" for the page, decodes it, injects margin and font CSS, and shows it in
     * the panel. If the file is missing, the panel is hidden instead. If decoding fails, a toast
     * is shown and the content screen is selected, and the method returns before touching the
     * panel or the arrow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun updateWebView(position: Int) {
        val fileName = pictures!![position + 2] + ".html"
        // "%20" in the stored name becomes a space to match the file name on disk.
        val data = Utils.readPrivateBytes(mainActivity, fileName.replace("%20".toRegex(), " "))
        if (data != null) {
            val key = Utils.generateKey()
            val decodedData = try {
                Utils.decodeFile(key, data)
            } catch (e: Exception) {
                Toast.makeText(mainActivity, "Ошибка открытия изображения главы. Попробуйте ее удалить и скачать заново", Toast.LENGTH_SHORT).show()
                mainActivity!!.selectItem(MainActivity.CONTENT_FRAGMENT, false)
                return
            }

            var text: String? = null
            try {
                text = String(decodedData, Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            panel!!.visibility = View.VISIBLE
            val preferences = Settings.getPreferencesForBook(mainActivity, mainActivity!!.bookType)
            // The margin percentage depends on the per-book MARGIN_SIZE preference.
            val marginSize = preferences.getInt("MARGIN_SIZE", SettingsFragment.MARGIN_SIZE_LARGE)
            var margin = 5.0
            // Any value other than medium or small, including the default MARGIN_SIZE_LARGE, keeps
            // the 5% margin.
            if (marginSize == SettingsFragment.MARGIN_SIZE_MEDIUM)
                margin = 2.0
            else if (marginSize == SettingsFragment.MARGIN_SIZE_SMALL)
                margin = 0.5
            // The zoom is the stored size minus 4, as a truncated percentage of MIN_FONT_SIZE; for
            // example, a stored 18 with a minimum of 14 gives (18 - 4) * 100 / 14 = 100%.
            val realSize = preferences.getInt(IntentHelper.EXTRA_TEXT_SIZE,
                    SettingsFragment.DEFAULT_FONT_SIZE) - 4
            val percent = (realSize * 100.0 / SettingsFragment.MIN_FONT_SIZE).toInt()
            var textWithParams = ""
            // If the text is null, textWithParams stays empty and a blank page is loaded.
            if (text != null) {
                // The CSS goes right after the first "<style>" tag, so captions without one get
                // neither the margins nor the asset fonts.
                val marginData = "body > .padded { padding-left: $margin%; padding-right: $margin%; } "
                val fontData = "@font-face {\n  font-family: 'PT Sans';\n  font-style: normal;\n  font-weight: 400;\n  src: url('file:///android_asset/PTSansRegular.ttf');\n}\n@font-face {\n  font-family: 'PT Sans';\n  font-style: normal;\n  font-weight: 700;\n  src: url('file:///android_asset/PTSansBold.ttf');\n}\n@font-face {\n  font-family: 'PT Sans';\n  font-style: italic;\n  font-weight: 400;\n  src: url('file:///android_asset/PTSansItalic.ttf');\n}\n@font-face {\n  font-family: 'PT Sans';\n  font-style: italic;\n  font-weight: 700;\n  src: url('file:///android_asset/PTSansBoldItalic.ttf');\n}"
                textWithParams = text.replaceFirst("<style>".toRegex(),
                        "<style>$marginData$fontData")
            }
            // The files directory acts as the base URL, so relative image references resolve to
            // file paths that getImage can read back, and link URLs start with this prefix.
            val base = "file://" + mainActivity!!.filesDir.absolutePath + "/"
            webView.settings.javaScriptEnabled = true
            // Exposes the "js" bridge that selection() calls. The WebView runs
            // @JavascriptInterface methods off the UI thread, and the label names the image
            // currently shown in the pager.
            webView.addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun selectionCallback(text: String) {
                    val info = "Картинка: " + pictures!![2 + viewPager.currentItem]
                    (mainActivity!!.application as BookApplication)
                            .onSelection(mainActivity!!, text, info)
                }
            }, "js")
            webView.webViewClient = object : WebViewClient() {
                // Turns the intercepted URL back into a file path, then reads and decodes the file
                // with the same key as the caption. shouldInterceptRequest runs off the UI thread,
                // so the error toast and navigation are posted to the main looper. A null return
                // lets the WebView load the request itself.
                private fun getImage(url: String): WebResourceResponse? {
                    var decodedData: ByteArray? = null
                    try {
                        val fileName = url.replace("%20".toRegex(), " ")
                                .replace("file://", "")
                        val data = Utils.readPrivateBytesInternal(File(fileName))
                        if (data != null) {
                            decodedData = Utils.decodeFile(key, data)
                        }
                    } catch (e: Exception) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(mainActivity, "Ошибка открытия главы. Попробуйте ее удалить и скачать заново", Toast.LENGTH_SHORT).show()
                            mainActivity?.selectItem(MainActivity.CONTENT_FRAGMENT, false)
                        }
                        return null
                    }

                    if (decodedData == null) return null
                    val stream = ByteArrayInputStream(decodedData)
                    // Anything not ending in ".png" is served as JPEG.
                    val mime = if (url.endsWith(".png")) "image/png" else "image/jpeg"

                    return WebResourceResponse(mime, "UTF-8", stream)
                }

                // String-based overload, used by older WebView versions; the request-based one
                // below covers newer ones.
                override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                    return if (url.endsWith(".png") || url.endsWith(".jpg")) {
                        getImage(url)
                    } else super.shouldInterceptRequest(view, url)
                }

                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url.toString()
                    return if (url.endsWith(".png") || url.endsWith("jpg")) {
                        getImage(url)
                    } else super.shouldInterceptRequest(view, request)
                }

                // Every navigation is consumed. The first base.length characters are cut off, so
                // ".../files/@0@pic" reaches onLinkClick as "@0@pic".
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    onLinkClick(url.substring(base.length, url.length))
                    return true
                }
            }
            // prepareWebView returns the MIME type at index 0 and the encoding at index 1.
            val mimeEncoding = Utils.prepareWebView(webView)
            webView.loadDataWithBaseURL(base, textWithParams, mimeEncoding[0], mimeEncoding[1], null)
            webView.settings.textZoom = percent
        } else {
            panel!!.visibility = View.GONE
        }
        // Resets the arrow glyph whether or not a caption was found.
        mainText!!.text = "▲"
    }

    /**
     * Sends the current text selection to the "js" bridge. This needs updateWebView to have run
     * first, because webView is lateinit and the bridge is registered there.
     */
    internal fun selection() {
        webView.loadUrl("javascript:js.selectionCallback(window.getSelection().toString())")
    }

    /**
     * Each page's view is also its key object, so isViewFromObject compares by identity.
     */
    inner class PhotoPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return numberOfImages
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Tries "<part>.jpg" first and then "<part>.png". If neither exists, an empty PhotoView is
         * still added. If decoding fails, a toast is shown and the whole activity is finished.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): View {
            current = position
            val photoView = PhotoView(collection.context)
            var fileName = pictures!![position + 2] + ".jpg"
            fileName = fileName.replace("%20".toRegex(), " ")
            var data = Utils.readPrivateBytes(mainActivity, fileName)
            if (data == null) {
                fileName = pictures!![position + 2] + ".png"
                fileName = fileName.replace("%20".toRegex(), " ")
                data = Utils.readPrivateBytes(mainActivity, fileName)
            }
            if (data != null) {
                val key = Utils.generateKey()
                val decodedData: ByteArray
                try {
                    decodedData = Utils.decodeFile(key, data)
                } catch (e: Exception) {
                    Toast.makeText(mainActivity!!.baseContext, "Ошибка открытия изображения главы. Попробуйте ее удалить и скачать заново", Toast.LENGTH_SHORT).show()
                    mainActivity?.finish()
                    return photoView
                }

                val drawable = BitmapDrawable(resources,
                        BitmapFactory.decodeByteArray(decodedData, 0, decodedData.size))
                photoView.setImageDrawable(drawable)
            }
            // The view must be attached to the pager before it is returned, and destroyItem
            // removes it again.
            collection.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return photoView
        }

        override fun destroyItem(collection: ViewGroup, position: Int, obj: Any) {
            collection.removeView(obj as View)
        }
    }

    /**
     * Dispatches on the first character. "@" opens another gallery, "$" jumps to a chapter concept
     * and "_" opens a browser; any other link is ignored.
     */
    fun onLinkClick(url: String) {
        if (url.startsWith("@")) {
            val app = BookApplication.instance
            val photoUrl = app.getPhotoUrl(mainActivity!!.bookType)
            // The link itself becomes the new entry; "@0@pic" splits into "", "0" and "pic", which
            // gives one image starting at page 0.
            photoUrl.put(mainActivity!!.supportFragmentManager.backStackEntryCount, url)
            mainActivity!!.selectItem(MainActivity.PHOTO_FRAGMENT, false)
        } else if (url.startsWith("$")) {
            // The link format is "$chapter.concept.type"; "$3.12.note" gives chapterId 2 and
            // concept number 12.
            val string = url.substring(1)
            val chapterArgs = string.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var chapterId = Integer.parseInt(chapterArgs[0]) - 1
            var id = if (chapterArgs[1] == "i") 0 else Integer.parseInt(chapterArgs[1])
            // Both remaps depend on getLastChapter. With a last chapter of 10, "$11.5.x" maps to
            // 19, and "$3.i.begin" maps to 2 + 11 = 13 with id 0.
            if (chapterId == ContentAdapter.getLastChapter(mainActivity!!.bookType)) {
                chapterId = ContentAdapter.getLastChapter(mainActivity!!.bookType) + 9
            }
            if (chapterArgs[1] == "i") {
                chapterId += ContentAdapter.getLastChapter(mainActivity!!.bookType) + 1
            }
            var chapter: BookApplication.Chapter? = null
            val chapters = (mainActivity!!.application as BookApplication).getChapters(mainActivity!!.bookType)
            for (cp in chapters) {
                if (cp.id == chapterId) {
                    chapter = cp
                    break
                }
            }
            // A chapter id that isn't found ends the link silently.
            if (chapter == null) return
            val concepts = chapter.concepts
            // Replaces the concept number with its index in concepts; if no concept matches, id
            // keeps the raw number.
            for (i in concepts.indices) {
                val number = concepts[i].number
                if (number == id) {
                    id = i
                    break
                }
            }
            val type = chapterArgs[2]
            // Every type except "begin" records an Anchor before the jump.
            if (type != "begin") {
                val from = Anchor(0, id, mainActivity!!.bookType.name, type)
                viewModel.insertAnchor(from)
            }
            mainActivity!!.contentFragment
                    .openItem(chapterId, id, chapter.unit, true, true)
        } else if (url.startsWith("_")) {
            try {
                var fixedUrl = url.substring(1)
                if (!fixedUrl.startsWith("https://") && !fixedUrl.startsWith("http://"))
                    fixedUrl = "http://$fixedUrl"
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl))
                mainActivity!!.startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
