/*
 * Builds the search screen: a query box, a book spinner, unit and chapter pickers, sort and
 * match-count spinners, and a full-match switch, whose values are sent to the server search API.
 * The book is never stored; it is read from the book spinner on every use, and that spinner's
 * listener clears all three selection sets. Picker dialogs change the selection sets directly as
 * rows are clicked, and their OK buttons refresh the summary text and drop child selections whose
 * parent is no longer chosen. A search sends a one-result probe first and opens
 * SearchResultActivity only when that probe finds something; a RESULT_OK return switches
 * MainActivity to its content fragment.
 */
package com.velnobex.kpdbio.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity

import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.SearchRequestData
import com.velnobex.kpdbio.common.UIHelper
import com.velnobex.kpdbio.components.NetworkFragment
import com.velnobex.kpdbio.components.SpinnerWithoutLPaddingAdapter
import com.velnobex.kpdbio.databinding.FragmentSearchBinding
import com.velnobex.kpdbio.models.SearchItem
import com.velnobex.kpdbio.network.ServiceGenerator
import com.velnobex.kpdbio.ui.activities.MainActivity
import com.velnobex.kpdbio.ui.activities.SearchResultActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

class SearchFragment : NetworkFragment() {

    /**
     * Set in onCreateView. Every other method reads it, so none of them may run before the view is
     * created.
     */
    lateinit var binding: FragmentSearchBinding

    /**
     * For INQUIRY the hierarchy moves down one level: selectedChapters is filled by the units
     * dialog and selectedConcepts by the chapters dialog, and selectedUnits stays unused. For
     * other books, units and chapters are used and concepts stay empty.
     */
    var selectedUnits = HashSet<BookApplication.Unit>()
    var selectedChapters = HashSet<BookApplication.Chapter>()
    var selectedConcepts = HashSet<BookApplication.Concept>()

    /**
     * Matched in onActivityResult to pick out the return from SearchResultActivity.
     */
    private val REQUEST_CODE_SEARCH_ACTIVITY = 456

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = DataBindingUtil.inflate<FragmentSearchBinding>(inflater, R.layout.fragment_search, container, false)
        binding.listener = this@SearchFragment
        // Also the data-binding listener, so the layout's click handlers call the public
        // on...Click methods below.
        this.binding = binding

        // Drop the top-of-parent alignment of the content frame
        val frameLayout = activity!!.findViewById<FrameLayout>(R.id.content_frame)
        (frameLayout.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Keeps the clear icon visible only while the query has text.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateClearBtn()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        binding.spSearchBook.adapter = SpinnerWithoutLPaddingAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                resources.getStringArray(R.array.books)
        )

