/*
 * A ViewPager whose swiping stays off until setPagingEnabled(true); while it is off, both touch
 * handlers return false, so the pager neither consumes nor intercepts gestures. measureCurrentView
 * stores a view and an image file and requests a layout pass. onMeasure then decodes that file and
 * sets the height from the available width and the bitmap's aspect ratio. It falls back to normal
 * measuring if no view was set or decoding fails.
 */
package com.jalsatix.doki.ui.pagers

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import java.io.File

class CustomViewPager : ViewPager {
    private var swipeEnabled = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.swipeEnabled = enabled
    }

    private var mCurrentView: View? = null
    private var mImageFile: File? = null

    // Sizes the pager to the available width and the image's aspect ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mCurrentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val bitmap = BitmapFactory.decodeFile(mImageFile!!.path)
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val bw = bitmap.width
        val bh = bitmap.height

        val sw = View.MeasureSpec.getSize(widthMeasureSpec)
        // Integer arithmetic keeps the aspect ratio: an 800x600 bitmap on a 1080 px width gives
        // 600*1080/800 = 810 px.
        val height = bh * sw / bw
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(sw, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
    }

    fun measureCurrentView(currentView: View, currentImageFile: File) {
        mCurrentView = currentView
        mImageFile = currentImageFile
        this.requestLayout()
    }

    fun measureFragment(view: View?): Int {
        if (view == null) {
            return 0
        }
        // A spec of 0 is UNSPECIFIED with size 0, so the view reports the height it wants without
        // constraint.
        view.measure(0, 0)
        return view.measuredHeight
    }
}
