/*
 * Base edit screen with a name field only. onCreateView finds the name field in the inflated view,
 * initUI shows the document's display name and sends each edit to docActivity, and
 * saveButtonClicked saves the name and the document.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.defaultTextChanges

open class SimpleEditDocumentFragment : BaseDocumentFragment() {
    init {
        layoutId = R.layout.fragment_edit_simple_document
    }

    /**
     * Stays null until onCreateView finds it. While it is null, initUI's calls on it are skipped.
     */
    var documentNameEditText: TextInputEditText? = null

    override fun initUI(document: LoadedDocument) {
        documentNameEditText?.setText(document.documentDisplayName())

        documentNameEditText?.defaultTextChanges()
            ?.subscribe { str->
                this.wasNameChanges =true
                document.documentName = str.toString()
                docActivity.updateDocument(document)
            }
            ?.disposeAtTheEnd()
    }
    /**
     * Nothing is saved when no document is loaded.
     */
    override fun saveButtonClicked(view: View) {
        document?.let {
            saveDocumentName(documentNameEditText)
            saveToDb(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        this.documentNameEditText = v?.findViewById(R.id.documentNameEditText)
        return v
    }

}
