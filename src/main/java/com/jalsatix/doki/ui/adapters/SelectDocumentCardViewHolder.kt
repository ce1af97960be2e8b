/*
 * Holds the views of one selectable document card and wires up its clicks. bind stores the
 * document, makes the card checkable and sets its checked state from the caller. A tap goes to the
 * listener before the checkmark flips, and a long press goes to the listener and is reported as
 * handled.
 */
package com.jalsatix.doki.ui.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument

class SelectDocumentCardViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    var document_type_textview: TextView = itemView.findViewById(R.id.document_type_textview)
    var document_description_textview: TextView = itemView.findViewById(R.id.document_description_textview)
    var document_preview_image: ImageView = itemView.findViewById(R.id.document_preview_image)


    /**
     * Holds the last document passed to bind, and stays null until the first bind.
     */
    var document: LoadedDocument? = null


    fun bind(document: LoadedDocument,
             isChecked: Boolean,
             clickListener: OnDocumentClickListener?) {

        this.document = document

        val card = itemView as MaterialCardView
        if (card.isCheckable == false) {
            card.isCheckable = true
        }

        card.isChecked = isChecked

        card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickListener?.onItemClick(document)
                // The listener is told first and the card then flips its own checkmark; the
                // adapter toggles its selection on the same tap, so both agree until the next
                // rebind.
                card.isChecked = !card.isChecked
            }

        })

        card.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                clickListener?.onItemLongClick(document)
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true
            }

        })
    }
}
