/*
 * Resizes the first child of the activity's fragment_container to the height of the visible
 * window, so the content shrinks when the soft keyboard covers the screen. assistActivity builds
 * an instance that lives on through the global-layout listener it registers. On each layout pass
 * the listener measures the visible display frame and, only if its height has changed, sets the
 * child's height and requests a layout. The container must already hold a child whose layout
 * params are FrameLayout.LayoutParams.
 */
package com.jalsatix.doki.helpers

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.jalsatix.doki.R

class AndroidBug5497Workaround private constructor(activity: Activity) {

    private val mChildOfContent: View
    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private var usableHeightPrevious: Int = 0
    private val frameLayoutParams: FrameLayout.LayoutParams

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }
    init {
        val content = activity.findViewById<FrameLayout>(R.id.fragment_container)
        mChildOfContent = content.getChildAt(0)
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener {
            possiblyResizeChildOfContent()
        }
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val rootView = mChildOfContent.rootView
            val heightRootView = rootView.height
            val heightDifference = heightRootView - usableHeightNow
            // A gap of more than a quarter of the root height counts as the keyboard. With a root
            // of 2000 and a usable height of 1200, the gap of 800 is over 500, so the height
            // becomes 1200. A usable height of 1900 leaves a gap of 100, so the height goes back
            // to 2000.
            if (heightDifference > heightRootView / 4) {
                // keyboard probably just became visible
                frameLayoutParams.height = heightRootView - heightDifference
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = heightRootView
            }
            mChildOfContent.requestLayout()
            // Records the height so the layout pass triggered by requestLayout sees no change and
            // does not resize again.
            usableHeightPrevious = usableHeightNow
        }
    }
    private fun computeUsableHeight(): Int {
        val r = Rect()
        // The visible display frame leaves out the area hidden by the keyboard, and bottom minus
        // top gives its height.
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        return (r.bottom - r.top)
    }
}
