/*
 * Static helpers the screens share: reading stored files and assets, decrypting downloaded
 * chapters, and toolbar and download-button upkeep. A chapter goes through readPrivateBytes, then
 * decodeFile with the key from generateKey. The readers return null rather than throw, so the null
 * check comes before decoding.
 */
package com.velnobex.kpdbio

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.velnobex.kpdbio.common.CryptoUtils
import com.velnobex.kpdbio.components.ProgressButton
import java.io.File
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object Utils {
    /** Downloaded chapter files are stored encrypted with this cipher. */
    const val CIPHER = "AES/ECB/PKCS5Padding"

    /** Settings shared by every page view; returns the MIME type and encoding for loadDataWithBaseURL. */
    @JvmStatic
    fun prepareWebView(webView: WebView): Array<String> {
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.defaultTextEncodingName = "utf-8"
        return arrayOf("text/html", "utf-8")
    }

    /**
     * relativePath is resolved under filesDir; a null context gives null without any disk access.
     */
    @JvmStatic
    fun readPrivateBytes(context: Context?, relativePath: String): ByteArray? =
        context?.let { readPrivateBytesInternal(File(it.filesDir, relativePath)) }

    @JvmStatic
    fun readPrivateBytesInternal(file: File): ByteArray? =
        try {
            if (file.isFile) file.readBytes() else null
        } catch (e: IOException) {
            // isFile is false for folders and missing paths, and a read failing midway lands here,
            // so all three give null.
            null
        }

    @JvmStatic
    fun generateKey(): SecretKey = SecretKeySpec(CryptoUtils.getStorageKey(), "AES")

    @JvmStatic
    fun decodeFile(key: SecretKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, key)
        // doFinal throws when the key does not match or the data is not whole 16-byte blocks with
        // valid padding; nothing here catches that.
        return cipher.doFinal(data)
    }

    @JvmStatic
    fun readAsset(context: Context, fileName: String): String? =
        try {
            // use closes the asset stream even if reading throws; the whole asset is held in
            // memory as one string.
            context.assets.open(fileName).use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: IOException) {
            null
        }

    @JvmStatic
    fun setTitle(activity: Activity?, title: String?) {
        // Does nothing when the activity is null or has no toolbar_title view.
        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = title
    }

    @JvmStatic
    fun showContentButtons(activity: Activity?) {
        // MainActivity hides them for every other screen; the contents decide on each button.
        activity?.findViewById<View>(R.id.download_container)?.visibility = View.VISIBLE
        activity?.findViewById<View>(R.id.update_container)?.visibility = View.VISIBLE
    }

    /** Shows a running download's percent; the button's starting animation gives way to it. */
    @JvmStatic
    fun setProgress(button: ProgressButton?, progress: Int) {
        button ?: return
        // Stopped first so onDraw leaves the turning arc and draws the percent arc.
        button.stopAnimating()
        button.setProgress(progress)
    }

    /** Deletes a file or a folder with everything in it. */
    @JvmStatic
    fun delete(file: File) {
        file.deleteRecursively()
    }

    /**
     * A quiz's url as a path under the book server and filesDir: "http://bookserver.example/xml/q.zip"
     * and "/xml/q.zip" both give "xml/q.zip".
     */
    @JvmStatic
    fun cleanUrl(url: String?): String =
        (url ?: "").trim().replace(Regex("^[A-Za-z]+://[^/]*"), "").trimStart('/')
}