        binding.spSort.adapter = SpinnerWithoutLPaddingAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                resources.getStringArray(R.array.sort_type)
        )

        binding.spMaxMatches.adapter = SpinnerWithoutLPaddingAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                resources.getStringArray(R.array.match_count)
        )

        // Maps the current book type back to its spinner index (STUDENT_GUIDE 1, INQUIRY 2,
        // anything else 0), the inverse of the bookType getter.
        binding.spSearchBook.setSelection(
                when (bookType) {
                    BookType.STUDENT_GUIDE -> 1
                    BookType.INQUIRY -> 2
                    else -> 0
                }
        )
        binding.spSearchBook.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            // Each book has its own units, chapters and concepts, so switching books empties all
            // selections and blanks both summary texts.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                selectedUnits.clear()
                selectedChapters.clear()
                selectedConcepts.clear()
                updateSelectedUnits()
                updateSelectedChapters()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the current book's enum ordinal to MainActivity before switching it to the content
        // fragment.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SEARCH_ACTIVITY) {
            (activity as MainActivity).setSpBookSelection(bookType.ordinal)
            (activity as MainActivity).selectItem(MainActivity.CONTENT_FRAGMENT, false)
        }
    }

    private fun updateClearBtn() {
        binding.ivClear.visibility = if (binding.etSearch.text.toString().isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The TextWatcher hides the clear icon once the text is emptied.
     */
    fun onClearClick(v: View) {
        binding.etSearch.setText("")
        UIHelper.hideKeyboard(binding.etSearch)
    }

    fun onChooseUnitsClick(v: View) {
        // Declared before the builder so the adapter's getView can reach the dialog's ListView
        // once the dialog exists.
        var dialog: AlertDialog? = null
        val items: List<Any> =
                if (bookType == BookType.INQUIRY) {
                    BookApplication.instance.getChapters(bookType)
                } else {
                    BookApplication.instance.getUnits(bookType)
                }

        // Each cast must match the list chosen above, or it throws ClassCastException.
        val ss = items.map { if (bookType == BookType.INQUIRY) (it as BookApplication.Chapter).name else (it as BookApplication.Unit).name }.toTypedArray<CharSequence>()

        dialog = AlertDialog.Builder(requireActivity())
                .setAdapter(object : ArrayAdapter<CharSequence>(
                        activity as FragmentActivity,
                        R.layout.item_checked,
                        android.R.id.text1,
                        ss
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val v = super.getView(position, convertView, parent)

                        // Sets the check mark from the selection set each time a row is drawn, so
                        // rows chosen earlier show as checked when the dialog opens or rows are
                        // reused.
                        dialog?.listView?.setItemChecked(
                                position,
                                if (bookType == BookType.INQUIRY) selectedChapters.contains(items[position] as BookApplication.Chapter)
                                else selectedUnits.contains(items[position] as BookApplication.Unit)
                        )
                        return v
                    }

                }, null)
                .setTitle(R.string.units)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    updateSelectedUnits()
                    updateSelectedChapters()
                }
                .create()

        dialog?.listView?.let { listView ->
            listView.itemsCanFocus = true
            // In multiple-choice mode the ListView flips a row's checked state before the click
            // listener runs, so isItemChecked gives the state after the click.
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

            listView.setOnItemClickListener { _, _, position, _ ->

                val checked = listView.isItemChecked(position)

                if (bookType == BookType.INQUIRY) {
                    if (checked) selectedChapters.add(items[position] as BookApplication.Chapter)
                    else selectedChapters.remove(items[position] as BookApplication.Chapter)
                } else {
                    if (checked) selectedUnits.add(items[position] as BookApplication.Unit)
                    else selectedUnits.remove(items[position] as BookApplication.Unit)
                }
            }
        }

        dialog?.show()
    }

    fun onChooseChaptersClick(v: View) {
        var dialog: AlertDialog? = null
        // Empty parent selections mean "all". For INQUIRY this lists the concepts of the selected
        // chapters, or of every chapter. Otherwise it lists chapters whose unit index matches a
        // selected unit. Example: with only the unit at index 2 selected, a chapter with unit = 2
        // is listed and one with unit = 3 is not.
        val chapters: List<Any> =
                if (bookType == BookType.INQUIRY)
                    if (selectedChapters.isEmpty()) BookApplication.instance.getChapters(bookType).flatMap { it.concepts }
                    else selectedChapters.flatMap { it.concepts }
                else
                    BookApplication.instance.getChapters(bookType).filter {
                        selectedUnits.isEmpty() || selectedUnits.contains(BookApplication.instance.getUnits(bookType)[it.unit])
                    }

        // Every entry here is a Chapter or a Concept, so the empty-name branch is never taken.
        val ss = chapters.map {
            when (it) {
                is BookApplication.Chapter -> it.name
                is BookApplication.Concept -> it.name
                else -> ""
            }
        }.toTypedArray<CharSequence>()

        dialog = AlertDialog.Builder(requireActivity())
                .setAdapter(object : ArrayAdapter<CharSequence>(
                        activity as FragmentActivity,
                        R.layout.item_checked,
                        android.R.id.text1,
                        ss
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val v = super.getView(position, convertView, parent)

                        // As in the units dialog, the check state is restored from the matching
                        // set whenever a row is drawn.
                        dialog?.listView?.setItemChecked(
                                position,
                                if (bookType == BookType.INQUIRY) selectedConcepts.contains(chapters[position] as BookApplication.Concept)
                                else selectedChapters.contains(chapters[position] as BookApplication.Chapter)
                        )
                        return v
                    }

                }, null)
                .setTitle(R.string.chapters)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    updateSelectedChapters()
                }
                .create()

        dialog?.listView?.let { listView ->
            listView.itemsCanFocus = true
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            listView.setOnItemClickListener { _, _, position, _ ->

                val checked = listView.isItemChecked(position)
                if (bookType == BookType.INQUIRY) {
                    if (checked) selectedConcepts.add(chapters[position] as BookApplication.Concept)
                    else selectedConcepts.remove(chapters[position] as BookApplication.Concept)
                } else {
                    if (checked) selectedChapters.add(chapters[position] as BookApplication.Chapter)
                    else selectedChapters.remove(chapters[position] as BookApplication.Chapter)
                }
            }
        }
        dialog?.show()
    }

    private fun updateSelectedUnits() {
        // For INQUIRY the "units" line shows the selected chapters, which matches what the units
        // dialog lists.
        binding.tvUnits.text =
                if (bookType == BookType.INQUIRY) selectedChapters.joinToString(", ") { it.name }
                else selectedUnits.joinToString(", ") { it.name }
    }

    private fun updateSelectedChapters() {
        if (bookType == BookType.INQUIRY) {
            // Builds a new set of only the concepts that belong to a selected chapter; with no
            // chapter selected, every concept is kept.
            selectedConcepts = selectedConcepts.filter { concept -> selectedChapters.isEmpty() || selectedChapters.flatMap { it.concepts }.contains(concept) }.toHashSet()
            binding.tvChapters.text = selectedConcepts.joinToString(", ") { it.name }
        } else {
            // Same pruning for other books: a chapter stays only if its unit, looked up by index
            // in the book's unit list, is selected.
            selectedChapters = selectedChapters.filter { chapter -> selectedUnits.isEmpty() || selectedUnits.contains(BookApplication.instance.getUnits(bookType)[chapter.unit]) }.toHashSet()
            binding.tvChapters.text = selectedChapters.joinToString(", ") { it.name }
        }
    }

    private val bookType: BookType
        get() {
            // Any position other than 1 or 2 falls back to CAMPBELL.
            return when (binding.spSearchBook.selectedItemPosition) {
                0 -> BookType.CAMPBELL
                1 -> BookType.STUDENT_GUIDE
                2 -> BookType.INQUIRY
                else -> BookType.CAMPBELL
            }
        }

    fun onSearchClick(v: View) {
        val query = binding.etSearch.text.toString()
        if (query.isBlank()) {
            Toast.makeText(activity, R.string.no_query, Toast.LENGTH_LONG).show()
            return
        }

        val book = when (bookType) {
            BookType.STUDENT_GUIDE -> "GUIDE"
            BookType.INQUIRY -> "INQUARY"
            else -> "CAMPBELL"
        }

        // Each chapter is encoded as "unit.id" and joined by semicolons. For example, chapters
        // (unit 3, id 5) and (unit 3, id 7) give "3.5;3.7", in HashSet iteration order.
        val chapters = if (selectedChapters.isEmpty()) null else selectedChapters.joinToString(";") { "${it.unit}.${it.id}" }

        // Units are sent only when no chapters are selected, encoded by their pos field; otherwise
        // units is null and the chapters alone narrow the search.
        val units = if (chapters.isNullOrBlank()) selectedUnits.joinToString(";") { it.pos.toString() } else null

        // Unlike units and chapters, this is never null; it is empty when nothing is selected.
        val concepts = selectedConcepts.joinToString(";") { it.concept.toString() }

        // The match_count entries must be integer text, or toInt throws NumberFormatException.
        val maxMatches = (binding.spMaxMatches.selectedItem as String).toInt()

        // Position 0 sorts by SCORE; any other position sorts by UNIT.
        val sort =
                when (binding.spSort.selectedItemPosition) {
                    0 -> "SCORE"
                    else -> "UNIT"
                }

        // Adding the subscription to the composite disposable lets NetworkFragment dispose of it
        // along with the fragment.
        getCompositeDisposable().add(
                // Java method: arguments by position (book, unit, chapter, concept, q, sort,
                // size = 1, page = 1, hl = maxMatches, accurate); one hit is enough to know.
                ServiceGenerator.getServerSearchApi().search(
                        book,
                        units,
                        chapters,
                        concepts,
                        query,
                        sort,
                        1,
                        1,
                        maxMatches,
                        binding.scFullMatch.isChecked
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableSingleObserver<List<SearchItem>>() {
                            // Runs on the main thread because of observeOn. It reads the
                            // full-match switch again here rather than using the value that was
                            // sent.
                            override fun onSuccess(response: List<SearchItem>) {
                                onResult(
                                        book,
                                        units,
                                        chapters,
                                        concepts,
                                        query,
                                        sort,
                                        maxMatches,
                                        binding.scFullMatch.isChecked,
                                        response
                                )
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                // A failed host lookup is reported as no connection; every other
                                // error gets the generic server-error message.
                                if (e is UnknownHostException)
                                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
                                else
                                    Toast.makeText(context, R.string.unknown_server_error, Toast.LENGTH_SHORT).show()
                            }
                        }))
    }

    /**
     * The parameters arrive already encoded for the server and go to the result screen unchanged
     * inside SearchRequestData. bookType, however, is read from the spinner when the response
     * arrives. An empty probe result shows a toast instead of opening SearchResultActivity.
     */
    fun onResult(book: String, units: String?, chapters: String?, concepts: String, query: String, sort: String, maxMatches: Int, scFullMatch: Boolean, result: List<SearchItem>) {
        if (result.isNotEmpty()
        ) startActivityForResult(
                Intent(activity, SearchResultActivity::class.java)
                        .putExtra(IntentHelper.EXTRA_BOOK_TYPE, bookType)
                        .putExtra(IntentHelper.EXTRA_SEARCH_DATA_REQUEST,
                                SearchRequestData(
                                        book = book,
                                        units = units,
                                        chapters = chapters,
                                        concepts = concepts,
                                        query = query,
                                        sort = sort,
                                        maxMatches = maxMatches,
                                        fullMatch = scFullMatch
                                )),
                REQUEST_CODE_SEARCH_ACTIVITY
        )
        else Toast.makeText(activity, R.string.no_search_result, Toast.LENGTH_LONG).show()
    }
}
