/*
 * Shows the documents of one document pack in a two-column grid and lets the user rename the pack,
 * delete it or make it active. onCreate reads the pack id from the intent and builds the inherited
 * localStorageData field. onResume builds a new adapter from that data, while onSyncCompleted
 * reloads the data and refreshes the existing adapter in place. Each dialog handler changes the
 * pack inside localStorageData and then calls SaveToBook to persist it.
 */
package com.jalsatix.doki.ui.activity.documents

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentsCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.GridItemDecoration

class PackDocumentsActivity: AuthActivity(), LoadedDocument.OnDocumentClickListener {

    /**
     * Set in onCreate from the required "documentPackId" extra. Every document filter and pack
     * lookup here compares against it, so reading it before onCreate throws.
     */
    private lateinit var documentPackId: String

    fun initUI() {
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 2)
        recyclerView.layoutManager = layoutManager

        // Adds 24-unit spacing on three sides of each grid cell and none on the fourth.
        recyclerView.addItemDecoration(GridItemDecoration(24, 24, 24, 0))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the adapter from the current localStorageData each time the screen returns to
        // the foreground.
        displayDocuments()
    }

    override fun onSyncCompleted() {
        // A fresh LocalStorageData picks up whatever the sync stored. The existing adapter is then
        // updated instead of being replaced.
        localStorageData = LocalStorageData()
        refreshDocuments(localStorageData)
    }

    /**
     * The parameter shadows the field. Documents are filtered from this.localStorageData, and the
     * parameter is only passed to refreshData. When called from onSyncCompleted, both are the same
     * object.
     */
    fun refreshDocuments(localStorageData: LocalStorageData) {
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        // If no adapter has been set yet, nothing happens.
        recyclerView.adapter?.let { adapter ->
            (adapter as DocumentsCardRecyclerViewAdapter).refreshData(this.localStorageData.notDeletedDocuments.filter { it.documentPackIds.contains(documentPackId) }.toMutableList(), localStorageData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pack_documents)
        localStorageData = LocalStorageData()
        // The !! throws if the activity was started without the extra.
        documentPackId = intent.getStringExtra("documentPackId")!!
        initUI()
    }

    fun displayDocuments() {
        val documents = localStorageData.notDeletedDocuments.filter { it.documentPackIds.contains(documentPackId) }
        databindDocuments(documents)
    }

    fun databindDocuments(documents: List<LoadedDocument>) {
        // Wraps each document as a TreeItem labelled with its name and a null third argument. The
        // new adapter receives this fresh list.
        val treeItems = documents.map { TreeItem<LoadedDocument>(it, it.documentName, null) }.toMutableList()

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        val adapter = DocumentsCardRecyclerViewAdapter(treeItems, localStorageData, this)
        recyclerView.adapter = adapter
    }

    fun deleteButtonClicked(view: View) {
        val builder = AlertDialog.Builder(this)
            .setTitle("Пакет будет удален, при этом документы останутся.")
            .setPositiveButton("Удалить") { dialog, _ ->

                val documents = localStorageData.notDeletedDocuments.filter { it.documentPackIds.contains(documentPackId) }
                // Detaches each member from this pack. A document left with no pack is moved to
                // otherDocumentPack, so its ids go from [this pack] to [] and then to
                // [otherDocumentPack.id].
                for (document in documents) {
                    document.documentPackIds.remove(documentPackId)
                    if (!document.documentPackIds.any()) {
                        // если вдруг лист пустой, значит, документ остался без пакета
                        // положим документ в otherDocumentPack
                        document.documentPackIds.add(localStorageData.otherDocumentPack.id)
                    }
                }

                // single throws unless exactly one non-deleted pack has this id. Deletion is soft:
                // the pack only gets a deletion timestamp, and its version is set one above the
                // current maximum (max 41 gives 42).
                var documentPack = localStorageData.notDeletedDocumentPacks.single { it.id == documentPackId }
                documentPack.dateTimeDeletedUnix = System.currentTimeMillis()
                documentPack.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
                localStorageData.SaveToBook()

                dialog.cancel()

                // Closes the screen, since the pack it showed is now deleted.
                finish()
            }
            .setNegativeButton("Отменить" ) { dialog, _ ->
                dialog.cancel()
            }
        builder.show()
    }

    fun editButtonClicked(view: View) {
        val editDocumentPackField = EditText(ContextThemeWrapper(this, R.style.Doki_ModalTextField))
        editDocumentPackField.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val editFieldContainer = TextInputLayout(ContextThemeWrapper(this, R.style.Doki_ModalTextFieldContainer))
        editFieldContainer.hint = "Название пакета"
        editFieldContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        editFieldContainer.addView(editDocumentPackField)

        val builder = AlertDialog.Builder(this)
            .setTitle("Вы можете изменить название пакета или удалить его. В названии могут быть только буквы и символы “.” “-”, пробелы не допускаются.")
            // The button's own listener is set once the dialog shows, so a refused name keeps the
            // dialog open with its error.
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отменить" ) { dialog, id ->
                dialog.cancel()
            }
            .setView(editFieldContainer)
        val dialog = builder.show()
        // The trimmed name is rejected if it is empty or already used by any non-deleted pack,
        // including this one, so saving an unchanged name shows the duplicate error. Only a valid
        // name is saved with a bumped version and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

            val name = editDocumentPackField.text.trim().toString()
            if (name.isEmpty()) {
                editDocumentPackField.error = "Поле не может быть пустым"
            } else if (localStorageData.notDeletedDocumentPacks.any { pack -> pack.name == name }) {
                editDocumentPackField.error = "Пакет с таким именем уже существует"
            } else {
                var documentPack = localStorageData.notDeletedDocumentPacks.single { it.id == documentPackId }
                documentPack.name = name
                documentPack.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
                localStorageData.SaveToBook()

                dialog.cancel()
            }
        }
    }

    override fun onItemClick(document: LoadedDocument?) {
        val intent = Intent(this, ViewDocumentActivity::class.java)
        // The !! throws if the adapter reports a null document. ViewDocumentActivity receives only
        // the document id.
        intent.putExtra("documentId", document!!.id)
        startActivity(intent)
    }

    fun setActiveButtonClicked(view: View) {
        val builder = AlertDialog.Builder(this)
            .setTitle("Пакет документов будет назначен как активный, все новые документы будут добавлены в него.")
            .setPositiveButton("Сохранить") { _, _ ->

                var documentPack = localStorageData.notDeletedDocumentPacks.single { it.id == documentPackId }
                // Only the active pack reference is replaced and saved. The pack's
                // fieldsDataVersion is not bumped, unlike in rename and delete.
                localStorageData.activeDocumentPack = documentPack
                localStorageData.SaveToBook()

            }
            .setNegativeButton("Отменить" ) { dialog, id ->
                dialog.cancel()
            }
        builder.show()
    }

    fun backButtonClicked(view: android.view.View) {
        // Routes the on-screen back button through the same path as the system back action.
        onBackPressed()
    }

    /**
     * Skips the default back handling and simply finishes the activity.
     */
    override fun onBackPressed() {
        finish()
    }
}
