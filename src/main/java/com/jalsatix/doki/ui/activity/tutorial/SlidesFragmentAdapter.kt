/*
 * Supplies a ViewPager with fragments held in a mutable list. Positions map directly to list
 * indices, and the count is the list size. Both update methods call notifyDataSetChanged so the
 * pager asks for the count again after the list changes.
 */
package com.jalsatix.doki.ui.activity.tutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SlidesFragmentAdapter(var pagesList : MutableList<Fragment>,
                            frManager : FragmentManager)
    : FragmentPagerAdapter(frManager) {

    override fun getItem(position: Int): Fragment {
        return pagesList.get(position)
    }

    override fun getCount(): Int {
        return pagesList.size
    }

    /**
     * Replaces the whole list reference rather than copying into it, so later changes to the
     * passed list show up here.
     */
    fun updateImages(pagesList: ArrayList<Fragment>){
        this.pagesList = pagesList
        notifyDataSetChanged()
    }

    fun add(fragment: Fragment){
        pagesList.add(fragment)
        notifyDataSetChanged()
    }


}
