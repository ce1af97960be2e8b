/*
 * Shows one document pack as a card in a RecyclerView list. bindUI fills the texts and icons from
 * the pack and from the shared LocalStorageData, and bindListeners routes taps on the card and its
 * buttons to two optional listeners. The two bind calls are independent, and both take the pack as
 * an argument. Because holders are recycled, bindUI writes every visibility and icon it touches in
 * both of its states.
 */
package com.jalsatix.doki.ui.adapters

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentModifyClickListener
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.sync.LocalStorageData

class DocumentPackCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var document_pack_name_textview: TextView = itemView.findViewById(R.id.document_pack_name_textview)
    var pack_documents_count_textview: TextView = itemView.findViewById(R.id.pack_documents_count_textview)
    var pack_active_textview: TextView = itemView.findViewById(R.id.pack_active_textview)

    var set_active_image_view: ImageView = itemView.findViewById(R.id.set_active_image_view)
    var delete_image_view: ImageView = itemView.findViewById(R.id.delete_image_view)
    var card_view: MaterialCardView = itemView.findViewById(R.id.card_view)
    var edit_query_image_view: ImageView = itemView.findViewById(R.id.edit_query_image_view)
    var document_pack_share_button: AppCompatImageView = itemView.findViewById(R.id.document_pack_share_button)

    /**
     * Each lambda captures documentPack, so a tap reports the pack from the latest call. When a
     * listener is null, the matching tap does nothing.
     */
    fun bindListeners(documentPack: DocumentPack, clickListener: OnDocumentPackClickListener?, modifyClickListener: OnDocumentModifyClickListener?) {
        card_view.setOnClickListener {
            clickListener?.onItemClick(documentPack)
        }
        edit_query_image_view.setOnClickListener {
            modifyClickListener?.onEditButtonClick(documentPack)
        }
        set_active_image_view.setOnClickListener {
            modifyClickListener?.onSetActiveButtonClick(documentPack)
        }
        delete_image_view.setOnClickListener {
            modifyClickListener?.onDeleteButtonClick(documentPack)
        }
        document_pack_share_button.setOnClickListener {
            modifyClickListener?.onShareButtonClick(documentPack)
        }
    }

    /**
     * Suppresses the lint warning about setting text that is built from a string template.
     */
    @SuppressLint("SetTextI18n")
    fun bindUI(pack: DocumentPack, localStorageData: LocalStorageData) {

        // Scans every not-deleted document for pack.id. For example, if there are three such
        // documents and two of them list this id, the card shows "документов: 2".
        val documents_in_pack = localStorageData.notDeletedDocuments.filter{it.documentPackIds.contains(pack.id)}

        document_pack_name_textview.text = pack.name
        pack_documents_count_textview.text = "документов: ${documents_in_pack.size}"

        // the personal pack can be neither deleted nor edited
        if (pack.id == localStorageData.personalDocumentPack.id) {
            // Both branches set visibility explicitly. Without the else branch, a card recycled
            // from the personal pack would keep its buttons hidden for other packs.
            delete_image_view.visibility = View.GONE
            edit_query_image_view.visibility = View.GONE
        } else {
            delete_image_view.visibility = View.VISIBLE
            edit_query_image_view.visibility = View.VISIBLE
        }

        set_active_image_view.setImageResource(
                if (pack.isActive) {
                    R.drawable.ic_doki_favorite_active
                } else {
                    R.drawable.ic_doki_favorite_inactive
                }
        )
        // The active label appears only for an active pack, matching the filled favorite icon set
        // above.
        pack_active_textview.visibility = if (pack.isActive) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

}
