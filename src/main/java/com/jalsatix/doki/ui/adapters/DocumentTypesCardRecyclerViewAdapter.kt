/*
 * Binds DocumentType cards whose look depends on whether the type has any documents. With a
 * positive documentsCount the card shows the loaded preview image, a white title and the count
 * dot. With zero it shows the type's default icon and a black_clear title, hides the dot, and taps
 * do nothing. The holder keeps no view references, so views are looked up by id on every bind.
 * updateData replaces the list and rebinds all rows.
 */
package com.jalsatix.doki.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType

class DocumentTypesCardRecyclerViewAdapter (var documentTypes: List<DocumentType>):
    RecyclerView.Adapter<DocumentTypesCardRecyclerViewAdapter.DocumentTypeViewHolder>() {

    /**
     * Optional and read only when a tap happens, so setting it after binding still takes effect.
     * While it is null, taps do nothing.
     */
    var clickListener: DocumentType.OnItemClickListener? = null

    class DocumentTypeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    fun updateData(documentTypes: List<DocumentType>) {
        this.documentTypes = documentTypes
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentTypeViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.document_types_card_rv_item, parent, false)
        return DocumentTypeViewHolder(v)
    }

    override fun onBindViewHolder(holder: DocumentTypeViewHolder, position: Int) {
        if (position < documentTypes.size) {
            val item: DocumentType = documentTypes[position]

            holder.itemView.findViewById<TextView>(R.id.document_type_name_textview).text = item.name
            holder.itemView.findViewById<TextView>(R.id.document_type_name_textview).setTextColor(ContextCompat.getColor(holder.itemView.context, if (item.documentsCount>0) R.color.white else R.color.black_clear))
            // Icon and preview share the card and exactly one is visible. INVISIBLE keeps their
            // space, while the dot below uses GONE and collapses.
            holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_icon_image).visibility = if (item.documentsCount>0) View.INVISIBLE else View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_preview_image).visibility = if (item.documentsCount>0) View.VISIBLE else View.INVISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.countDot).visibility = if (item.documentsCount>0) View.VISIBLE else View.GONE
            holder.itemView.findViewById<TextView>(R.id.document_type_count_textview).text = item.documentsCount.toString()
            if(item.documentsCount>0){
                // Each branch clears the image view it hides, so a recycled holder does not keep a
                // preview or icon from its previous item.
                Glide.with(holder.itemView.context).load(item.image).into(holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_preview_image))
                holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_icon_image).setImageDrawable(null)
            }
            else{
                holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_icon_image).setImageResource(item.defaultImage)
                holder.itemView.findViewById<AppCompatImageView>(R.id.document_type_preview_image).setImageDrawable(null)
            }
            // The listener is set for every item but checks the count captured at bind time. For
            // example, a type with 0 documents gets a listener that never calls clickListener.
            holder.itemView.setOnClickListener {
                if (item.documentsCount>0) {
                    clickListener?.onItemClick(item)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return documentTypes.size
    }

}
