/*
 * Lists locally stored documents in a two-column grid, narrowed by the search text and filters
 * held in SearchBaseActivity, and also receives files shared from other apps and uploads them
 * through UploadFilesVM. onCreate builds the UI, creates the view model and observes its states,
 * then starts any upload the launching intent carries. Each ProgressState opens a dialog matching
 * the kind of share, and later states close it or turn it into a result alert; the alerts finish
 * the activity when confirmed. onResume picks the documents to search: either the ids sent with an
 * ACTION_VIEW intent or all non-deleted documents. The results reach showDocuments, which fills
 * the adapter.
 */
package com.jalsatix.doki.ui.activity.main

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.entities.others.UploadResult
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.getMimeType
import com.jalsatix.doki.helpers.getPluralString
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.listeners.ShowBackdropClickListener
import com.jalsatix.doki.network.volley.VolleyClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.SearchBaseActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentsCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.GridItemDecoration
import com.jalsatix.doki.ui.dialogs.ImportDialog
import com.jalsatix.doki.ui.vm.UploadFilesVM
import com.jalsatix.doki.ui.vm.ViewModelState

class SearchActivity : SearchBaseActivity(), LoadedDocument.OnDocumentClickListener {

    /**
     * Created on the first showDocuments call, then reused through refreshData.
     */
    private var adapter: DocumentsCardRecyclerViewAdapter? = null
    /**
     * Holds the dialog from the latest ProgressState. It is an ImportDialog for multi-file shares,
     * a plain progress alert for single shares, and null otherwise.
     */
    private var progress: Dialog? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: UploadFilesVM


    fun initUI(){

        initAppBar()

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(applicationContext, 2)

        recyclerView.addItemDecoration(GridItemDecoration(24, 24, 24, 0))

        // The open and close filter buttons share one listener, which drives the backdrop around
        // the recycler view.
        val backdropClickListener = ShowBackdropClickListener(this,
            recyclerView,
            AccelerateDecelerateInterpolator())

        var filterButton = findViewById<ImageButton>(R.id.filtersButton)
        filterButton.setOnClickListener(backdropClickListener)

        findViewById<ImageButton>(R.id.closeFiltersButton).setOnClickListener(backdropClickListener)

        initSearchView()
        initFilters()

        var documentsSearchTextfield = findViewById<TextInputLayout>(R.id.documents_search_textfield)
        // The search field's end icon starts speech input; the !! asserts the clicked view is
        // non-null.
        documentsSearchTextfield.setEndIconOnClickListener { startSpeechToText(it!!) }
    }

    override fun onResume() {
        super.onResume()

        if(intent.action == Intent.ACTION_VIEW){

            // Clearing the action means the next onResume, for example on returning from a
            // document, takes the else branch and shows all documents again.
            intent.action = null

            val all = localStorageData.notDeletedDocuments
            val requestedDocuments = all.filter {
                // Keeps the documents whose id appears in the "DATA" array, in storage order. For
                // example, ids ["a","c"] over documents a, b, c keep a and c.
                val documentIds = intent.getStringArrayExtra("DATA")
                documentIds.any { c ->   it.id == c}
            }

            localDocuments = requestedDocuments.toMutableList()

        }else{
            localDocuments = localStorageData.notDeletedDocuments
        }
        // The search runs after localDocuments has been chosen above, so it applies to the list
        // picked on this resume.
        requestDocuments(searchChars)
        setBottomAppBarImageButtonActive(bottomAppBarSearchImageButton)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)

        // This must exist before onResume reads notDeletedDocuments from it.
        localStorageData = LocalStorageData()

        recyclerView = findViewById(R.id.recycler_view)

        initUI()

