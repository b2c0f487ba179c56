/*
 * Parses one quiz question from its XML element into the shown answers, the correct indices and a
 * restored selection, then builds its widgets into a layout. The constructor reads the text, an
 * optional image and the answers, shuffles them with a stored seed, derives correct for the type
 * and reloads the saved answer. AddViews draws radio buttons, check boxes, a text field or
 * spinners and writes every change back through Selection.toEditor. Selection items use the same
 * index encoding as correct, so an answer is right exactly when the two lists are equal.
 */
package com.velnobex.kpdbio

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import org.w3c.dom.Element
import kotlin.math.abs
import kotlin.random.Random

/**
 * One `<question>` of a quiz file (Moodle XML), id `<quizId>_<page>`. Built on a worker thread;
 * AddViews rebuilds the page from this state on the UI thread. Every change is stored at once in
 * the QUIZ preferences: `<id>` (correct), `<id>_answered`, `<id>_answer`; `<id>_seed` keeps the
 * shuffled order.
 */
class Question(val id: String, element: Element, activity: QuestionActivity) {

    /** The answer: chosen indices (-1 none), or the typed text with items [1] when it is right. */
    class Selection(val items: ArrayList<Int>, var text: String? = null) {
        /**
         * Right is stored as list equality with correct; answered means non-blank text or any item
         * other than -1; the answer is the text, or else the items joined, e.g. "2,-1,0".
         */
        fun toEditor(id: String, correct: ArrayList<Int>, editor: SharedPreferences.Editor) {
            editor.putBoolean(id, items == correct)
                .putBoolean(id + "_answered", text?.isNotBlank() ?: items.any { it != -1 })
                .putString(id + "_answer", text ?: items.joinToString(","))
                .apply()
        }
    }

    /**
     * DOM returns an empty string for a missing attribute, and a type that matches no branch
     * leaves correct empty.
     */
    private val type = element.getAttribute("type")
    private val html: String
    var bitmap: Bitmap? = null
    /**
     * A missing <single> counts as single choice; only the exact text false makes the question
     * multiple choice.
     */
    private val single = element.child("single")?.textContent?.trim() != "false"
    private val usecase = element.child("usecase")?.textContent?.trim() == "1"
    /** text, fraction, tolerance: the choices, or the matching options, in the order shown. */
    private val answers = ArrayList<Triple<String, Double, Double>>()
    private val rows = ArrayList<String>()
    var correct = ArrayList<Int>()
    var selected: Selection? = null

