/*
 * Serves a fixed list of fragments and tab titles by position; with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab is resumed.
 */
package com.jalsatix.doki.ui.activity.documents.all

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabsFragmentAdapter(frManager: FragmentManager?, private var tabsList: List<Fragment>, private var titlesArray: List<String>): FragmentPagerAdapter(frManager!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * titlesArray must be at least as long as tabsList, or this throws IndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return titlesArray[position]
    }

    override fun getItem(position: Int): Fragment = tabsList[position]

    override fun getCount(): Int = tabsList.size

    fun setTabsList(tabsList: List<Fragment>) {
        this.tabsList = tabsList
    }

    fun setTitlesArray(titlesArray: List<String>) {
        this.titlesArray = titlesArray
    }
}
