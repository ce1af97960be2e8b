/*
 * Hosts a list of document details. The document travels in the arguments Bundle and is read back
 * in onCreate; once the host activity is created, initUI installs a vertical RecyclerView whose
 * adapter is filled by initAdapterItems. Subclasses override initAdapterItems to choose the rows,
 * and this class itself yields an empty list.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity

open class BaseDocumentInfoFragment : Fragment() {

    companion object {
        /**
         * This key holds the whole serialized document, not an id.
         */
        const val ARG_DOCUMENT = "ARG_DOCUMENT_ID"

        /**
         * Serializes the whole document into a new Bundle under ARG_DOCUMENT; newInstance methods
         * assign the result to a fragment's arguments.
         */
        fun fillArgs(document: LoadedDocument) : Bundle {
            val args = Bundle()
            args.putSerializable(ARG_DOCUMENT, document)
            return args
        }
    }


    var documentId: String? = null
    var document: LoadedDocument? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast leaves document null when the argument is missing or of another type, and
        // then onActivityCreated builds no UI.
        arguments?.let { document = it.getSerializable(ARG_DOCUMENT) as? LoadedDocument }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_document_info, container, false)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        document?.let { initUI(it) }
    }


    /**
     * Relies on onCreateView having returned the inflated layout, since view is dereferenced with
     * !! and would throw if it were null.
     */
    open fun initUI(document: LoadedDocument) {
        view!!.findViewById<RecyclerView>(R.id.infoItemsRecyclerView).setLayoutManager(
            LinearLayoutManager(context)
        )

        view!!.findViewById<RecyclerView>(R.id.infoItemsRecyclerView).adapter =
            DocumentInfoRVAdapter(initAdapterItems(document))
    }


    open fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        return listOf()
    }

    /**
     * Throws ClassCastException if the host activity is not a ViewDocumentActivity.
     */
    fun getDocActivity() = (super.getActivity() as ViewDocumentActivity)

}
