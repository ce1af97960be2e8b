/*
 * Shows one stored document, found by its id or short id from an app deep link or a "documentId"
 * extra, and fills the screen with its page images, type selector, recognition status, keyword
 * snippet, receipt items, packs and an info fragment. onCreate sets the shared `document` field
 * through readDocument, takes a snapshot of the empty fields, then runs initUI and the other
 * binders. Deleting, changing the type and choosing packs all change the document, write it back
 * into localStorageData.documents at the last index with the same id, and call SaveToBook. An edit
 * returns through onActivityResult under EDIT_ACTION and replaces the document and its info
 * fragment.
 */
package com.jalsatix.doki.ui.activity.view.document

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.print.PrintHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.ReminderHelpder
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.interfaces.IFilledDocumentInfo
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.adapters.DocumentPacksNamesAdapter
import com.jalsatix.doki.ui.adapters.DocumentTypesAdapter
import com.jalsatix.doki.ui.adapters.ImagePagerAdapter
import com.jalsatix.doki.ui.adapters.ReceiptItemRecyclerViewAdapter
import com.jalsatix.doki.ui.pagers.CustomViewPager

import java.io.FileNotFoundException

/**
 * Also listens to the document type spinner, so a spinner pick comes back through onItemSelected
 * on this activity.
 */
class ViewDocumentActivity : AuthActivity(), android.widget.AdapterView.OnItemSelectedListener {
    /**
     * Assigned only in initUI, so any read before initUI runs throws for an uninitialised
     * lateinit.
     */
    lateinit private var imagePager: CustomViewPager
    var imageAdapter: ImagePagerAdapter? = null
    /**
     * The document on screen, shared by every handler. It stays null when readDocument finds no
     * match, and it is replaced by updateDocument and by a type change.
     */
    private var document: LoadedDocument? = null
    /**
     * Snapshot of the empty field names, taken in onCreate and again after each edit result.
     * updateBabyFace compares the current count against it and unwraps it with !!, so it must be
     * set before a not-yet-filled document is shown.
     */
    var emptyFields: List<String>? = null
    var needUserHelp = false
    /**
     * Comes from the deep link or the extra. readDocument matches it first against id and then
     * against shortId.
     */
    var documentId : String? = null
    /**
     * Request code for the edit screen. onActivityResult acts only on results that carry it.
     */
    val EDIT_ACTION = 1;