        viewModel = ViewModelProvider(this).get(UploadFilesVM::class.java)
        // Registering the view model as an observer lets it receive this activity's lifecycle
        // events.
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this) { state ->

            if (state is ViewModelState.SuccessState<*>) {
                val result = state.result

                // For a multi-file upload, the ImportDialog stays open and switches to a
                // sent/not-sent summary; any other success result just closes the dialog.
                if (result is UploadResult && progress is ImportDialog) {
                    (progress as ImportDialog).showSuccessMessage(result.sent, result.notSent)
                } else {
                    progress?.dismiss()
                }
            } else if (state is ViewModelState.SuccessWithoutResult) {
                progress?.dismiss()
                showSuccessMessage()
            } else if (state is ViewModelState.ProgressState) {
                // Each ProgressState builds a fresh dialog. If buildProgress returns null, nothing
                // is shown.
                progress = buildProgress(intent)
                progress?.show()
            } else if (state is ViewModelState.ErrorState) {
                progress?.dismiss()
                toastLong(state.errorText)
            } else if (state is ViewModelState.SmallImageError) {
                progress?.dismiss()
                showToSmallMessage()
            } else if (state is ViewModelState.BanState) {
                // A ban closes the dialog, shows the reason and logs the user out.
                progress?.cancel()
                toast(state.errorText)
                logOut()
            }
        }

        // A recreated screen keeps the same intent, whose files were taken on the first creation.
        if (savedInstanceState == null) recieveImageAndUploadIfExist()
    }

    override fun onSyncCompleted() {
        super.onSyncCompleted()
        // After a sync, the list is rebuilt with the current search and filter values.
        refreshDocuments(localStorageData)
    }

    /**
     * Recomputes the visible documents through filterDocks with every current filter field. It
     * does nothing while no adapter exists, and unlike showDocuments it leaves the count label
     * unchanged.
     */
    fun refreshDocuments(localStorageData: LocalStorageData){
        val newList = filterDocks(
            searchChars,
            documentTypeIds,
            packetsForFiler,
            dateRangeStart,
            dateRangeEnd,
            badRecognizedForFiler,
            protectedForFiler
        )

        adapter?.refreshData(newList, localStorageData)
    }

    override fun showDocuments(documents: List<LoadedDocument>) {

        val docTree = documents.map{ TreeItem(it, it.documentName, null) }
            .toMutableList<TreeItem<LoadedDocument>>()

        val textView = findViewById<TextView>(R.id.documents_count_text_view)

        // An empty result shows a nothing-found message; otherwise the label is followed by the
        // count, e.g. 3 documents gives the label plus "3".
        if(docTree.size == 0){
            textView.text = "Нет найденных документов"
        }else{
            textView.text = "Найдено документов: " + docTree.size
        }

        // The first call creates and attaches the adapter; later calls only hand it the new list.
        if(adapter == null){
            adapter = DocumentsCardRecyclerViewAdapter(docTree,
                localStorageData,
                this)
            recyclerView.adapter = adapter
        }else{
            adapter?.refreshData(docTree)
        }

    }

    fun recieveImageAndUploadIfExist(){

        // Without an action or a type there is nothing shared to upload.
        if(intent.action == null && intent.type  == null) return

        VolleyClient()

        if(Intent.ACTION_SEND == intent.action){
            var imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

            if(imageUri != null){
                // For a single file, the MIME type chooses the upload: JPEG and PNG go to
                // uploadImage and PDF to uploadPdf. Any other type shows an alert that closes the
                // screen, and a null URI does nothing.
                when(imageUri.getMimeType(contentResolver)){
                    "image/jpeg" -> viewModel.uploadImage(imageUri)
                    "image/png" -> viewModel.uploadImage(imageUri)
                    "application/pdf" -> viewModel.uploadPdf(imageUri)
                    else -> showMessageNotSupportedFormat()
                }
            }
        }else if(Intent.ACTION_SEND_MULTIPLE == intent.action){
            // Multiple files all go to uploadImages whatever their types; a missing list does
            // nothing.
            val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            imageUris?.let {
                viewModel.uploadImages(imageUris)
            }
        }
    }

    /**
     * The action is checked on the activity's own intent, while the URI count comes from the
     * argument. At the only shown call site, both are the same intent.
     */
    fun buildProgress(intent: Intent): Dialog? {
        val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if (getIntent()?.action == Intent.ACTION_SEND) {
            return AlertManager.buildProgress(this)
                .setTitle(R.string.import_title)
                .create()
        } else if (getIntent()?.action == Intent.ACTION_SEND_MULTIPLE && imageUris != null) {
            val docCount = imageUris.size
            // The dialog's count is capped at 15: 20 shared files give 15, and 7 give 7.
            val maxCount = if (docCount > 15) 15 else docCount
            val importDialog = ImportDialog(this, maxCount)
            importDialog.setCancelable(false)
            return importDialog
        }
        return null
    }

    fun showSuccessMessage() {

        val alert = AlertManager.buildAlert(
            this,
            R.string.import_title,
            R.string.document_recieved_and_saved,
            R.string.ok_action
        ) { dialog, which ->
            dialog!!.cancel()
            // Confirming closes the dialog and finishes the activity.
            finish()
        }
        alert.show()
    }

    fun showToSmallMessage() {

        val alert = AlertManager.buildAlert(
            this,
            R.string.attention,
            R.string.image_size_to_small,
            R.string.ok_action
        ) { dialog, which ->
            dialog!!.cancel()
            finish()
        }
        alert.show()
    }

    fun showMessageNotSupportedFormat() {

        val alert = AlertManager.buildAlert(
            this,
            R.string.attention,
            R.string.not_supported_format,
            R.string.ok_action
        ) { dialog, which ->
            dialog!!.cancel()
            finish()
        }

        alert.show()
    }

    /**
     * Builds the result text from plural-aware pieces. The rejected part is added only when
     * rejectedCount is above zero: 5 and 2 give three sentences, while 5 and 0 give two. The
     * will-be-available note is always appended.
     */
    fun showSuccessMessage(approvedCount: Int, rejectedCount: Int) {

        var message = getString(R.string.images_import_finish,
            getPluralString(R.plurals.documents_import,approvedCount))

        if (rejectedCount > 0) {
            message += " " + getString(R.string.rejected_images,
                getPluralString(R.plurals.pictures_import,rejectedCount))
        }
        message += " " + getString(R.string.will_be_available_soon)
        val title = getString(R.string.import_title)
        val okay = getString(R.string.ok_action)

        var alert = AlertManager.buildAlert(
            this,
            title,
            message,
            okay
        ) { dialog, which ->
            dialog!!.cancel()
            finish()
        }

        alert?.show()
    }

    override fun onItemClick(doc: LoadedDocument?) {
        val intent = Intent(this, ViewDocumentActivity::class.java)
        // The !! assumes the adapter never reports a null document. The trimmed search text goes
        // along as BY_KEYWORDS.
        intent.putExtra("documentId", doc!!.id)
        intent.putExtra("BY_KEYWORDS", searchChars.trim())
        startActivity(intent)
    }

    fun backButtonClicked(view: View){
        // Routes through onBackPressed so this button behaves like system back.
        onBackPressed()
    }

    override fun onBackPressed() {
        // Back always opens SummaryActivity and finishes this screen, instead of returning to
        // whatever screen was below it.
        var intent = Intent(this, SummaryActivity::class.java)
        startActivity(intent)
        finish()
    }
}
