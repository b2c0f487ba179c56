/*
 * Shows paged search results for a request passed in the launching intent and hands the chosen
 * item back to the caller. onCreate reads the book type and request, wires the RecyclerView to a
 * LazyScrollPageUploader and an adapter, then loads page 1. As the user scrolls, the uploader
 * reports an offset, and onLoadData turns it into a page number for doSearch. Each page arrives on
 * the main thread, updates the end-of-list state, shifts unit numbers for some book types and is
 * appended to the adapter. Tapping an item stores it in Settings and finishes with RESULT_OK.
 */
package com.velnobex.kpdbio.ui.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.adapters.SearchResultAdapter
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.IntentHelper
import com.velnobex.kpdbio.common.SearchRequestData
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.LazyScrollPageUploader
import com.velnobex.kpdbio.components.NetworkActivity
import com.velnobex.kpdbio.components.OnItemClickListener
import com.velnobex.kpdbio.databinding.ActivitySearchResultBinding
import com.velnobex.kpdbio.models.SearchItem
import com.velnobex.kpdbio.network.ServiceGenerator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException

class SearchResultActivity : NetworkActivity(),
    LazyScrollPageUploader.OnLazyScrollUploaderListener, OnItemClickListener<SearchItem> {
    companion object {
        /**
         * Page size sent to the search call; a reply shorter than this is read as the last page.
         */
        private val ITEMS_ON_PAGE = 10
    }

    private lateinit var binding: ActivitySearchResultBinding
    private lateinit var lazyScrollPageUploader: LazyScrollPageUploader
    private lateinit var searchResultAdapter: SearchResultAdapter
    private lateinit var searchDataRequest: SearchRequestData
    private lateinit var bookType : BookType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        lazyScrollPageUploader = LazyScrollPageUploader(this)
        binding.recyclerView.addOnScrollListener(lazyScrollPageUploader)
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The cast throws if the intent carries no book type, and the adapter needs that type
        // before the list is bound.
        bookType = intent.getSerializableExtra(IntentHelper.EXTRA_BOOK_TYPE) as BookType
        searchResultAdapter = SearchResultAdapter(this, bookType)
        binding.recyclerView.adapter = searchResultAdapter

        // The !! fails when the request extra is missing, so the launching intent must carry both
        // extras before any search can start.
        searchDataRequest = intent.getParcelableExtra<SearchRequestData>(IntentHelper.EXTRA_SEARCH_DATA_REQUEST)!!

        doSearch(1)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The item goes through Settings rather than a result intent, so the caller must read it from
     * there after RESULT_OK.
     */
    override fun onItemClick(item: SearchItem) {
        Settings.setItemToOpen(item)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onLoadData(offset: Int) {
        // Turns an item offset into a 1-based page: with 10 per page, offset 20 gives page 3, and
        // offset 25 also gives page 3.
        doSearch(offset / ITEMS_ON_PAGE + 1)
    }

    private fun doSearch(page: Int) {
        // The network call runs on the io scheduler and its result is delivered on the main
        // thread, where the adapter and uploader may be touched.
        getCompositeDisposable().add(ServiceGenerator.getServerSearchApi()
            .search(
                searchDataRequest.book,
                searchDataRequest.units,
                searchDataRequest.chapters,
                searchDataRequest.concepts,
                searchDataRequest.query,
                searchDataRequest.sort,
                ITEMS_ON_PAGE,
                page,
                searchDataRequest.maxMatches,
                searchDataRequest.fullMatch
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // Loading ends once the page has come or failed, so scrolling meanwhile asks for
            // no page twice.
            .doFinally { lazyScrollPageUploader.setLoading(false) }
            .subscribeWith(object : DisposableSingleObserver<List<SearchItem>>() {
                override fun onSuccess(resp: List<SearchItem>) {
                    // For example, 7 items on a 10-item page means no more pages, so the loading
                    // footer is hidden and the uploader stops asking for more.
                    val noMoreElements = resp.size < ITEMS_ON_PAGE
                    searchResultAdapter.isShowLoadingFooter = !noMoreElements
                    lazyScrollPageUploader.setNoMoreElements(noMoreElements)

                    // Shift unit numbers back by 10 (by 20 for INQUIRY) for books other than CAMPBELL
                    if (bookType != BookType.CAMPBELL) {
                        for (item in resp) {
                            // For example, unit 15 becomes 5, or -5 for INQUIRY. The items are
                            // changed in place before they reach the adapter.
                            item.unit -= 10
                            if (bookType == BookType.INQUIRY)
                                item.unit -= 10
                        }
                    }

                    searchResultAdapter.addData(resp)
                }

                // Either failure only shows a toast. The list keeps what it already had, and
                // doFinally still clears the loading flag.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    if (e is UnknownHostException)
                        Toast.makeText(
                            applicationContext, R.string.no_internet_connection,
                            Toast.LENGTH_SHORT
                        ).show()
                    else
                        Toast.makeText(
                            applicationContext, R.string.unknown_server_error,
                            Toast.LENGTH_SHORT
                        ).show()
                }
            })
        )
    }
}
