/*
 * RecyclerView calls getItemOffsets for each child during layout and adds the returned rect around
 * the card.
 */
package com.jalsatix.doki.ui.adapters

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for a grid, in pixels: baseSpace between neighbouring cards and below each row,
 * leftSpace and rightSpace at the outer columns, topSpace above the first row. The column count
 * comes from the GridLayoutManager; any other layout manager counts as one column.
 */
class GridItemDecoration(
    private val baseSpace: Int,
    private val leftSpace: Int,
    private val rightSpace: Int,
    private val topSpace: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // Example with spanCount 3 and baseSpace 16: position 4 is column 1, so it gets 8 on each
        // side, no top space and 16 below. With one column a card gets leftSpace and rightSpace.
        val column = position % spanCount

        // Inner sides get half the base space each, so two neighbouring cards are baseSpace apart.
        outRect.left = if (column == 0) leftSpace else baseSpace / 2
        outRect.right = if (column == spanCount - 1) rightSpace else baseSpace / 2
        // Only the first spanCount positions form the top row.
        outRect.top = if (position < spanCount) topSpace else 0
        outRect.bottom = baseSpace
    }
}
