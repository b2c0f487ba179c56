/*
 * Shows a searchable glossary. A background thread reads the glossary text, whose lines are
 * "term@description", into two parallel lists. It fills the adapter with every index, then builds
 * accent-stripped, lowercased copies of both lists for searching. Until those copies are ready, a
 * query only hides the list behind the progress bar. After that, each query change runs
 * findAllTerms on a new thread and gives the adapter a list of indexes with header markers. The
 * adapter passes an index back to onItemClick, which opens the word screen for that entry.
 */
package com.velnobex.kpdbio.ui.fragments

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.adapters.GlossaryAdapter
import com.velnobex.kpdbio.components.NetworkFragment
import com.velnobex.kpdbio.components.OnItemClickListener
import com.velnobex.kpdbio.ui.activities.WordActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.text.Normalizer
import java.util.Locale

/**
 * The Int items exchanged with the adapter are positions shared by words and descriptions, plus
 * the adapter's header markers in search results.
 */
class GlossaryFragment : NetworkFragment(), SearchView.OnQueryTextListener, OnItemClickListener<Int> {

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    /**
     * Set to true only on the main thread in optimizeSearch's onNext, and from then on lets
     * onQueryTextChange run real searches.
     */
    private var searchOptimized = false
    private var loadStarted = false

    internal var searchView: SearchView? = null

    /**
     * Entry i of words pairs with entry i of descriptions, both filled in file order by init's
     * loader thread.
     */
    private var words = ArrayList<String>()
    private var descriptions = ArrayList<String>()
    /**
     * Same indexes as words and descriptions, normalized to NFD with combining marks removed and
     * lowercased, so "Évolution" is stored as "evolution".
     */
    private var wordsForSearch = ArrayList<String>()
    private var descriptionsForSearch = ArrayList<String>()

    /**
     * Holds only the latest query search, so a newer query can cancel an older one before its
     * result arrives.
     */
    private var disposable: Disposable? = null
    private var optimizeDisposable: Disposable? = null

    private var glossaryAdapter: GlossaryAdapter? = null

