/*
 * Binds the settings screen of MainActivity's current book to that book's preferences. Each
 * control loads its stored value, writes every change at once and refreshes a WebView preview
 * built like a reader page. The account field is saved on Done and again in onPause. Removal asks
 * for confirmation, then deletes chapter by chapter through the contents fragment.
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.databinding.SettingsBinding
import com.velnobex.kpdbio.ui.activities.MainActivity

/**
 * Settings of the book chosen in MainActivity: text size, margins and background colour of the
 * reader (previewed as the reader shows a page), the account e-mail, and removal of every
 * downloaded chapter of the book.
 */
class SettingsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views while its
     * view is gone.
     */
    private var _binding: SettingsBinding? = null

    // Only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!
    private lateinit var preferences: SharedPreferences
    private val mainActivity: MainActivity get() = activity as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToParent false; the fragment manager adds the root to the container
        // itself.
        _binding = SettingsBinding.inflate(inflater, container, false)
        // The reader aligns content_frame (the container) to the top under its toolbar; other
        // screens do not.
        (container!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be set here before any listener fires, since every handler writes to it.
        preferences = Settings.getPreferencesForBook(activity, mainActivity.bookType)

        // The bar counts up from MIN_FONT_SIZE: a stored 16 shows progress 4, and the top value 16
        // gives 28.
        binding.textSize.max = MAX_FONT_SIZE - MIN_FONT_SIZE
        binding.textSize.progress = preferences.getInt(IntentHelper.EXTRA_TEXT_SIZE, DEFAULT_FONT_SIZE) - MIN_FONT_SIZE
        // Attached after the initial progress is set, so restoring it writes nothing.
        binding.textSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                preferences.edit().putInt(IntentHelper.EXTRA_TEXT_SIZE, MIN_FONT_SIZE + progress).apply()
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Rows of R.array.margin_sizes: small, medium, large.
        val margins = intArrayOf(MARGIN_SIZE_SMALL, MARGIN_SIZE_MEDIUM, MARGIN_SIZE_LARGE)
        // Rows come from R.array.margin_sizes and a position indexes margins directly, so both
        // must keep the same length and order.
        binding.margin.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.margin_sizes))
        // A stored value not in margins gives indexOf -1, which is coerced to row 0, the small
        // margin.
        binding.margin.setSelection(margins.indexOf(preferences.getInt("MARGIN_SIZE", MARGIN_SIZE_LARGE)).coerceAtLeast(0))
        binding.margin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                preferences.edit().putInt("MARGIN_SIZE", margins[position]).apply()
                updatePreview()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.colorItem.setSelectedColor(preferences.getInt("SELECTED_COLOR", Color.WHITE))
        binding.colorItem.setOnColorSelectedListener { color ->
            preferences.edit().putInt("SELECTED_COLOR", color).apply()
            updatePreview()
        }

        binding.etAccount.setText(Settings.getAccount())
        binding.etAccount.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) saveAccount()
            // Returning false leaves the action unconsumed, so the keyboard's default Done
            // handling still runs.
            false
        }

        binding.removeAll.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.settings_remove_all)
                .setMessage(R.string.settings_remove_all_confirmation)
                .setPositiveButton(R.string.yes) { _, _ -> removeAll() }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        // Draws the preview once with the stored values.
        updatePreview()
    }

    /** A sample text with the size, margins and colour the reader would use now. */
    private fun updatePreview() {
        val marginSize = preferences.getInt("MARGIN_SIZE", MARGIN_SIZE_LARGE)
        // Any value other than small or medium, an unknown one included, gets the large 5%
        // padding.
        val paddingPercent = when (marginSize) {
            MARGIN_SIZE_SMALL -> 0.5
            MARGIN_SIZE_MEDIUM -> 2.0
            else -> 5.0
        }
        val fontSize = preferences.getInt(IntentHelper.EXTRA_TEXT_SIZE, DEFAULT_FONT_SIZE) - 4
        val webView = binding.testTextView
        val mimeEncoding = Utils.prepareWebView(webView)
        // textZoom scales this base size.
        webView.settings.defaultFontSize = 11
        // The smallest setting gives (12 - 4) * 100 / 12 = 66% zoom.
        webView.settings.textZoom = (fontSize.toDouble() * 100 / MIN_FONT_SIZE).toInt()
        webView.setBackgroundColor(preferences.getInt("SELECTED_COLOR", Color.WHITE))
        val html = "<html><head><style>body { padding-left: $paddingPercent%; padding-right: $paddingPercent%; }" +
                "</style></head><body>" + getString(R.string.settings_sample_text) + "</body></html>"
        // No base URL; the pair from prepareWebView supplies the MIME type and the encoding, in
        // that order.
        webView.loadDataWithBaseURL(null, html, mimeEncoding[0], mimeEncoding[1], null)
    }

    /** Settings.setAccount keeps only an e-mail; an unchanged one is not saved again. */
    private fun saveAccount() {
        val account = binding.etAccount.text.toString().trim()
        if (account != Settings.getAccount()) Settings.setAccount(account)
    }

    /** Deletes every downloaded chapter of the book (files and stored versions) as the contents do. */
    private fun removeAll() {
        for (chapter in BookApplication.instance.getChapters(mainActivity.bookType)) {
            // Chapters that are not downloaded are skipped; each deletion goes through the
            // contents fragment.
            if (chapter.downloaded) mainActivity.contentFragment.onDeleteChapter(chapter)
        }
        Toast.makeText(activity, R.string.settings_removed_all, Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        // Saves an edited account even when Done was never pressed.
        saveAccount()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to the destroyed views.
        _binding = null
    }

    companion object {
        // Stored as "MARGIN_SIZE"; the reader's default 1 is the large margin.
        const val MARGIN_SIZE_LARGE = 1
        const val MARGIN_SIZE_MEDIUM = 2
        const val MARGIN_SIZE_SMALL = 3

        // Stored as IntentHelper.EXTRA_TEXT_SIZE. The reader zooms to (size - 4) * 100 / MIN_FONT_SIZE
        // percent: the default gives 100%, the largest 200%.
        const val MIN_FONT_SIZE = 12
        const val DEFAULT_FONT_SIZE = 16
        const val MAX_FONT_SIZE = 28
    }
}