    init {
        val prefs = Settings.getPreferencesForBook(activity, BookType.QUIZ)
        val questionText = element.child("questiontext")
        html = questionText?.child("text")?.textContent ?: ""
        // Only the first embedded file is decoded; when BitmapFactory cannot decode the bytes it
        // returns null, and no image is shown.
        questionText?.children("file")?.firstOrNull()?.let {
            val bytes = Base64.decode(it.textContent, Base64.DEFAULT)
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        val rowAnswers = ArrayList<String>()
        if (type == "matching") {
            for (sub in element.children("subquestion")) {
                val answer = sub.child("answer")?.child("text")?.textContent ?: ""
                // Options are unique by text, so two rows with the same answer point to one
                // option.
                if (answers.none { it.first == answer }) answers.add(Triple(answer, 0.0, 0.0))
                val text = sub.child("text")?.textContent ?: ""
                // A subquestion without text only adds a distractor option.
                if (text.isNotBlank()) { rows.add(text); rowAnswers.add(answer) }
            }
        } else for (a in element.children("answer")) {
            // A missing or non-numeric fraction or tolerance reads as 0.
            answers.add(Triple(a.child("text")?.textContent ?: "",
                a.getAttribute("fraction").toDoubleOrNull() ?: 0.0,
                a.child("tolerance")?.textContent?.trim()?.toDoubleOrNull() ?: 0.0))
        }

        val shuffle = element.child("shuffleanswers")?.textContent?.trim()
        if (shuffle == "true" || shuffle == "1") {
            // The seed is stored so the order survives rebuilds and restarts, which the stored
            // answer indices depend on; only the first build draws a random one.
            val seed = prefs.getLong(id + "_seed", Random.nextLong())
            prefs.edit().putLong(id + "_seed", seed).apply()
            answers.shuffle(Random(seed))
        }

        when {
            // Each row's correct option is looked up by text in the shuffled list, e.g. a row
            // whose answer now sits at position 2 gets 2.
            type == "matching" -> rowAnswers.mapTo(correct) { a -> answers.indexOfFirst { it.first == a } }
            type == "shortanswer" || type == "numerical" -> correct.add(1)
            // The first answer with the highest fraction is the right one; no answers give -1.
            type == "truefalse" || (type == "multichoice" && single) ->
                correct.add(answers.indices.maxByOrNull { answers[it].second } ?: -1)
            // Fractions 50, 0, 50 give [0, -1, 2], the same encoding a check box writes.
            type == "multichoice" -> answers.indices.mapTo(correct) { if (answers[it].second > 0) it else -1 }
        }

        val stored = prefs.getString(id + "_answer", null)
        // The stored text is checked again against the answers rather than read from a flag; with
        // nothing stored the text is "" and the item is 0.
        selected = if (type == "shortanswer" || type == "numerical") {
            Selection(arrayListOf(if (stored != null && isRight(stored)) 1 else 0), stored ?: "")
        } else {
            // A stored list whose length differs from correct, e.g. "2,-1" for three rows or one
            // with a non-number part, is replaced by all -1.
            val items: List<Int> = stored?.split(",")?.mapNotNull { it.toIntOrNull() }
                ?.takeIf { it.size == correct.size } ?: List(correct.size) { -1 }
            Selection(ArrayList(items))
        }
    }

    /**
     * Only answers with fraction 100 or more count, and the first that accepts the text makes it
     * right; for text, "photo*" becomes \Qphoto\E.*\Q\E and matches "photosynthesis".
     */
    private fun isRight(typed: String): Boolean = answers.any { (text, fraction, tolerance) ->
        fraction >= 100 && if (type == "numerical") {
            // A decimal comma is accepted: "7,2" reads as 7.2.
            val value = typed.trim().replace(',', '.').toDoubleOrNull()
            // The tiny margin keeps an answer on the tolerance's edge (7.2 for 7 ± 0.2) right despite rounding.
            text.trim() == "*" || (value != null && text.trim().toDoubleOrNull()?.let { abs(value - it) <= tolerance + 1e-9 } == true)
        } else {
            // "*" in an answer matches any characters.
            Regex(Regex.escape(text.trim()).replace("*", "\\E.*\\Q"),
                if (usecase) setOf() else setOf(RegexOption.IGNORE_CASE)).matches(typed.trim())
        }
    }

    /**
     * Rebuilds the page from scratch on each call; with isChecked true every control is read-only,
     * and the right answers and any chosen wrong ones are tinted.
     */
    fun AddViews(activity: QuestionActivity, layout: LinearLayout, isChecked: Boolean, page: Int) {
        layout.removeAllViews()
        val prefs = Settings.getPreferencesForBook(activity, BookType.QUIZ)
        val selection = selected!!
        val save = { selection.toEditor(id, correct, prefs.edit()) }
        fun mark(v: View, right: Boolean) =
            v.setBackgroundColor(if (right) Color.argb(50, 100, 255, 100) else Color.argb(50, 255, 100, 100))
        // Answer texts that are exactly true or false show the localized words; any other text is
        // rendered as HTML.
        fun label(text: String): CharSequence = when (text.trim()) {
            "true" -> activity.getString(R.string.quiz_true)
            "false" -> activity.getString(R.string.quiz_false)
            else -> Html.fromHtml(text).trim()
        }

        // The image is shown from the bitmap, so its <img> tag is left out of the text.
        layout.addView(TextView(activity).apply { text = Html.fromHtml(html.replace(Regex("<img[^>]*>"), "")) })
        bitmap?.let { bmp ->
            layout.addView(ImageView(activity).apply {
                setImageBitmap(bmp)
                adjustViewBounds = true
                setOnClickListener {
                    // Opens ImageActivity with this page and the total number of questions.
                    activity.startActivity(Intent(activity, ImageActivity::class.java).putExtra("page", page)
                        .putExtra("num_pages", BookApplication.instance.questions!!.size))
                }
            })
        }

        when (type) {
            "multichoice", "truefalse" -> if (type == "truefalse" || single) {
                val group = RadioGroup(activity)
                answers.forEachIndexed { k, answer ->
                    val button = RadioButton(activity)
                    button.text = label(answer.first)
                    group.addView(button)
                    button.isChecked = selection.items[0] == k
                    button.isEnabled = !isChecked
                    if (isChecked && (k == correct[0] || button.isChecked)) mark(button, k == correct[0])
                    // Listeners are attached after the restored state is set, so building the
                    // views writes nothing; a button losing its check inside the group is ignored.
                    button.setOnCheckedChangeListener { _, on -> if (on) { selection.items[0] = k; save() } }
                }
                layout.addView(group)
            } else answers.forEachIndexed { k, answer ->
                val box = CheckBox(activity)
                box.text = label(answer.first)
                box.isChecked = selection.items[k] != -1
                box.isEnabled = !isChecked
                if (isChecked && (correct[k] != -1 || box.isChecked)) mark(box, correct[k] != -1)
                // Writes k or -1, the encoding correct uses, so equality marks the whole set
                // right.
                box.setOnCheckedChangeListener { _, on -> selection.items[k] = if (on) k else -1; save() }
                layout.addView(box)
            }
            "shortanswer", "numerical" -> {
                val edit = EditText(activity)
                if (type == "numerical") edit.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                // The saved text is set before the watcher is added, so restoring it triggers no
                // save.
                edit.setText(selection.text)
                edit.isEnabled = !isChecked
                // An empty field stays untinted after checking.
                if (isChecked && selection.text!!.isNotBlank()) mark(edit, selection.items[0] == 1)
                edit.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        selection.text = s.toString()
                        // Correctness is recomputed and saved on every keystroke.
                        selection.items[0] = if (isRight(s.toString())) 1 else 0
                        save()
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })
                layout.addView(edit)
            }
            "matching" -> rows.forEachIndexed { row, text ->
                layout.addView(TextView(activity).apply { this.text = Html.fromHtml(text) })
                val spinner = Spinner(activity)
                spinner.id = MATCHING_ID_0 + row
                spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item,
                    listOf(activity.getString(R.string.no_choice)) + answers.map { label(it.first) }).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
                // Position 0 is the no-choice entry, so item -1 shows position 0 and option 2
                // shows position 3.
                spinner.setSelection(selection.items[row] + 1)
                spinner.isEnabled = !isChecked
                spinner.onItemSelectedListener =
                    AddAnswerMatchingListener(selection.items, this, prefs, isChecked, correct, row)
                layout.addView(spinner)
            }
        }
    }

    companion object {
        /** Id of the first matching row's Spinner; row n has MATCHING_ID_0 + n. */
        const val MATCHING_ID_0 = 1000

        /**
         * Direct child elements only, unlike getElementsByTagName, which also finds deeper ones.
         */
        private fun Element.children(tag: String): List<Element> =
            (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

        private fun Element.child(tag: String): Element? = children(tag).firstOrNull()
    }
}