    private var oldText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.glossary, container, false)

        progressBar = rootView.findViewById(R.id.progressBar)
        recyclerView = rootView.findViewById(R.id.recyclerView)

        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(activity, linearLayoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // Not fixed size, since each search result changes the item count.
        recyclerView.setHasFixedSize(false)

        glossaryAdapter = GlossaryAdapter(this)
        recyclerView.adapter = glossaryAdapter
        // A view made again after loading (words are kept) gets the whole list back at once.
        if (words.isNotEmpty()) {
            // setWords supplies the strings, and setData chooses which indexes are shown and in
            // what order.
            glossaryAdapter!!.setWords(words)
            addAllWords()
        }

        // Делу время - потехе час. Вернем все как было.
        val contentFrame = activity?.findViewById<FrameLayout>(R.id.content_frame)
        // Passing an anchor of 0 to addRule removes the ALIGN_PARENT_TOP rule from the activity's
        // content frame.
        val layoutParams = contentFrame?.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The glossary is loaded only once per fragment instance, since a load once started, even
        // one still running, skips reloading on later resumes.
        if (!loadStarted) {
            loadStarted = true
            init()
        }
    }

    override fun onDestroy() {
        // The keyboard is closed before teardown while searchView still holds a window token.
        hideKeyboard()
        // Search work is released here and not at stop, since a resume does not start it again.
        disposable?.dispose()
        optimizeDisposable?.dispose()
        super.onDestroy()
    }

    private fun hideKeyboard() {
        if (searchView != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchView!!.windowToken, 0)
        }
    }

    private fun init() {
        progressBar.visibility = View.VISIBLE

        Thread(Runnable {
            // The whole glossary arrives as one string, and the !! throws on this loader thread if
            // none is returned.
            val glossary = BookApplication.instance.documentManagerCampbell.getGlossary(activity)!!
            // dropLastWhile drops trailing empty lines, so a final newline does not produce an
            // empty entry.
            val lines = glossary.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            lines.forEach { line ->
                val tmp = line.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                words.add(tmp[0])
                descriptions.add(tmp[1])
            }

            // Started only after both lists are complete, so the search copies line up with words
            // index for index.
            optimizeSearch()

            // Adapter and views are touched only on the UI thread, and the block is skipped when
            // the fragment has no activity.
            activity?.runOnUiThread {
                glossaryAdapter!!.setWords(words)
                addAllWords()
                progressBar.visibility = View.INVISIBLE
            }
        }).start()
    }

    private fun addAllWords() {
        val count = words.size
        val allData = ArrayList<Int>()
        (0 until count).mapTo(allData) { it }

        // For three loaded words the adapter gets [0, 1, 2], with no headers.
        glossaryAdapter!!.setData(allData)
    }

    /**
     * Returns false when the search is already collapsed and true when it closed an open search,
     * which tells the caller whether anything was undone.
     */
    fun removeSearch(): Boolean {
        if (searchView!!.isIconified) {
            return false
        }

        searchView!!.setQuery("", false)
        searchView!!.clearFocus()
        searchView!!.isIconified = true

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_glossary, menu)
        super.onCreateOptionsMenu(menu, menuInflater)

        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // searchView is assigned only here, so it stays null until the options menu has been
        // created.
        searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
        searchView!!.setOnQueryTextListener(this)
    }

    private fun optimizeSearch() {
        // The callable returns "" only so that onNext fires once on the main thread as the ready
        // signal; the copies themselves are filled in place.
        optimizeDisposable =
                Observable.fromCallable {
                    val size = words.size
                    (0 until size).forEach {
                        wordsForSearch.add(Normalizer.normalize(words[it], Normalizer.Form.NFD)
                                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                                .lowercase(Locale.getDefault())
                                )
                        descriptionsForSearch.add(Normalizer.normalize(descriptions[it], Normalizer.Form.NFD)
                                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                                .lowercase(Locale.getDefault())
                                )
                    }

                    return@fromCallable ""
                }
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Any>() {
                            override fun onNext(res: Any) {
                                Log.d(TAG, "Optimized finished")

                                searchOptimized = true

                                // No search view yet when the screen was left before its menu was made.
                                val query = searchView?.query?.toString()
                                // TextUtils.isEmpty treats null as empty, so a missing search view
                                // takes the else branch.
                                if (!TextUtils.isEmpty(query)) {
                                    //perform search
                                    onQueryTextChange(query!!)
                                } else {
                                    // A query typed and cleared meanwhile left the whole list hidden.
                                    progressBar.visibility = View.INVISIBLE
                                    recyclerView.visibility = View.VISIBLE
                                }
                            }

                            // On failure searchOptimized stays false, so later queries keep the
                            // list hidden.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }

                            override fun onComplete() {}
                        })
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        searchView!!.clearFocus()

        val view = activity?.currentFocus
        if (view != null) {
            val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // Returning true marks the submit as handled, so SearchView does not perform its default
        // search action.
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        Log.d(TAG, "onQueryTextChange() called with: newText = [$newText]")

        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE

        // The progress bar stays visible and the list stays hidden until optimizeSearch finishes.
        // Its onNext then replays the current query, or shows the list again if it is empty.
        if (!searchOptimized) {
            //search data is not prepared yet
            return false
        }

        // Disposing the previous search keeps a slower earlier query from overwriting the result
        // of a newer one.
        if (disposable != null) {
            disposable?.dispose()
            disposable = null
        }

        // Each text change starts its own thread, and only the callback for the newest
        // subscription reaches the adapter.
        val observable = Observable.fromCallable { findAllTerms(newText) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

        disposable = observable.subscribe { result ->
            Log.d(TAG, "call() called with: result = [$result]")

            oldText = newText

            glossaryAdapter!!.setData(result)

            progressBar.visibility = View.INVISIBLE
            recyclerView.visibility = View.VISIBLE
        }

        return false
    }

    private fun findAllTerms(newText: String): List<Int> {
        Log.d(TAG, "findAllTerms() called with: newText = [$newText]")

        // The query gets the same NFD stripping as the stored copies, but each word is lowercased
        // later in containsWords. Splitting on single spaces turns "red  cell" into ["red", "",
        // "cell"]. dropLastWhile removes only trailing empty parts, so "cell " gives ["cell"].
        val textWords = Normalizer.normalize(newText, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val count = words.size
        val result = ArrayList<Int>()

        // An empty query restores every index without headers, like addAllWords.
        if (TextUtils.isEmpty(newText)) {
            //empty request
            result.addAll(0 until words.size)
        } else {
            val resultTerms = ArrayList<Int>()
            val resultDescription = ArrayList<Int>()

            (0 until count).forEach {
                val containsRes = containsWords(textWords, it)
                if (containsRes == WORD_IN_TERM) {
                    resultTerms.add(it)
                }
                if (containsRes == WORD_ONLY_IN_DESCRIPTION) {
                    resultDescription.add(it)
                }
            }

            // Each header is added only when its section has hits. If "cell" matches term 4 and
            // only the description of entry 9, the result is [HEADER_FOUND_IN_TERMS, 4,
            // HEADER_FOUND_IN_DESCRIPTIONS, 9].
            if (resultTerms.isNotEmpty()) {
                result.add(GlossaryAdapter.HEADER_FOUND_IN_TERMS)
            }
            result.addAll(resultTerms)

            if (resultDescription.isNotEmpty()) {
                result.add(GlossaryAdapter.HEADER_FOUND_IN_DESCRIPTIONS)
            }
            result.addAll(resultDescription)
        }

        return result
    }

    /**
     * Every query word must be a substring of the same text. A term match wins over a description
     * match, so an entry appears in at most one section. Query words arrive stripped of combining
     * marks like the stored copies, and are lowercased here.
     */
    private fun containsWords(textWords: Array<String>, i: Int): Int {
        var foundAllWords: Boolean

        // A query of only spaces, such as " ", splits to no words at all, so every entry gets
        // WORD_NOWHERE and the result list is empty.
        if (textWords.isNotEmpty()) {
            //search in terms
            val word = wordsForSearch[i]
            foundAllWords = true
            // The loop stops at the first query word missing from the term, and the description is
            // then tested with all the words again.
            for (textWord in textWords) {
                val searchWord: String = textWord.lowercase(Locale.getDefault())
                if (word.contains(searchWord)) {
                    continue
                }

                foundAllWords = false
                break
            }

            if (foundAllWords) {
                return WORD_IN_TERM
            }

            //search in descriptions
            val description = descriptionsForSearch[i]

            foundAllWords = true
            for (textWord in textWords) {
                val searchWord: String = textWord.lowercase(Locale.getDefault())

                if (description.contains(searchWord)) {
                    continue
                }
                foundAllWords = false
                break
            }

            if (foundAllWords) {
                return WORD_ONLY_IN_DESCRIPTION
            }
        } else {
            return WORD_NOWHERE
        }

        return WORD_NOWHERE
    }

    override fun onItemClick(item: Int) {
        // The clicked item is used directly as a position in the parallel lists.
        val word = words[item]
        val description = descriptions[item]
        val wordIntent = Intent(activity, WordActivity::class.java)
        // WordActivity receives the entry under the extras keys "word" and "description".
        wordIntent.putExtra("word", word)
        wordIntent.putExtra("description", description)
        activity?.startActivity(wordIntent)
    }

    companion object {
        private val TAG = "GlossaryFragment"

        /**
         * Results returned by containsWords. Only WORD_IN_TERM and WORD_ONLY_IN_DESCRIPTION place
         * an entry in the search results, in separate sections.
         */
        private const val WORD_NOWHERE = 0
        private const val WORD_IN_TERM = 1
        private const val WORD_ONLY_IN_DESCRIPTION = 2
    }
}
