/*
 * Backs a tabbed ViewPager with two parallel lists filled by addFragment, so the fragment and
 * title at one index belong together. Nothing here calls notifyDataSetChanged. Tabs therefore have
 * to be added before the pager uses the adapter, because ViewPager throws when the count changes
 * unannounced.
 */
package com.jalsatix.doki.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Tabs in the order they are added. getItem returns the added instance itself, so callers can
 * cast it back. Only the current tab is resumed, so each tab's onResume runs when it is selected.
 */
class ExpenseReportTabPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
