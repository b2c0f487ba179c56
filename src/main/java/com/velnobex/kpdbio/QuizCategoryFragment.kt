/*
 * Shows quiz category levels as swipeable tabs, one tab for each entry in the application's shared
 * current list. On view creation it sets up a child-fragment pager adapter and moves the pager
 * back to the application's saved currentItem. Inner pages get this fragment through getFragment.
 * They use it to reach the adapter and the pager after they add a level.
 */
package com.velnobex.kpdbio

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

class QuizCategoryFragment : Fragment() {

    lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    lateinit var viewPager: ViewPager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.quiz_category, container, false)

        // This must be set before the adapter's getItem runs, because getItem passes it to every
        // new page.
        this.fragment = this

        //fix layout for quiz
        val main = activity?.findViewById<View>(R.id.content_frame) as FrameLayout
        val lp = main.layoutParams as RelativeLayout.LayoutParams
        // A subject of 0 removes the ALIGN_PARENT_TOP rule. The cast throws if the content frame
        // is not inside a RelativeLayout.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)

        sectionsPagerAdapter = SectionsPagerAdapter(this.childFragmentManager)

        viewPager = rootView.findViewById<View>(R.id.pager) as ViewPager
        viewPager.adapter = sectionsPagerAdapter

        // An inner page's update() writes currentItem whenever that page becomes visible, so a
        // recreated view reopens at the last viewed level.
        viewPager.currentItem = BookApplication.instance.currentItem

        return rootView
    }

    internal lateinit var fragment : QuizCategoryFragment

    @Suppress("DEPRECATION")
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private var currentFragment: QuizCategoryInnerFragment? = null
        private var current = -1

        override fun getItemPosition(obj: Any): Int {
            // Each page reports its own index, so existing fragments stay in place when
            // notifyDataSetChanged runs after a level is added.
            return (obj as QuizCategoryInnerFragment).page
        }

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            val t = QuizCategoryInnerFragment.getFragment(fragment, position)

        if(current == -1 || position > current) {
            currentFragment = t
        }

            return t
        }

        override fun getCount(): Int {
            // There is one tab for each navigation level held in the shared list.
            return BookApplication.instance.current.size
        }

        fun setTabs(tabs : Int) {
            // This drops at most one trailing level. When the inner click handler calls it, the
            // list already has page + 2 entries: on page 1 the list holds 3 entries and the call
            // is setTabs(3), so nothing is removed and only the refresh happens.
            if(BookApplication.instance.current.size > tabs) {
                BookApplication.instance.current.removeAt(BookApplication.instance.current.size - 1)
            }
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): String {
            // This throws if the level's data is null.
            return BookApplication.instance.current[position].data!!.name
        }

    }
}
