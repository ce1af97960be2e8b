/*
 * Base for document edit screens. It takes a document id from the fragment arguments, finds that
 * document in the hosting activity's local storage, and writes edits back there. `onCreate` reads
 * the id, and `onCreateView` inflates `layoutId` and wires `saveButton` to `saveButtonClicked`.
 * `onActivityCreated` then looks up the document and passes it to `initUI`. Subclasses override
 * `initUI` and `saveButtonClicked`, and their save calls `saveDocumentName` and then `saveToDb`.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.interfaces.SimpleCallback
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.view.document.EditDocumentActivity
import com.jalsatix.doki.ui.dialogs.DocumentFilledThanksDialog
import com.jalsatix.doki.ui.fragments.BaseFragment

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseDocumentFragment : BaseFragment() {

  /**
   * Subclasses must set this in their init block before `onCreateView` inflates it.
   */
  var layoutId: Int = 0

  var documentId: String? = null
  var document: LoadedDocument? = null

  var localStorageData: LocalStorageData? = null

  var oldDocumentName: String? = null
  /**
   * `saveDocumentName` only writes the name while this is true, and nothing in this class sets it.
   */
  var wasNameChanges: Boolean = false

  val docActivity: EditDocumentActivity
    get() = activity as EditDocumentActivity

  var compositeDisposable = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      documentId = it.getString(ARG_DOCUMENT_ID)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(layoutId, container, false)

    // The safe call leaves layouts without a save button with no listener.
    view.findViewById<Button>(R.id.saveButton)?.let {
      it.setOnClickListener { view -> saveButtonClicked(view) }
    }

    return view
  }

  open fun saveButtonClicked(view:View){

  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    if (activity is AuthActivity) {
      localStorageData = (activity as? AuthActivity)?.localStorageData
      if (localStorageData != null && documentId != null) {
        // `singleOrNull` gives null when no document has this id or when more than one does, and
        // in that case `initUI` is never called.
        document = localStorageData!!.notDeletedDocuments.singleOrNull { f -> f.id == documentId }
        document?.let {
          oldDocumentName = it.documentName
          initUI(it)
        }
      }
    }
  }

  open fun initUI(document: LoadedDocument) {

  }


  /**
   * With the alert, the save runs at once while the dialog stays open. Without it, the save is
   * followed straight away by `finishEdit`.
   */
  fun saveToDb(document: LoadedDocument) {

    // the thanks dialog finishes editing once it is closed
    if (docActivity.shouldShowAlert(document)) {
      DocumentFilledThanksDialog(context!!)
        .setCallback(SimpleCallback {
          (activity as? EditDocumentActivity)?.finishEdit(document)
        })
        .show()
      saveDocument(document)
    } else {
      saveDocument(document)
      (activity as? EditDocumentActivity)?.finishEdit(document)
    }
  }

  fun saveDocument(document: LoadedDocument) {
    val activity = activity as? AuthActivity?
    if (activity != null && activity.localStorageData != null) {
      // The new version is one above the current maximum, so a maximum of 7 gives 8 and marks this
      // edit as the newest.
      document.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1
      // Replaces the last entry with the same id, so the document must already be in the list for
      // `set` to get a valid index.
      val existsDocIdx = activity.localStorageData!!.documents.indexOfLast { d -> d.id == document.id }
      activity.localStorageData!!.documents.set(existsDocIdx, document)
      activity.localStorageData!!.SaveToBook()
    }
    (this.activity as? AuthActivity?)?.syncStorage()
  }

  fun showThanksDialog() {

  }

  fun saveDocumentName(documentNameEditText: TextInputEditText?) {
    documentNameEditText?.let {
      val newName = it.text.toString().trim()
      // The text is compared after trimming, so "  Tax " against an old name of "Tax" counts as
      // unchanged.
      if (wasNameChanges && newName != oldDocumentName) {
        logd("newName $newName != oldDocumentName $oldDocumentName")
        this.document!!.documentName = newName
        this.document!!.isChangedByUser = true
      }
    }
  }

  fun Disposable.disposeAtTheEnd() {
    // Collects subscriptions in `compositeDisposable` so they can be disposed together.
    compositeDisposable.add(this)
  }

  companion object {

    const val ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID"

    /**
     * Builds the Bundle that `onCreate` reads back under `ARG_DOCUMENT_ID`.
     */
    fun fillArgs(documentId: String): Bundle {
      val args = Bundle()
      args.putString(ARG_DOCUMENT_ID, documentId)
      return args
    }
  }

}
