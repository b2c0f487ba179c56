/*
 * Shows a quiz's questions one per page in a ViewPager and returns the reached page to the caller,
 * with a flag telling whether the user asked to check the quiz. Pages map to
 * BookApplication.instance.questionsList entries offset by two; each page's fragment builds its
 * Question on a worker thread the first time, caches it in BookApplication.instance.questions, and
 * adds its views on the UI thread. The menu's previous and next items are captured in
 * onPrepareOptionsMenu and refreshed by updateIcons on page changes; on the last page next becomes
 * the check action, which confirms through a dialog before leaving with check_quiz true.
 */
package com.velnobex.kpdbio

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

class QuestionActivity : AppCompatActivity() {
    /**
     * Taken from the "id" extra, empty when absent, and used as the prefix of each question's id,
     * "<id>_<page>".
     */
    private lateinit var id: String;
    /**
     * Set from the "is_checked" extra; fragments pass it to AddViews, and onCheckQuiz uses it to
     * show a notice instead of offering the check again.
     */
    internal var isChecked = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if ((getApplication() as BookApplication).initIfNeeded(this))
            return;

        setContentView(R.layout.activity_question)

        val actionBar = supportActionBar;
        actionBar!!.setDisplayHomeAsUpEnabled(true);
        // The count here equals the adapter's, questionsList.size - 2; onPageSelected rewrites the
        // title when another page is selected.
        actionBar.setTitle(
            resources.getString(R.string.question) + " 1 / " +
                    (BookApplication.instance.questionsList.size - 2)
        );

        sectionsPagerAdapter = SectionsPagerAdapter(getSupportFragmentManager())
        viewPager = findViewById(R.id.pager)
        viewPager.setAdapter(sectionsPagerAdapter);

        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // The menu items exist only after onPrepareOptionsMenu, which itself calls
                // updateIcons, so earlier page changes only update the title.
                if (prevQuestion != null && nextQuestion != null) {
                    updateIcons(position);
                }

                actionBar.setTitle(
                    resources.getString(R.string.question) + " " +
                            (position + 1) + " / " + sectionsPagerAdapter.getCount()
                );
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        val intent = getIntent();
        // Only a fresh start jumps to the "question" extra; after recreation the pager keeps the
        // page it restored.
        if (savedInstanceState == null) {
            val question = intent.getIntExtra("question", 0);
            viewPager.setCurrentItem(question);
        }

        id = intent.getStringExtra("id") ?: "";
        isChecked = intent.getBooleanExtra("is_checked", false);
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Relies on the item order in R.menu.question: index 0 is previous, index 1 is next.
        prevQuestion = menu.getItem(0);
        nextQuestion = menu.getItem(1);

        val position = viewPager.currentItem;
        updateIcons(position);

