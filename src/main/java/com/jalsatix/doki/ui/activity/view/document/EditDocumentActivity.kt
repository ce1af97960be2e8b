/*
 * Hosts the editing screen for one stored document. It finds the document by the id in the intent,
 * and if none matches it shows an error alert and closes; otherwise it installs the edit fragment
 * from DocumentFragmentFactory and sets the title and a face icon. At opening it records whether
 * the document needed filling and which fields were empty, and later updateDocument calls compare
 * against that snapshot to pick the icon. Editing ends through finishEdit, which returns the
 * document as a RESULT_OK extra, or through the back button, which returns RESULT_CANCELED.
 */
package com.jalsatix.doki.ui.activity.view.document

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.interfaces.IFilledDocumentInfo
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity

class EditDocumentActivity: AuthActivity() {
    private var document: LoadedDocument? = null
    var documentId: String? = null
    /**
     * True when the document was unfilled at opening; set once in onCreate and read by
     * shouldShowAlert.
     */
    var needUserHelp: Boolean = false
    /**
     * Empty field names at opening, the baseline updateBabyFace compares against; stays null for
     * documents that are not IFilledDocumentInfo.
     */
    var emptyFields: List<String>? = null

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_document)
        title = ""

        localStorageData = LocalStorageData()

        if (intent.getStringExtra("documentId") != null){
            documentId = intent.getStringExtra("documentId")
            logd("view document $documentId")

            try {
                // first throws NoSuchElementException when no non-deleted document has this id;
                // the catch turns that into null so the alert below runs.
                document = localStorageData.notDeletedDocuments.first { it.id == documentId }
            } catch (e: NoSuchElementException){
                document = null
            }

        }

        if (document == null) {
            // The alert's button closes the activity; execution still continues past show(), and
            // document?.let below is skipped because document is null.
            AlertManager.buildAlert(this,
                R.string.error,
                R.string.no_suchdocument_found,
                object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        finish()
                    }
                }
            ).show()
        }
        document?.let {
            if (it is IFilledDocumentInfo){
                val info = (it as IFilledDocumentInfo)
                needUserHelp = !info.isFilled
                emptyFields = info.getEmptyFields()
            }
            initUI(it)
        }
    }

    private fun setFragmentInContainer(editFragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            editFragment
        ).commit()

    }

    fun initUI(document: LoadedDocument) {
        setFragmentInContainer(DocumentFragmentFactory.createEditInfoFragment(document))
        updateBabyFace(document)
        setupToolbarTitle()
    }

    fun updateDocument(document: LoadedDocument){
        this.document = document
        updateBabyFace(document)
    }

    fun updateBabyFace(document: LoadedDocument){
        if ((document is IFilledDocumentInfo) && (!document.filledAutomatically)) {
            val babyFaceImage = findViewById<AppCompatImageView>(R.id.babyImageView)
            babyFaceImage.visibility = View.VISIBLE
            val filledDocumentObject = document as IFilledDocumentInfo
            val emoji = if (filledDocumentObject.isFilled) {
                R.drawable.ic_boby_smiling
            } else {
                // Compares counts only: opened with 3 empty fields and now 1 gives neutral, while
                // still 3 or more gives sad.
                if (emptyFields!!.size > filledDocumentObject.getEmptyFields().size) {
                    R.drawable.ic_baby_neutral
                } else {
                    R.drawable.ic_baby_sad
                }
            }
            babyFaceImage.setImageResource(emoji)
        }
    }

    /**
     * True only when a document that was unfilled at opening and not filled automatically now
     * reports itself filled.
     */
    fun shouldShowAlert(document: LoadedDocument): Boolean {
        return !document.filledAutomatically
                && document is IFilledDocumentInfo
                && document.isFilled
                && needUserHelp
    }

    @SuppressLint("SetTextI18n")
    fun setupToolbarTitle() {
        val documentTitle = findViewById<TextView>(R.id.title_text_view)
        if (document != null){
            documentTitle.text = document!!.documentDisplayName()
        }
    }
    fun backButtonClicked(view: View) {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * The edited document is returned under "DATA".
     */
    fun finishEdit(document: LoadedDocument) {
        val intent = Intent()
        intent.putExtra("DATA", document)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Stamps the view time on the in-memory document at every resume, including the first one
        // after onCreate.
        if ((documentId != null) && (document != null)) document?.dateTimeLastViewed = System.currentTimeMillis()

    }
}
