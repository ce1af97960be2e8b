/*
 * Binds a fixed list of loaded documents into expense cards and passes the click and swipe
 * listeners to each holder. Receipt documents fill four text fields, each falling back to a fixed
 * placeholder text when the value is null or empty. Every card gets a local preview image with
 * rounded corners, or a placeholder.
 */
package com.jalsatix.doki.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.helpers.dp2px
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.shortenOrganization
import com.jalsatix.doki.sync.LocalStorageData

/**
 * No method here changes or replaces the list, and no change notifications are sent.
 */
class ExpenseDocumentsCardRecyclerViewAdapter(
    private val documents: List<LoadedDocument>,
    private val clickListener: LoadedDocument.OnDocumentClickListener,
    private val swipeListener: LoadedDocument.OnItemSwipedListener
) : RecyclerView.Adapter<ExpenseReportDocumentCardViewHolder?>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ExpenseReportDocumentCardViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.expense_documents_recycler_view, parent, false)
        return ExpenseReportDocumentCardViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ExpenseReportDocumentCardViewHolder,
        position: Int
    ) {
        if (position < documents.size) {
            val f = documents[position]
            holder.bind(f, clickListener, swipeListener)
            if(f is ReceiptDocument){
                holder.document_price_textview.text = (if(f.sumRub.isNullOrEmpty()) "не распознано" else f.sumRub+" ₽" )
                // The seller text is shortened with shortenOrganization, the address view shows
                // inn and the name view shows kktSerialNumber.
                holder.document_seller_textview.text = (if(f.organization.isNullOrEmpty()) "не распознано" else f.organization!!.shortenOrganization() )
                holder.document_address_textview.text = (if(f.inn.isNullOrEmpty()) "не распознано" else f.inn )
                holder.document_name_textview.text = (if(f.kktSerialNumber.isNullOrEmpty()) "не распознано" else f.kktSerialNumber )
            }
            holder.document_preview_image.layout(0,0,0,0)
            val imgFile = LocalStorageData.foundDocumentImageSafe(
                holder.itemView.context,
                f.id
            )
            val ctx = holder.itemView.context
            if (imgFile != null) {
                var glide = Glide.with(holder.itemView.context)
                    .load(imgFile)
                    .fitCenter()

                // Found images are center-cropped, with corners rounded by 10dp converted to
                // pixels by dp2px for the device density.
                var options = RequestOptions().transforms(CenterCrop(), RoundedCorners(
                    ctx.dp2px(10f)
                ))
                glide.apply(options)
                    .into(holder.document_preview_image)
            } else {
                // Without a local image, the id and name are logged and a placeholder drawable is
                // loaded with no rounding.
                logd("fail with ${f.id} ${f.documentName}")
                Glide.with(holder.itemView.context)
                    .load(R.drawable.ic_no_image)
                    .fitCenter()
                    .into(holder.document_preview_image)
            }
        }
    }

    override fun getItemCount() = documents.size
}
