/*
 * Shows a fixed list of receipt items in a RecyclerView. onCreateViewHolder inflates the row
 * layout and looks up its three text views once per holder. onBindViewHolder fills them from the
 * item at that position.
 */
package com.jalsatix.doki.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.RecieptDocumentItem

/**
 * Read-only list of a receipt's items. Amounts are shown as stored, since they are unparsed
 * strings.
 */
class ReceiptItemRecyclerViewAdapter(private val items: List<RecieptDocumentItem>) :
    RecyclerView.Adapter<ReceiptItemRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var receipt_item_name_textview: TextView = itemView.findViewById(R.id.receipt_item_name_textview)
        var receipt_item_quantity_textview: TextView = itemView.findViewById(R.id.receipt_item_quantity_textview)
        var receipt_item_sum_textview: TextView = itemView.findViewById(R.id.receipt_item_sum_textview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.receipt_item_recyclerview_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.receipt_item_name_textview.text = item.name
        // Example: quantity 2 and priceRub 49.90 show as "2 x 49.90 ₽". A null field prints as the
        // word null in a string template.
        holder.receipt_item_quantity_textview.text = "${item.quantity} x ${item.priceRub} ₽"
        holder.receipt_item_sum_textview.text = "${item.sumRub} ₽"
    }

    /**
     * Items are read straight from the list passed in, and nothing here notifies the view when
     * that list changes.
     */
    override fun getItemCount() = items.size
}
