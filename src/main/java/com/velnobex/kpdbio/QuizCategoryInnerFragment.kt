/*
 * Shows one level of the quiz category tree as a list, reading its rows live from the
 * application's shared current list at index page. Tapping a category trims deeper levels, appends
 * the tapped element and has the parent QuizCategoryFragment add the tab and switch to it. Tapping
 * a quiz checks its stored version, then either opens QuizActivity or first asks whether to
 * download. Rows with additional text get a delete button that removes the local quiz file and
 * resets its saved state, and a page that becomes visible registers itself on the application
 * through update().
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.common.Settings
import com.velnobex.kpdbio.components.ProgressButton
import java.util.Locale
import org.w3c.dom.Element

class QuizCategoryInnerFragment : Fragment() {

    /**
     * This holds row data for a category or quiz entry, and downloaded() reports the isBold flag.
     */
    class ListItemData (
        var name: String,
        internal var isBold: Boolean,
        internal var isGray: Boolean,
        internal var additionalText: String?,
        internal var isCategory: Boolean,
        var id: String?,
        var url: String?,
        internal var element: Element
    ){

        internal fun downloaded():Boolean {
            return isBold;
        }
    }

    /**
     * This stays null until onCreateView runs, and update() uses that to skip work before the view
     * exists.
     */
    internal var adapter: CategoryAdapter? = null
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {

        super.setUserVisibleHint(isVisibleToUser)

        // Only a page that becomes visible refreshes and registers itself; hiding a page does
        // nothing.
        if (isVisibleToUser) {
            update()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.quiz_fragment_category, container, false)

        if (savedInstanceState != null) {
            // This restores the level index that onSaveInstanceState saved under the same key.
            page = savedInstanceState.getInt("page")
        }

        val app = activity?.application as BookApplication
        adapter = CategoryAdapter()

        val list = rootView.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        list.setOnItemClickListener { parent, view, position, id ->

            val elem = app.current[page].elements!![position]

            val item = elem.data!!
            if (!item.isCategory) {
                openQuiz(position)
            } else {

                // Every level deeper than this one is dropped, so tapping a category on an earlier
                // tab discards the old branch. For example, on page 0 with 3 levels the list
                // shrinks to 1 entry, then grows to 2 with the tapped element.
                while (app.current.size > page + 1) app.current.removeAt(page + 1)

                app.current.add(app.current[page].elements!![position])

                // The list now holds page + 2 entries, so setTabs only refreshes the tab count
                // before the pager moves to the new level.
                fragment.sectionsPagerAdapter.setTabs(page + 2)
                fragment.viewPager.currentItem = page + 1
            }
        }

        // The pager shows a page before creating its view, so the visible page registers itself here.
        if (userVisibleHint) update()
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", page)
    }

    internal fun update() {
        if (adapter == null) return

        val app = activity?.application as BookApplication
        // Storing page as currentItem lets QuizCategoryFragment put the pager back on this level
        // when its view is recreated.
        app.currentFragment = this
        app.currentItem = page
        // This redraws the rows from the shared list, which may have changed while the page was
        // hidden.
        adapter!!.notifyDataSetChanged()
    }

    internal var page = 0
    internal lateinit var fragment : QuizCategoryFragment

    companion object {

        /**
         * Parent and page are set as plain fields after construction, and only page is also
         * written to the saved state.
         */
        internal fun getFragment(f: QuizCategoryFragment, page: Int): QuizCategoryInnerFragment {
            val t = QuizCategoryInnerFragment()

            t.fragment = f
            t.page = page
            return t
        }
    }

    /**
     * Every method reads the shared list on each call instead of caching it, so counts and rows
     * follow app.current[page].
     */
    inner class CategoryAdapter : BaseAdapter() {

        override fun getCount(): Int {
            val app = activity?.application as BookApplication
            return app.current[page].elements!!.size
        }

        override fun getItem(i: Int): Any {
            val app = activity?.application as BookApplication
            return app.current[page].elements!![i]
        }

        /**
         * The row position is used as the id.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View? {

            val app = activity?.application as BookApplication
            // Every child of this level must be a CategoryElement with data, or the !! throws.
            val item =
                app.current[page].elements!![i]
            // A recycled row is reused when one is given; otherwise a new row is inflated without
            // attaching it to a parent.
            val rowView :View = view ?: LayoutInflater.from(context).inflate(R.layout.item_quiz, null)

            val tvTitle = rowView.findViewById<View>(R.id.tvTitle) as TextView
            val tvSubTitle = rowView.findViewById<View>(R.id.tvSubTitle) as TextView
            val bDelete = rowView.findViewById<View>(R.id.bDelete) as ProgressButton

                tvTitle.text = item.data!!.name
                if (item.data!!.isBold) {
                    tvTitle.setTypeface(null, Typeface.BOLD)
                } else {
                    tvTitle.setTypeface(null, Typeface.NORMAL)
                }
                // In this adapter, additional text is what marks a row as deletable, so rows
                // without it get neither a subtitle nor a delete button.
                if (item.data!!.additionalText == null) {
                    tvSubTitle.visibility = View.GONE
                    bDelete.visibility = View.GONE
                } else {
                    tvSubTitle.visibility = View.VISIBLE
                    bDelete.visibility = View.VISIBLE

                    // The listener is set again on every bind, so a recycled row captures the item
                    // for its current position.
                    bDelete.setOnClickListener {
                        bDelete.setPinned(false)
                        AlertDialog.Builder(activity).setTitle(R.string.delete_title)
                            .setMessage(String.format(Locale.getDefault(), "%s \"%s\" ?", getString(R.string.delete), item.data!!.name))
                            .setPositiveButton(R.string.delete) { _, _ ->
                                val url = Utils.cleanUrl(item.data!!.url)
                                val file = QuizDocumentManager.GetLocalFile(context, url)
                                // If no local file is found, nothing changes and the row keeps its
                                // subtitle and delete button.
                                if (file != null && file.exists()) {
                                    QuizActivity.clearQuizData(activity!!, item.data!!.id!!)

                                    // Clearing these fields makes the redraw hide the subtitle and
                                    // delete button and show the title in normal weight.
                                    item.data!!.additionalText = null
                                    item.data!!.isBold = false

                                    // A version of -1 is the same marker openQuiz treats as not
                                    // downloaded, so the next open asks to download again.
                                    Settings.getPreferencesForBook(activity, BookType.QUIZ).edit()
                                        .putInt(item.data!!.id + "_version", -1).apply()

                                    file.delete()
                                    notifyDataSetChanged()
                                }
                            }.show()
                    }

                    // The additional text is rendered as HTML markup.
                    tvSubTitle.text = Html.fromHtml(item.data!!.additionalText)
                }
            return rowView
        }
    }

    fun showMsgDownloadTest (id: String, name: String, url: String)
    {
    // The dialog is built on the UI thread; with no attached activity, nothing is shown.
    this.activity?.runOnUiThread {
        try {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Тест \"$name\"  не скачан. Скачать тест?")
                .setCancelable(true)
                .setPositiveButton("Да"
                ) { _, _ ->
                    OpenTest(id, name, url)
                }
                .setNegativeButton("Нет"
                ) { dialog, _ -> dialog.cancel() }

            val alert = builder.create()

            alert.show()
        } catch (ex: Exception) {
            // Failures while building or showing the dialog are only logged under the Quiz tag.
            Log.v("Quiz", Log.getStackTraceString(ex))
        }
    }
}

    fun openQuiz(position: Int) {
        val app = activity?.application as BookApplication

        // The tapped position is stored on the application before the quiz is opened.
        app.selectedItem = position

        val item : BookApplication.CategoryElement = app.current[page].elements!![position]
        val id = item.data!!.id
        val url = Utils.cleanUrl(item.data!!.url)
        val preferences = Settings.getPreferencesForBook(activity, BookType.QUIZ)

        // The key is the quiz id followed by "_version", and a missing key reads as -1, so a quiz
        // with no stored version counts as not downloaded.
        val prevVersion = preferences.getInt(id  + "_version", -1)

        if(prevVersion == -1) {
            showMsgDownloadTest(item.data!!.id!!, item.data!!.name, url)
        }
        else {
            OpenTest(item.data!!.id!!, item.data!!.name, url)
        }
    }

    fun OpenTest(id: String, name: String, url:String) {

        val intent: Intent = Intent(activity, QuizActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("name", name)
        intent.putExtra("url", url)
        // The activity starts this, so the result for request code 0 goes to the activity's
        // onActivityResult rather than to this fragment.
        this.activity?.startActivityForResult(intent, 0)
    }
}