        return true;
    }

    private fun updateIcons(position: Int) {
        // Enabled states change only at these positions; with 10 pages, page 0 disables previous,
        // page 1 enables it, and page 8 enables next.
        if (position == 0) {
            prevQuestion!!.setEnabled(false);
        } else if (position == 1) {
            prevQuestion!!.setEnabled(true);
        } else if (position == sectionsPagerAdapter.getCount() - 2) {
            nextQuestion!!.setEnabled(true);
        }

        // On the last page next stands for checking the test, matching onOptionsItemSelected,
        // which calls onCheckQuiz there instead of advancing.
        if (position == sectionsPagerAdapter.getCount() - 1) {
            nextQuestion!!.setIcon(R.drawable.ic_action_accept);
            nextQuestion!!.setTitle(R.string.check_test);
        } else {
            nextQuestion!!.setIcon(R.drawable.next);
            nextQuestion!!.setTitle(R.string.next_question);
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.question, menu);
        return true;
    }

    /**
     * Returns the current page with check_quiz false; checkQuiz sends the same result with true.
     */
    override fun onBackPressed() {
        val intent = Intent();
        intent.putExtra("page", viewPager.currentItem);
        intent.putExtra("check_quiz", false);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.next_question) {
            if (viewPager.currentItem != sectionsPagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.currentItem + 1);
            } else {
                onCheckQuiz();
            }

            return true;
        }

        if (id == R.id.prev_question) {
            viewPager.setCurrentItem(viewPager.currentItem - 1);
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    fun onCheckQuiz() {
        // A quiz already checked only gets a notice; otherwise the user must confirm before
        // checkQuiz runs.
        if (!isChecked)
            showMsgCheckQuiz();
        else
            showMsgAlreadyChecked();
    }

    private fun showMsgCheckQuiz() {
        val activity = this;
        runOnUiThread {
            try {
                val builder = AlertDialog.Builder(activity);
                // Only the positive button leads to checkQuiz; No or cancelling leaves the
                // activity open.
                builder.setMessage(R.string.check_test_confirmation).setCancelable(true)
                    .setPositiveButton(R.string.yes) { dialog, id -> activity.checkQuiz(); }
                    .setNegativeButton(R.string.no) { dialog, id -> dialog.cancel(); };
                val alert = builder.create();
                alert.show();
            } catch (e: Exception) {
                // Dialog failures are logged under the "Quiz" tag instead of propagating.
                Log.v("Quiz", Log.getStackTraceString(e));
            }
        }
    }

    fun showMsgAlreadyChecked() {
        val activity = this;
        runOnUiThread {
            try {
                val builder = AlertDialog.Builder(activity);
                builder.setMessage(R.string.test_already_checked).setCancelable(true)
                    .setNegativeButton(R.string.ok) { dialog, id -> dialog.cancel(); };
                val alert = builder.create();
                alert.show();
            } catch (e: Exception) {
                Log.v("Quiz", Log.getStackTraceString(e));
            }
        }
    }

    private fun checkQuiz() {
        val intent = Intent();
        intent.putExtra("page", viewPager.currentItem);
        intent.putExtra("check_quiz", true);
        setResult(RESULT_OK, intent);
        // Calls the superclass directly so this class's onBackPressed, which would set check_quiz
        // to false, does not overwrite the result.
        super.onBackPressed();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {
        private var page = 0;
        private var rootView: View? = null;

        /**
         * FragmentPagerAdapter marks the current page's fragment menu-visible, so the soft
         * keyboard is hidden whenever a page becomes current and some view has focus.
         */
        override fun setMenuVisibility(visible: Boolean) {
            super.setMenuVisibility(visible);

            if (visible) {
                if (getActivity() != null) {
                    val inputManager =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;

                    // check if no view has focus:
                    val view = requireActivity().currentFocus ?: return;

                    inputManager.hideSoftInputFromWindow(
                        view.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    );
                }
            }
        }

        companion object {

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment();
                // page is a plain field, not an argument; a fragment the system recreates gets it
                // back only from the saved state read in onCreateView.
                fragment.page = sectionNumber;

                return fragment;
            }
        }

        override fun onSaveInstanceState(state: Bundle) {
            super.onSaveInstanceState(state);
            // Saved so onCreateView can restore page after the system recreates the fragment.
            state.putInt("page", page);
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val app = requireActivity().getApplication() as BookApplication;
            // Unless app.ready equals 4 the fragment returns no view and builds no Question.
            if (app.ready != 4)
                return null;

            if (savedInstanceState != null) {
                page = savedInstanceState.getInt("page");
            }

            rootView = inflater.inflate(R.layout.fragment_question, container, false);

            // On the first visit the Question is built off the main thread from questionsList[page
            // + 2] and cached in questions, so later views of this page skip the build; its views
            // are then added on the UI thread. Failures, including a null activity after detach,
            // are only logged.
            if (BookApplication.instance.questions!![page] == null) {
                Thread {
                    try {
                        val questionActivity = getActivity() as QuestionActivity;

                        BookApplication.instance.questions!![page] = Question(
                            questionActivity.id + "_" + page,
                            BookApplication.instance.questionsList[page + 2].element!!,
                            questionActivity
                        );

                        questionActivity.runOnUiThread {
                            try {
                                val linearLayout =
                                    rootView!!.findViewById<LinearLayout>(R.id.question_data);
                                BookApplication.instance.questions!![page]!!.AddViews(
                                    questionActivity,
                                    linearLayout,
                                    questionActivity.isChecked,
                                    page
                                );
                            } catch (e: Exception) {
                                Log.v("Quiz", Log.getStackTraceString(e));
                            }
                        }
                    } catch (e: Exception) {
                        Log.v("Quiz", Log.getStackTraceString(e));
                    }
                }.start();
            } else {
                val questionActivity = getActivity() as QuestionActivity;
                // onCreateView already runs on the main thread, so runOnUiThread executes the
                // block at once and the views are in rootView before it is returned.
                questionActivity.runOnUiThread {
                    try {
                        val linearLayout = rootView!!.findViewById<LinearLayout>(R.id.question_data);
                        val question = BookApplication.instance.questions!![page]!!;
                        question.AddViews(questionActivity, linearLayout, questionActivity.isChecked, page);
                    } catch (e: Exception) {
                        Log.v("Quiz", Log.getStackTraceString(e));
                    }
                }
            }

            return rootView;
        }
    }

    /**
     * Inner so it shares the activity; each page gets a fresh PlaceholderFragment holding only its
     * position.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        override fun getCount(): Int {
            // The first two questionsList entries are not pages, matching the + 2 offset used when
            // building a Question.
            return BookApplication.instance.questionsList.size - 2;
        }

        override fun getPageTitle(position: Int): CharSequence? {

            // Titles are one-based: position 0 is labelled "1".
            return "" + (position + 1);
        }
    }

    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter;
    private lateinit var viewPager: ViewPager;
    /**
     * Null until onPrepareOptionsMenu captures the menu items; updateIcons dereferences them with
     * !!.
     */
    private var prevQuestion: MenuItem? = null;
    private var nextQuestion: MenuItem? = null;
}
