/*
 * Shows the app's about page: the fragment inflates its layout and removes the top-alignment rule
 * from the host activity's content frame. It then fills a web view with HTML from the
 * application's document manager and blocks long presses on it.
 */
package com.velnobex.kpdbio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.about, container, false)
        val content = activity?.findViewById<FrameLayout>(R.id.content_frame)
        // The cast requires the content frame to sit inside a RelativeLayout.
        val params = content?.layoutParams as RelativeLayout.LayoutParams
        // Drop the align-to-top rule from the content frame
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webView = view.findViewById<ObservableWebView>(R.id.web_view)
        val mimeEncoding = Utils.prepareWebView(webView)
        val data = BookApplication.instance.documentManagerCampbell.getAboutHtml(activity)
        // Index 0 of the prepared pair is used as the MIME type and index 1 as the encoding.
        webView.loadDataWithBaseURL(null, data, mimeEncoding[0], mimeEncoding[1], null)
        // Returning true consumes every long press, so no selection or context menu starts.
        webView.setOnLongClickListener { true }
        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false
    }
}
