/*
 * Holds the views of one expense-report card and turns touches on it into two callbacks. bind
 * stores the document and the swipe listener in fields, sets a tap listener, and routes every
 * touch through a GestureDetector. The detector's onFling reads those fields, so a fling reports
 * whatever was bound last. The text and image views are only looked up here; this class does not
 * fill them.
 */
package com.jalsatix.doki.ui.adapters

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument

import kotlin.math.abs

/**
 * Card of a document in the expense report. A tap opens the document; a horizontal fling across
 * the card reports it as swiped away.
 */
class ExpenseReportDocumentCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Replaced on each bind and null only before the first one.
     */
    var document: LoadedDocument? = null

    var document_preview_image: ImageView = itemView.findViewById(R.id.document_preview_image)
    var document_name_textview: TextView = itemView.findViewById(R.id.document_name_textview)
    var document_seller_textview: TextView = itemView.findViewById(R.id.document_seller_textview)
    var document_address_textview: TextView = itemView.findViewById(R.id.document_address_textview)
    var document_price_textview: TextView = itemView.findViewById(R.id.document_price_textview)

    private var swipeListener: LoadedDocument.OnItemSwipedListener? = null

    /**
     * Created once per holder and reused across binds.
     */
    private val swipeDetector = GestureDetector(itemView.context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Only flings more horizontal than vertical count, in either direction. Example:
                // velocityX -2400 with velocityY 300 is a swipe; velocityX 200 with velocityY 900
                // returns false, and the touch goes on to normal handling.
                if (abs(velocityX) <= abs(velocityY)) return false
                swipeListener?.onItemSwiped(document)
                return true
            }
        })

    /**
     * Listeners are replaced on every bind, so a recycled card reports its current document.
     */
    fun bind(
        document: LoadedDocument,
        clickListener: LoadedDocument.OnDocumentClickListener,
        swipeListener: LoadedDocument.OnItemSwipedListener
    ) {
        this.document = document
        this.swipeListener = swipeListener
        // This lambda captures the document passed to this bind, while the fling handler reads the
        // field.
        itemView.setOnClickListener {
            clickListener.onItemClick(document)
        }
        // A fling consumes the touch, so it does not also count as a tap.
        itemView.setOnTouchListener { _, event -> swipeDetector.onTouchEvent(event) }
    }
}
