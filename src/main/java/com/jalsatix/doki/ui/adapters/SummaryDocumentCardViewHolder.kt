/*
 * Fills a summary card for one document and forwards taps to a listener. bind resets the texts.
 * For documents implementing IDocumentUiInfo it shows the display name in both the parameter and
 * name fields plus the formatted date; for other documents it clears all three. It then loads the
 * stored preview or a placeholder through Glide, and labels and tints the type tag from the
 * document's type system name.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.interfaces.IDocumentUiInfo
import com.jalsatix.doki.sync.LocalStorageData

class SummaryDocumentCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * bind sets this before anything else reads it, so the later non-null assertions in bind hold.
     */
    var document: LoadedDocument? = null
    var document_param_text_view: TextView = itemView.findViewById(R.id.document_param_text_view)
    var document_name_text_view: TextView = itemView.findViewById(R.id.document_name_text_view)
    var document_datecreated_text_view: TextView = itemView.findViewById(R.id.document_datecreated_text_view)
    var document_type_text_view: TextView = itemView.findViewById(R.id.document_type_text_view)
    var document_preview_image: ImageView = itemView.findViewById(R.id.document_preview_image)


    fun bind(context: Context,
             document: LoadedDocument,
             clickListener: LoadedDocument.OnDocumentClickListener
    ) {

        this.document = document

        // ставим базовые значения
        document_param_text_view.text = ""
        document_name_text_view.text = ""

        // The date text is either set here or cleared in the else branch, so a recycled card never
        // keeps the previous document's date.
        if (document is IDocumentUiInfo) {
            // обновляем из полученных данных
            document_param_text_view.text = document.documentDisplayName()
            document_name_text_view.text = document.documentDisplayName()

            val documentDate = document.formatDate()
            document_datecreated_text_view.text = documentDate
        } else {
            document_param_text_view.text = ""
            document_name_text_view.text = ""
            document_datecreated_text_view.text = ""

        }

        // When no stored image file exists, the placeholder drawable is shown and the miss is
        // logged with the document's id and name.
        val file = LocalStorageData.foundDocumentImageSafe(context, this.document!!.id)
        if (file != null) {

            Glide.with(context).load(file).fitCenter().into(document_preview_image)
        } else {
            this@SummaryDocumentCardViewHolder.logd("fail with ${document.id} ${document.documentName}")
            Glide.with(context).load(R.drawable.ic_no_image).fitCenter().into(document_preview_image)
        }

        // обновляем тэг
        document_type_text_view.text = DocumentTypes.documentTypeToName(this.document!!.documentTypeSystemName)
        // SRC_IN keeps the shape of the tag background but paints all of it in the colour for the
        // type.
        document_type_text_view.background.setColorFilter(DocumentTypes.getColor(this.document!!.documentTypeSystemName), PorterDuff.Mode.SRC_IN)

        // Each bind replaces the previous listener, so a recycled card reports only its current
        // document.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickListener.onItemClick(document)
            }
        })

    }
}
