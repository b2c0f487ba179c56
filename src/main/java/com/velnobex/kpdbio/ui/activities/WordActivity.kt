/*
 * Shows a term with its description, turning each part of the description wrapped in "~~" into a
 * tappable link. onCreate passes the description to generateInnerLinks, which strips the markers,
 * records each link's position and text, attaches click spans and starts a background glossary
 * scan. The scan fills linksAndMeanings, matching terms regardless of case and accents, then sets
 * linksParsed on the main thread. A tap stores its term in stringClicked, and openLink opens a new
 * WordActivity for it either at once or when the scan ends.
 */
package com.velnobex.kpdbio.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.common.findOccurence
import com.velnobex.kpdbio.components.NetworkActivity
import com.velnobex.kpdbio.databinding.WordActivityBinding
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WordActivity : NetworkActivity() {
    private lateinit var binding: WordActivityBinding

    /**
     * Text of the most recently tapped link, kept so that a tap made before the glossary scan ends
     * can still be opened when it finishes.
     */
    private var stringClicked: String? = null
    internal var linksParsed = false
    /**
     * Maps each link term, as written in the description, to its glossary meaning. A term with no
     * glossary match gets no entry, so openLink does nothing for it.
     */
    internal var linksAndMeanings = hashMapOf<String, String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = WordActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val bundle = intent.extras
        // The extras bundle must be present or this throws. A missing description instead falls
        // back to an empty string below.
        val word = bundle!!.getString("word")
        val description = bundle.getString("description")
        val tvWord = findViewById<TextView>(R.id.word)
        tvWord.text = word
        generateInnerLinks(description ?: "")
    }

    private fun generateInnerLinks(desc: String) {
        var description = desc
        // Terms wrapped in "~~" become links; the markers are stripped from the shown text
        val links = SparseArray<String>()
        // Markers are processed only when findOccurence reports an even number of "~~". Otherwise
        // links stays empty and the raw text is shown with its markers.
        if (desc.findOccurence("~~").rem(2) == 0) {
            while (description.indexOf("~~") != -1) {
                val start = description.indexOf("~~")
                if (start != -1) {
                    val end = description.indexOf("~~", start + 1)
                    if (end != -1) {
                        val linkText = description.substring(start + 2, end)
                        // start already indexes the stripped text because every earlier pair was
                        // removed. For example, "a ~~b~~ c" gives start 2 and link "b", and after
                        // both removals the text is "a b c" with "b" at 2..3.
                        links.put(start, linkText)
                        description = description.replaceFirst("~~", "")
                        description = description.replaceFirst("~~", "")
                    }
                }
            }
        }
        if (links.size() > 0) {
            val textWithLinks = SpannableStringBuilder(description)
            for (i in 0 until links.size()) {
                val linkId = links.keyAt(i)
                textWithLinks.setSpan(object : ClickableSpan() {
                    override fun onClick(tv: View) {
                        // The term is read back from the span's own bounds, so the span needs no
                        // captured copy of the link text.
                        val s = (tv as TextView).text as Spanned
                        val start = s.getSpanStart(this)
                        val end = s.getSpanEnd(this)
                        stringClicked = s.subSequence(start, end).toString()
                        // Before the scan ends, the tap is only remembered. The scan's completion
                        // then calls openLink.
                        if (linksParsed) {
                            openLink()
                        }
                    }
                }, linkId, linkId + links.valueAt(i).length, 0)
            }
            binding.tvDescription.text = textWithLinks
            binding.tvDescription.movementMethod = LinkMovementMethod.getInstance()
            searchLinksAndMeanings(links)
        } else {
            binding.tvDescription.text = desc
        }
    }

    internal fun openLink() {
        stringClicked?.let {
            val terminologyMeaning = linksAndMeanings[it]
            terminologyMeaning?.let { meaning ->
                val terminologyIntent = Intent(this, WordActivity::class.java)
                    .putExtra("word", stringClicked)
                    .putExtra("description", meaning)
                // Opens another instance of this activity, so a meaning that itself contains "~~"
                // terms can be followed further.
                startActivity(terminologyIntent)
            }
        }
    }

    private fun searchLinksAndMeanings(linkTerms: SparseArray<String>) {
        this.addAsyncJob(GlobalScope.launch(Dispatchers.Main) {
            // The glossary is read and scanned off the main thread; the result is posted back to it.
            async(Dispatchers.Default) {
                val glossary = loadGlossary()
                for ((termWithCategory, meaning) in glossary) {
                    // Stops early once every link has a meaning. This compares distinct map keys
                    // with all link positions, so a term linked twice prevents the early stop and
                    // the whole glossary is scanned.
                    if (linksAndMeanings.size == linkTerms.size()) {
                        runOnUiThread {
                            linksParsed = true
                            openLink()
                        }
                        return@async
                    }
                    // Drops a bracketed suffix together with the whitespace before it, so "Abba
                    // [Aramaic]" becomes "Abba".
                    val termGlossary = termWithCategory.replace("\\s+\\[.*]\\s?".toRegex(), "")
                    // NFD splits an accented letter into a base letter plus a combining mark,
                    // which is then removed. This makes "Éden" and "eden" compare equal.
                    val termGlossaryNormalized =
                        Normalizer.normalize(termGlossary, Normalizer.Form.NFD)
                            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                            .lowercase(Locale.getDefault())

                    for (j in 0 until linkTerms.size()) {
                        val termToFind = linkTerms.valueAt(j)
                        // Terms that already have a meaning are skipped, so the first glossary
                        // entry that matches a term wins.
                        if (linksAndMeanings.containsKey(termToFind)) {
                            continue
                        }
                        val termToFindNormalized =
                            Normalizer.normalize(termToFind, Normalizer.Form.NFD)
                                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                                .lowercase(Locale.getDefault())
                        if (termToFindNormalized == termGlossaryNormalized) {
                            linksAndMeanings[termToFind] = meaning
                        }
                    }
                }
                // Reached when the glossary runs out. Unmatched terms stay absent, and any
                // remembered tap is tried now.
                runOnUiThread {
                    linksParsed = true
                    openLink()
                }
            }
        })
    }

    internal fun loadGlossary(): Map<String, String> {
        val wordsAndMeanings = mutableMapOf<String, String>()

        // Each line is split at "@" into a term and its meaning, after trailing empty lines are
        // dropped. A later line with the same term replaces an earlier one, and mutableMapOf keeps
        // insertion order, so the scan follows line order.
        BookApplication.instance
            .documentManagerCampbell
            .getGlossary(this)!!
            .split("\n")
            .dropLastWhile { it.isEmpty() }
            .map { it.split("@").dropLastWhile { i -> i.isEmpty() }.toTypedArray() }
            .forEach { wordsAndMeanings[it[0]] = it[1] }

        return wordsAndMeanings
    }

    @Suppress("SameParameterValue")
    private fun showProgress(showProgress: Boolean) {
        binding.flLoading.visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like Back. Returning true marks the navigation as handled.
        onBackPressed()
        return true
    }
}