    /**
     * Builds the static parts of the screen from the given document. It also reads the `document`
     * field (title, receipt check), so onCreate sets that field to the same object first.
     */
    fun initUI(document: LoadedDocument) {
        // Runs first and relies on emptyFields, which onCreate has already filled for documents
        // that report fill state.
        updateBabyFace(document)

        // The same list feeds the pager and the click listener, so a tapped position indexes the
        // file that was shown.
        val imageFiles = LocalStorageData.foundDocumentImages(this, document.id)
        imageAdapter = ImagePagerAdapter(imageFiles, this)
        imagePager = findViewById(R.id.imagePager)
        imagePager.setPagingEnabled(true);

        imagePager.adapter = imageAdapter
        // Tapping a page opens it full size in ImageViewDialog.
        imageAdapter!!.setClickListener(object : ImagePagerAdapter.ClickListener {
            override fun onClick(position: Int) {
                val dialog = ImageViewDialog(imageFiles[position])
                dialog.show(supportFragmentManager, "ImageViewDialog")
            }

        })

        // Only the layout manager is set here. databindDocumentPacks supplies the adapter.
        findViewById<RecyclerView>(R.id.document_packs_header_recycler_view).layoutManager =
            LinearLayoutManager(this)

        // The type can only be picked for recognised documents. The else case at the check below
        // hides the spinner and the edit button instead.
        if (document.documentTypeSystemName != "NotProcessedDocument") {
            val typeNameSpinner = findViewById<Spinner>(R.id.document_type_spinner)
            val dataAdapter = DocumentTypesAdapter(
                this,
                R.layout.common_spinner_item,
                DocumentTypes.documentTypeNames
            )
            dataAdapter.setDropDownViewResource(R.layout.common_spinner_item_dropped_down)
            typeNameSpinner.adapter = dataAdapter
            // Preselects the current type by looking up its display name in the same list the
            // adapter shows.
            typeNameSpinner.setSelection(
                DocumentTypes.documentTypeNames.indexOf(
                    DocumentTypes.documentTypeToName(
                        document.documentTypeSystemName
                    )
                )
            )
            // Attached after the preselection. onItemSelected returns early when the pick equals
            // the current type, so that callback does not open the change dialog.
            typeNameSpinner.onItemSelectedListener = this
        }

        // Reads the `document` field, not the parameter. The title stays unchanged while the field
        // is null.
        setupToolbarTitle()
        if (document.documentTypeSystemName == "NotProcessedDocument") {
            val typeNameSpinner = findViewById<Spinner>(R.id.document_type_spinner)
            typeNameSpinner.visibility = View.GONE
            val editDocumentButton = findViewById<ImageButton>(R.id.edit_document_button)
            editDocumentButton.visibility = View.GONE
        }


        val documentTypeTextView = findViewById<TextView>(R.id.document_type_text_view)

        documentTypeTextView.setText(
            DocumentTypes.documentTypeToName(
                document.documentTypeSystemName
            )
        )

        // SRC_IN tints the label background with the colour of the document type.
        documentTypeTextView.getBackground()
            .setColorFilter(
                DocumentTypes.getColor(document.documentTypeSystemName),
                PorterDuff.Mode.SRC_IN
            );


        val statusImageView = findViewById<ImageView>(R.id.status_image_view);

        // Three status icons. An unprocessed document whose fieldsDataVersion is above
        // lastSyncVersion gets "not processed": for example version 12 against 10. One at or below
        // it, such as 10 against 10, gets "in process". Every other type gets "done".
        if (document.documentTypeSystemName == "NotProcessedDocument" && document.fieldsDataVersion > localStorageData.lastSyncVersion) {
            statusImageView.setImageResource(R.drawable.ic_doki_document_recognition_status_not_processed)
        } else if (document.documentTypeSystemName == "NotProcessedDocument" && document.fieldsDataVersion <= localStorageData.lastSyncVersion) {
            statusImageView.setImageResource(R.drawable.ic_doki_document_recognition_status_in_process)
        } else {
            statusImageView.setImageResource(R.drawable.ic_doki_document_status_done_full)

        }

        val pagesCountTextView = findViewById<TextView>(R.id.pages_count_text_view)
        // The page count is the number of image files found on disk, not a stored field.
        pagesCountTextView.text = "${imageFiles.size}"



        // When present, a snippet of the recognised text around the searched keyword is shown.
        val searchByKeywords = intent.getStringExtra("BY_KEYWORDS")


        if (searchByKeywords != null && !searchByKeywords.isNullOrBlank()) {

            // Turns line breaks into spaces and removes the text "null" wherever it occurs. The
            // two double-space passes turn a run of up to four spaces into one: four become two,
            // then one.
            var imageText = document.localSearchImage
                .replace("\n", " ")
                .replace("null", "")
                .replace("  ", " ")
                .replace("  ", " ")

            imageText = imageText.trim()

            // LinkedHashSet keeps the first occurrence of each word in order and drops repeats, so
            // wordId counts distinct words and elementAt walks that same order.
            val uniqueWords = LinkedHashSet(imageText.split(" "))

            // Only the first matching word produces a snippet. Later iterations skip through the
            // check below.
            var found = false
            val span = SpannableStringBuilder()

            // Builds a short snippet around the first word that matches the search keyword
            for ((wordId, word) in uniqueWords.withIndex()) {

                // The match is a case-insensitive substring test, so "pass" matches "Passport".
                if (found || !word.contains(searchByKeywords, true)) {
                    continue
                }

                // Match is the first word: there is no leading context, so the snippet opens with
                // "..." and is followed by the highlighted word.
                if (wordId == 0) {
                    span.append("...")

                    val boldStyle = StyleSpan(Typeface.BOLD)
                    // Start offsets are taken before the word is appended, so bold and colour
                    // cover exactly the word.
                    val spanStart = span.length

                    val colorStyle = ForegroundColorSpan(
                        ContextCompat.getColor(
                            this,
                            R.color.colorPrimary
                        )
                    )
                    val colorStart = span.length

                    span.append(word.trim())
                    span.setSpan(colorStyle, colorStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(boldStyle, spanStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    var index = wordId + 1
                    // Appends the following words until the span reaches 15 plus the word length.
                    // For the 8-letter "passport", the span starts at 11 characters ("..." plus
                    // the word) and grows to at least 23.
                    while (span.length < 15 + word.length && index < uniqueWords.size) {
                        span.append(" ${uniqueWords.elementAt(index).trim()}")
                        ++index
                    }

                    span.append("...")

                } else if (wordId == uniqueWords.size - 1) {

                    var index = wordId - 1
                    // Prepends earlier words until the span is at least 15 long. Inserting each
                    // one at 0 while walking backwards leaves them in reading order.
                    while (span.length < 15 && index >= 0) {
                        span.insert(0, "${uniqueWords.elementAt(index).trim()} ")
                        --index
                    }
                    span.insert(0, "...")

                    val boldStyle = StyleSpan(Typeface.BOLD)
                    // Measured after the prefix is built, so the styles start exactly where the
                    // word is appended.
                    val spanStart = span.length

                    val colorStyle = ForegroundColorSpan(
                        ContextCompat.getColor(
                            this,
                            R.color.colorPrimary
                        )
                    )
                    val colorStart = span.length

                    span.append(word.trim())
                    span.setSpan(colorStyle, colorStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(boldStyle, spanStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    span.append("...")
                } else {

                    // Match in the middle: preceding context up to 15 characters as above, then
                    // the word, then following context.
                    var index = wordId - 1
                    while (span.length < 15 && index >= 0) {
                        span.insert(0, "${uniqueWords.elementAt(index).trim()} ")
                        --index
                    }
                    span.insert(0, "...")

                    val boldStyle = StyleSpan(Typeface.BOLD)
                    val spanStart = span.length

                    val colorStyle = ForegroundColorSpan(
                        ContextCompat.getColor(
                            this,
                            R.color.colorPrimary
                        )
                    )
                    val colorStart = span.length

                    span.append(word.trim())
                    span.setSpan(colorStyle, colorStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(boldStyle, spanStart, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    // spanPos is the length up to the end of the word. The loop below stops once
                    // the span reaches spanPos plus 15 plus the word length. With spanPos 10 and a
                    // 4-letter word, it appends until the span is at least 29 long.
                    var spanPos = span.length
                    index = wordId + 1
                    while (span.length < 15 + spanPos + word.length && index < uniqueWords.size) {
                        span.append(" ${uniqueWords.elementAt(index).trim()}")
                        ++index
                    }

                    span.append("...")

                }

                found = true
            }

            // The container becomes visible even when no word matched; the text is then empty.
            findViewById<TextView>(R.id.searchKeywordText).setText(span)
            findViewById<ConstraintLayout>(R.id.searchKeywordContainer).visibility = View.VISIBLE
        }


        // Tests the field, then casts the parameter. In onCreate both are the same object.
        if (this.document is ReceiptDocument) {
            val r = document as ReceiptDocument

            // The receipt items list is shown only when the receipt has at least one item.
            if (!r.items.isNullOrEmpty()) {
                findViewById<ConstraintLayout>(R.id.receiptItemsLayout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.receiptItemsRecyclerView).apply {
                    layoutManager = LinearLayoutManager(this@ViewDocumentActivity)
                    adapter = ReceiptItemRecyclerViewAdapter(r.items)
                }
            } else {
                findViewById<ConstraintLayout>(R.id.receiptItemsLayout).visibility = View.GONE
            }

        }

    }

    /**
     * Refreshes only the title and the face. Images, spinner and status keep what initUI set.
     */
    fun updateDocument(document: LoadedDocument) {
        this.document = document
        setupToolbarTitle()
        updateBabyFace(document)
    }

    /**
     * Applies only to documents that report fill state and were not filled automatically. Filled
     * shows the smiling face and hides the help message. Otherwise, a current empty count below
     * the snapshot shows the neutral face (for example 5 empty before and 3 now), and anything
     * else shows the sad face. Right after onCreate the counts are equal, so an unfilled document
     * shows the sad face.
     */
    fun updateBabyFace(document: LoadedDocument) {
        if (document is IFilledDocumentInfo && !document.filledAutomatically) {
            if (!document.isFilled) {
                logd("Empty Fields -> ${document.getEmptyFields().toString()}")
            }

            findViewById<LinearLayoutCompat>(R.id.helpMessageLayout).visibility = if (document.isFilled) View.GONE else View.VISIBLE
            findViewById<AppCompatImageView>(R.id.babyImageView).visibility = View.VISIBLE

            // emptyFields!! is reached only when the document is not filled.
            findViewById<AppCompatImageView>(R.id.babyImageView).setImageResource(
                    if (document.isFilled) R.drawable.ic_boby_smiling else if (emptyFields!!.size > document.getEmptyFields().size) R.drawable.ic_baby_neutral else R.drawable.ic_baby_sad)
        }
    }


    /**
     * Does nothing while `document` is null, leaving the previous title.
     */
    fun setupToolbarTitle() {
        val titleTextView = findViewById<TextView>(R.id.title_text_view)
        val toolbarDocument = document

        if (toolbarDocument != null) {
            titleTextView.setText("${toolbarDocument.documentDisplayName()}")
        }
    }

    fun databindDocumentPacks(document: LoadedDocument) {

        // Keeps the packs whose id the document lists. They appear in storage order, not in
        // documentPackIds order.
        val packs = localStorageData.notDeletedWithoutOtherDocumentPacks
            .filter { document.documentPackIds.contains(it.id) }
            .toMutableList()
        findViewById<RecyclerView>(R.id.document_packs_header_recycler_view).adapter =
            DocumentPacksNamesAdapter(applicationContext, packs)

    }

    /**
     * For the three dated types, the button appears only when the date is non-null and not -1,
     * which these checks treat as "no date". Every other type always shows it.
     */
    fun displayReminderButton(document: LoadedDocument) {
        if (document is DrivingLicenseDocument) {
            findViewById<Button>(R.id.addReminderButton).visibility = if (document.expirationDate != null && document.expirationDate != -1L) View.VISIBLE else View.GONE
        } else if (document is OsagoDocument) {
            findViewById<Button>(R.id.addReminderButton).visibility = if (document.dateTo != null && document.dateTo != -1L) View.VISIBLE else View.GONE
        } else if (document is InternationalPassportDocument) {
            findViewById<Button>(R.id.addReminderButton).visibility = if (document.expirationDate != null && document.expirationDate != -1L) View.VISIBLE else View.GONE
        } else {
            findViewById<Button>(R.id.addReminderButton).visibility = View.VISIBLE
        }
    }

    /**
     * Stamps the view time on the in-memory document only. Nothing is saved here.
     */
    override fun onResume() {
        super.onResume()
        if (documentId != null) {
            document?.dateTimeLastViewed = System.currentTimeMillis()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_document)
        title = ""

        // Deep link data takes precedence over the "documentId" extra.
        if (intent.data != null) {
            documentId = handleAppDeepLink(intent.data)
            readDocument()
        } else if (intent.getStringExtra("documentId") != null) {
            documentId = intent.getStringExtra("documentId")
            logd("view document $documentId")
            readDocument()
        }

        // No match: the alert's button dismisses it and finishes. The block below is skipped
        // because the document is null.
        if (document == null) {
            AlertManager.buildAlert(
                    this,
                    R.string.error,
                    R.string.no_suchdocument_found,
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                        finish()
                    }).show()
        }

        if (document != null) {
            // The snapshot must come before initUI, because updateBabyFace there unwraps
            // emptyFields.
            if (document is IFilledDocumentInfo) {
                needUserHelp = !(document as IFilledDocumentInfo).isFilled
                emptyFields = (document as IFilledDocumentInfo).getEmptyFields()
            }
            initUI(document!!)

            // Marks the document as read once, before the rest of the screen is bound.
            SendDocumentWasRead()

            displayReminderButton(document!!)

            databindDocumentPacks(document!!)

            // The info fragment is built from the same document object that is bound above.
            setFragmentInContainer(DocumentFragmentFactory.createViewInfoFragment(document!!))

        }
    }

    /**
     * first throws NoSuchElementException when nothing matches. Each miss is caught, so an id
     * match wins, then a shortId match, and otherwise the result is null.
     */
    fun readDocument() {
        document = try {
            localStorageData.notDeletedDocuments.first { it.id == documentId }
        } catch (e: NoSuchElementException) {
            try {
                localStorageData.notDeletedDocuments.first { it.shortId == documentId }
            } catch (e: NoSuchElementException) {
                null
            }
        }
    }

    /**
     * Replaces whatever fragment is in the container, so repeated calls keep a single info
     * fragment.
     */
    private fun setFragmentInContainer(editFragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, editFragment)
        transaction.commit()
    }

    /**
     * Acts only on the first view. The version becomes one above the largest stored version (for
     * example 41 becomes 42), so this change is newer than every stored one. It is then saved.
     */
    fun SendDocumentWasRead() {
        if (document != null && !document!!.isWasRead) {
            document!!.isWasRead = true
            document!!.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
            localStorageData.SaveToBook()
        }
    }

    /**
     * Opens the edit screen without a request code, so onActivityResult does not refresh this
     * screen from it, unlike editDocumentButtonClicked.
     */
    fun showInfoButtonClicked(view: View) {
        val myIntent = Intent(this, EditDocumentActivity::class.java)
        myIntent.putExtra("documentId", document?.id)
        startActivity(myIntent)
    }

    fun shareButtonClicked(view: View) {
        val doc = document
        if (doc?.id != null) {
            // Shares the first page image as JPEG through the app's FileProvider authority. A
            // toast is shown when no file is found.
            val file = LocalStorageData.foundDocumentImageSafe(this, doc.id)
            if (file != null) {
                val imageUri = FileProvider.getUriForFile(this, "com.jalsatix.doki.provider", file)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "image/jpeg"
                startActivity(Intent.createChooser(shareIntent, null))
            } else  {
                toast(getString(R.string.file_not_found))
            }
        }
    }

    fun sharePdfClicked(view: View) {
        val doc = document
        if (doc?.id != null) {
            // Same flow as image sharing, but with the document's PDF file and the PDF MIME type.
            val file = LocalStorageData.foundDocumentPdf(this, doc.id)
            if (file != null) {
                val imageUri = FileProvider.getUriForFile(this, "com.jalsatix.doki.provider", file)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.type = "application/pdf"
                startActivity(Intent.createChooser(shareIntent, null))
            } else  {
                toast(getString(R.string.file_not_found))
            }
        }
    }

    /**
     * Prints the first page image scaled to fit the page. The job title is built from
     * documentName.
     */
    @Throws(FileNotFoundException::class)
    fun documentPrintButtonClicked(view:  View) {
        val doc = document

        if (doc?.id != null) {

            var photoPrinter = PrintHelper(this)

            photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT

            // foundDocumentImage may throw FileNotFoundException, which this method declares
            // rather than catches.
            photoPrinter.printBitmap("${document?.documentName} - print", Uri.fromFile(LocalStorageData.foundDocumentImage(getApplicationContext(), doc.id)));

        }
    }

    fun addReminderButtonClicked(view: View) {
        val doc = document
        if (doc?.id != null) {
            // Hands the reminder intent for this document to a chooser.
            startActivity(Intent.createChooser(ReminderHelpder.createReminderIntent(this, doc.id), null))
        }

    }

    fun backButtonClicked(view: View) {
        finish()
    }

    /**
     * Confirms before deleting. On yes, the document gets a deletion time and stays in
     * localStorageData.documents. It is then saved and the screen closes. No leaves everything as
     * it was.
     */
    fun deleteButtonClicked(view: View) {
        AlertManager.buildAlert(this, R.string.deleting_document, R.string.deleting_document_warn_message,
                R.string.yes,
                DialogInterface.OnClickListener { dialog, id ->

                    val documentObject = document
                    if (documentObject != null) {
                        documentObject.dateTimeDeleted = System.currentTimeMillis()

                        // Writes back at the last index holding the same id.
                        var index = localStorageData.documents.indexOfLast { it.id == documentObject.id }
                        localStorageData.documents[index] = documentObject
                    }

                    localStorageData.SaveToBook()
                    dialog.dismiss()
                    finish()
                },
                R.string.no,
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                }).show()
    }

    fun chooseDocumentPacksButtonClicked(view: View) {
        val doc = document
        if (doc != null) {

            // Items, ids and checked flags come from the same pack list in the same order, so
            // index i refers to the same pack in all three arrays.
            val packs = localStorageData.notDeletedWithoutOtherDocumentPacks
            val items: Array<CharSequence> = packs.map { it.name as CharSequence }.toTypedArray()

            val itemIds = localStorageData.notDeletedWithoutOtherDocumentPacks.map { it.id }.toTypedArray()
            val checkedItems: BooleanArray = localStorageData.notDeletedWithoutOtherDocumentPacks.map { d -> if (doc.documentPackIds.contains(d.id)) true else false }.toBooleanArray()


            AlertDialog.Builder(this)
                .setTitle("Выберите пакеты, в которые необходимо включить документ")
                .setPositiveButton("Готово", DialogInterface.OnClickListener { dialog, id ->

                    val ids = ArrayList<String>();

                    // Collects the ids of the ticked packs in list order. They replace the
                    // document's pack ids entirely.
                    for ((index, isset) in checkedItems.withIndex()) {
                        if (isset) {
                            ids.add(itemIds[index])
                        }
                    }

                    doc.documentPackIds = ids

                    // Bumped one above the largest stored version, as in SendDocumentWasRead.
                    doc.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1

                    var index = localStorageData.documents.indexOfLast { it.id == doc.id }
                    localStorageData.documents[index] = doc

                    localStorageData.SaveToBook()
                    // Saves, syncs, then redraws the pack header from the new ids.
                    checkNetworkStateAndSync()
                    databindDocumentPacks(doc)

                    dialog.cancel()
                })
                .setNegativeButton("Отменить", DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                })
                .setMultiChoiceItems(items, checkedItems) { dialog, which, isChecked ->
                    checkedItems[which] = isChecked

                    val alertDialog = dialog as AlertDialog
                    val okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    // Done is disabled once every pack is unticked. It is re-evaluated only on a
                    // toggle.
                    okButton.isEnabled = checkedItems.any { it == true }
                }
                .show()
        }

    }

    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
    }

    /**
     * Maps the picked display name back to a system type name. A pick equal to the current type
     * returns at once, with no dialog.
     */
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val item = parent!!.getItemAtPosition(pos).toString()

        val documentTypeSystemName = DocumentTypes.nameToDocumentType(item)

        val documentTypeTextView = findViewById<TextView>(R.id.document_type_text_view)


        if (document?.documentTypeSystemName == documentTypeSystemName) {
            return;
        }

        AlertDialog.Builder(this)
            .setTitle("Изменить тип документа")
            .setMessage("Вы уверены, что хотите изменить тип документа? Данные могут быть потеряны.")
            .setPositiveButton("Сохранить", DialogInterface.OnClickListener { dialog, id ->
                if (document != null) {

                    // On confirm, a document of the new type is built from the current one. It
                    // gets a bumped version and replaces the old one in storage.
                    val newDocument = DocumentTypes.replaceDocumentType(document!!, documentTypeSystemName)


                    newDocument.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1

                    // The index is looked up with the old document's id before the field is
                    // replaced just below.
                    var index = localStorageData.documents.indexOfLast { doc -> doc.id == document!!.id }


                    this.document = newDocument


                    findViewById<TextView>(R.id.document_type_text_view).setText(
                            DocumentTypes.documentTypeToName(
                                    newDocument.documentTypeSystemName
                            )
                    )

                    // Reuses the label captured before the dialog to retint it for the new type.
                    documentTypeTextView.getBackground()
                            .setColorFilter(
                                    DocumentTypes.getColor(newDocument.documentTypeSystemName),
                                    PorterDuff.Mode.SRC_IN
                            );

                    setupToolbarTitle()

                    // Written back after the views are updated, then saved and synced. The
                    // fragment is rebuilt for the new type.
                    localStorageData.documents[index] = newDocument

                    localStorageData.SaveToBook()
                    syncStorage()

                    setFragmentInContainer(DocumentFragmentFactory.createViewInfoFragment(document!!))

                }

                dialog.cancel()
            })
            .setNegativeButton("Отменить", DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
            }).show()
    }

    fun editDocumentButtonClicked(view: View) {
        val editDocument = document
        if (editDocument != null) {
            val myIntentEdit = Intent(this, EditDocumentActivity::class.java)
            myIntentEdit.putExtra("documentId", editDocument.id)
            // Started with EDIT_ACTION so that onActivityResult picks up the edited document.
            startActivityForResult(myIntentEdit, EDIT_ACTION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a successful edit that returns data. The edited document arrives serialised
        // under "DATA".
        if (requestCode == EDIT_ACTION && resultCode == Activity.RESULT_OK && data != null) {
            val newDocument = data!!.getSerializableExtra("DATA") as LoadedDocument
            // The face is chosen against the empty fields of before the edit, then they are taken
            // anew.
            updateDocument(newDocument)

            if (newDocument is IFilledDocumentInfo) {
                needUserHelp = !newDocument.isFilled
                emptyFields = newDocument.getEmptyFields()
            }

            // Rebuilds the info fragment so it shows the edited fields.
            setFragmentInContainer(DocumentFragmentFactory.createViewInfoFragment(newDocument))

        }
    }
}
