/*
 * Supplies the pages of a ViewPager of image files. instantiateItem builds a full-size ImageView
 * per page, loads the file into it with Glide and returns the view itself as the page key. That is
 * why isViewFromObject compares the view with the key and destroyItem removes the same view.
 * setPrimaryItem runs on each pager layout for the current page and lets a CustomViewPager measure
 * itself to the shown image.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.jalsatix.doki.ui.pagers.CustomViewPager

import java.io.File

/**
 * One page per image file, in list order. A tap on a page reports its position to the click
 * listener.
 */
class ImagePagerAdapter(private val imageFiles: List<File>, private val context: Context) : PagerAdapter() {

    interface ClickListener {
        fun onClick(position: Int)
    }

    private var clickListener: ClickListener? = null
    /**
     * -1 matches no page, so the first primary call always measures.
     */
    private var primaryPosition = -1

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun getCount(): Int {
        return imageFiles.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // fitCenter scales the whole image into the view and keeps its ratio.
        Glide.with(context).load(imageFiles[position]).fitCenter().into(imageView)
        // The lambda captures this page's position, so a tap reports an index into imageFiles.
        imageView.setOnClickListener { clickListener?.onClick(position) }
        container.addView(imageView)
        return imageView
    }

    /**
     * A CustomViewPager is told about a newly shown page once, so it can size itself to that
     * image; telling it on every call would request layouts without end.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        if (position != primaryPosition && container is CustomViewPager) {
            primaryPosition = position
            // The cast holds because instantiateItem returns the ImageView as the page object.
            container.measureCurrentView(`object` as View, imageFiles[position])
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
