/*
 * Shows the user's document packs in a one-column list and lets them open, share, rename, delete,
 * activate or create packs, plus expand or collapse a tutorial text. Pack data lives in the
 * inherited localStorageData. Each change edits the pack objects in place, sets fieldsDataVersion
 * to one above calculateMaxFieldVersion(), calls SaveToBook and then redraws the list, either
 * fully or only the cards it touched. The adapter is built on the first onResume and reused after
 * that. Its click listeners are attached in onResume and cleared in onStop, so card taps reach
 * this activity only while it is started.
 */
package com.jalsatix.doki.ui.activity.documents

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentModifyClickListener
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.interfaces.Callback
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.adapters.DocumentPacksCardRecyclerViewAdapter
import com.jalsatix.doki.ui.dialogs.EditPackNameDialog

import java.io.File
import java.util.UUID

class DocumentPacksActivity : AuthActivity(), OnDocumentPackClickListener, OnDocumentModifyClickListener {
    /**
     * Assigned in initUI during onCreate; both refresh methods read it, so they must not run
     * before onCreate.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Null until the first displayDocumentPacks call; after that the same instance is only
     * refilled through refreshData.
     */
    var listAdapter: DocumentPacksCardRecyclerViewAdapter? = null

    /**
     * Holds the tutorial text's height from its first layout and is the target when expanding; it
     * stays 0 if the toggle is pressed before that post runs.
     */
    var defaultTutorialHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_packs)
        initUI()

    }

    /**
     * Rebinds the list on every return so edits made on other screens show up; listeners are set
     * after binding because the first resume is what creates the adapter.
     */
    override fun onResume() {
        super.onResume()
        displayDocumentPacks()
        listAdapter?.clickListener = this
        listAdapter?.modifyClickListener = this
    }

    /**
     * Detaches the adapter from this activity so taps are ignored while it is stopped.
     */
    override fun onStop() {
        super.onStop()
        listAdapter?.clickListener = null
        listAdapter?.modifyClickListener = null
    }

    /**
     * Replaces the shared localStorageData with a new instance after a sync and redraws every card
     * from it.
     */
    override fun onSyncCompleted() {
        localStorageData = LocalStorageData()
        refreshDocumentPacks(localStorageData)
    }

    /**
     * The safe cast yields null before an adapter is set, and the call is then skipped.
     */
    fun refreshDocumentPacks(localStorageData: LocalStorageData) {
        (recyclerView.adapter as DocumentPacksCardRecyclerViewAdapter?)?.refreshData(
            localStorageData.notDeletedWithoutOtherDocumentPacks.toMutableList(),
            localStorageData
        )
    }

    /**
     * Redraws only the given packs, taking each position from notDeletedWithoutOtherDocumentPacks;
     * this assumes the adapter lists packs in that same order, e.g. a pack at index 2 there is
     * redrawn at row 2.
     */
    fun refreshDocumentPack(
        localStorageData: LocalStorageData,
        documentPacksToUpdate: List<DocumentPack>
    ) {
        (recyclerView.adapter as DocumentPacksCardRecyclerViewAdapter?)?.let { adapter ->
            for (documentPack in documentPacksToUpdate)
                adapter.notifyItemChanged(
                    localStorageData.notDeletedWithoutOtherDocumentPacks.indexOf(documentPack)
                )
        }
    }

    /**
     * The personal pack opens PersonalPackTypesActivity and every other pack opens
     * PackDocumentsActivity; both receive the id under "documentPackId". A null pack throws at the
     * !!.
     */
    override fun onItemClick(documentPack: DocumentPack?) {
        if (documentPack!!.id != localStorageData.personalDocumentPack.id) {
            val intent = Intent(this, PackDocumentsActivity::class.java)
            intent.putExtra("documentPackId", documentPack.id)
            startActivity(intent)
        } else {
            val intent = Intent(this, PersonalPackTypesActivity::class.java)
            intent.putExtra("documentPackId", documentPack.id)
            startActivity(intent)
        }
    }

    override fun onShareButtonClick(documentPack: DocumentPack?) {
        if (documentPack == null)
            return
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putExtra(
                Intent.EXTRA_SUBJECT,
                "Файлы из пакета ${documentPack.name}"
            )
            type = "image/*"
        }

        // Each document must have at least one file in filesDir whose name without extension
        // starts with its id and "_", because first() throws when nothing matches. If several
        // files match, the first one listed is shared.
        val loadedDocuments = localStorageData.notDeletedDocuments.filter {
            it.documentPackIds.contains(documentPack.id)
        }
        // Sized to the document count because exactly one file is added per document.
        val filesToShare = ArrayList<File>(loadedDocuments.size)

        for (loadedDocument in loadedDocuments) {
            filesToShare.add(
                filesDir.listFiles { _, s ->
                    s != null && File(s).nameWithoutExtension.startsWith(loadedDocument.id + "_")
                }!!.first()
            )
        }

        val files = ArrayList<Uri>()
        for (file in filesToShare) {
            // FileProvider.getUriForFile throws IllegalArgumentException if the authority or the
            // file's directory is not configured for this provider.
            files.add(FileProvider.getUriForFile(this, "com.jalsatix.doki.provider", file))
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)

        // A null chooser title leaves the system's default heading.
        startActivity(
            Intent.createChooser(
                shareIntent,
                null
            )
        )
    }

    /**
     * A soft delete: the pack gets a deletion time and its documents stay. The confirm handler
     * dereferences documentPack with !!, so a null pack throws only after the user confirms.
     */
    override fun onDeleteButtonClick(documentPack: DocumentPack?) {
        AlertDialog.Builder(this)
            .setTitle("Удаление пакета документов")
            .setMessage("Пакет будет удален, при этом документы останутся.")
            .setPositiveButton("Удалить") { dialog, _ ->

                val documentPackDocuments = localStorageData.notDeletedDocuments.filter {
                    it.documentPackIds.contains(documentPack!!.id)
                }
                // Documents left without any pack are moved to the "other" pack
                for (documentPackDocument in documentPackDocuments) {
                    // Example: a document in packs [A, B] becomes [B] when A is deleted; one in
                    // [A] alone becomes [] and then receives the "other" pack id.
                    documentPackDocument.documentPackIds.remove(documentPack!!.id)
                    if (!documentPackDocument.documentPackIds.any()) {
                        documentPackDocument.documentPackIds.add(localStorageData.otherDocumentPack.id)
                    }
                }


                // single() throws unless exactly one not-deleted pack has this id.
                val documentPackToDelete =
                    localStorageData.notDeletedDocumentPacks.single { it.id == documentPack!!.id }
                documentPackToDelete.dateTimeDeletedUnix = System.currentTimeMillis()
                // Raising the version above every current one marks this pack as the newest change
                // for later syncing.
                documentPackToDelete.fieldsDataVersion =
                    localStorageData.calculateMaxFieldVersion() + 1

                localStorageData.SaveToBook()

                // A full refresh is used because the deleted pack must vanish from the list, which
                // a per-item redraw would not do.
                refreshDocumentPacks(localStorageData)

                dialog.cancel()
            }
            .setNegativeButton("Отменить") { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    /**
     * The branch is chosen by the tapped pack's isActive flag. The first branch makes the pack
     * active, the second stops it being active, and each asks for confirmation before anything
     * changes.
     */
    override fun onSetActiveButtonClick(documentPack: DocumentPack?) {
        if (documentPack != null && !documentPack.isActive) {
            AlertManager.buildAlert(
                this,
                "Выбор активного пакета документов",
                "Пакет документов будет назначен как активный, все новые документы будут добавлены в него."
            )
                .setPositiveButton(R.string.save_action) { dialog, _ ->
                    val oldActiveDocumentPack = localStorageData.activeDocumentPack
                    // The pack is looked up again in storage by id, and the storage copy's
                    // isActive decides the step. If it is already active it is switched off;
                    // otherwise it becomes localStorageData.activeDocumentPack.
                    val newActiveDocumentPack =
                        localStorageData.notDeletedDocumentPacks.single { it.id == documentPack.id }
                    if (newActiveDocumentPack.isActive) {
                        newActiveDocumentPack.isActive = false
                    } else {
                        localStorageData.activeDocumentPack = newActiveDocumentPack
                    }

                    newActiveDocumentPack.fieldsDataVersion =
                        localStorageData.calculateMaxFieldVersion() + 1
                    localStorageData.SaveToBook()

                    // Both the previously active pack and the chosen one are redrawn, so the old
                    // card loses its active look and the new one gains it.
                    refreshDocumentPack(
                        localStorageData,
                        listOf(oldActiveDocumentPack, newActiveDocumentPack)
                    )

                    // After saving, a sync is started when the network state allows it.
                    checkNetworkStateAndSync()
                }
                .setNegativeButton(R.string.cancel_action) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        } else if (documentPack != null && documentPack.isActive) {
            AlertManager.buildAlert(
                this,
                "Вы уверены?",
                "Пакет документов больше не будет активным."
            )
                .setPositiveButton(R.string.save_action) { dialog, _ ->
                    val oldActiveDocumentPack = localStorageData.activeDocumentPack
                    // Same lookup as above: an active storage copy is switched off; otherwise the
                    // active pack is set to the "other" pack.
                    val newActiveDocumentPack =
                        localStorageData.notDeletedDocumentPacks.single { it.id == documentPack.id }
                    if (newActiveDocumentPack.isActive) {
                        newActiveDocumentPack.isActive = false
                    } else {
                        localStorageData.activeDocumentPack = localStorageData.otherDocumentPack
                    }

                    newActiveDocumentPack.fieldsDataVersion =
                        localStorageData.calculateMaxFieldVersion() + 1
                    localStorageData.SaveToBook()

                    refreshDocumentPack(
                        localStorageData,
                        listOf(oldActiveDocumentPack, newActiveDocumentPack)
                    )

                    checkNetworkStateAndSync()
                }
                .setNegativeButton(R.string.cancel_action) { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        }
    }

    /**
     * Opens a rename dialog filled with the current name; the callback runs only when the dialog
     * saves.
     */
    override fun onEditButtonClick(documentPack: DocumentPack?) {
        val editPackNameDialog = EditPackNameDialog(this, documentPack?.name)

        editPackNameDialog.setSaveCallback(Callback { value ->
            val documentPackToUpdate =
                localStorageData.notDeletedDocumentPacks.single { it.id == documentPack!!.id }
            // The new value is stored as given, with no empty or duplicate check here.
            documentPackToUpdate.name = value
            documentPackToUpdate.fieldsDataVersion =
                localStorageData.calculateMaxFieldVersion() + 1
            localStorageData.SaveToBook()

            // Every listed pack is redrawn, not just the renamed one.
            refreshDocumentPack(
                localStorageData, localStorageData.notDeletedWithoutOtherDocumentPacks.toMutableList()
            )
        })

        editPackNameDialog.show()
    }

    /**
     * Binding runs synchronously, so the progress bar is shown and hidden within the same call.
     */
    private fun displayDocumentPacks() {
        this.showProgressBar()
        this.dataBindDocumentPacks(
            localStorageData.notDeletedWithoutOtherDocumentPacks.toMutableList(), localStorageData
        )
        this.hideProgressBar()
    }

    /**
     * The first call creates the adapter with the list; later calls refill the existing one. The
     * adapter is reassigned to the RecyclerView either way.
     */
    private fun dataBindDocumentPacks(
        documentPacks: MutableList<DocumentPack>,
        localStorageData: LocalStorageData
    ) {
        if (listAdapter == null)
            listAdapter = DocumentPacksCardRecyclerViewAdapter(this, documentPacks, localStorageData)
        else {
            listAdapter?.refreshData(documentPacks, localStorageData)
        }

        recyclerView.adapter = listAdapter
    }

    /**
     * Builds a dialog with one text field and creates a new pack with the entered name.
     */
    fun addDocumentPackButtonClicked(view: View) {
        val context = this

        val documentPackNameEditText =
            EditText(ContextThemeWrapper(context, R.style.Doki_ModalTextField)).apply {
                hint = "Название пакета"
            }

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin =
                documentPackNameEditText.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_margin_top)
            bottomMargin =
                documentPackNameEditText.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_margin_bottom)
            leftMargin =
                documentPackNameEditText.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_margin_left)
            rightMargin =
                documentPackNameEditText.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_margin_right)
        }

        documentPackNameEditText.layoutParams = layoutParams
        // The field is wrapped in a LinearLayout so the margins in its LinearLayout.LayoutParams
        // take effect.
        val container = LinearLayout(context)
        container.addView(documentPackNameEditText)

        val dialog = AlertDialog.Builder(context)
            .setTitle("Новый пакет документов")
            .setMessage("Задайте название пакета. В названии могут быть только буквы и символы “.” “-”, пробелы не допускаются.")
            // The button's own listener is set once the dialog shows, so a refused name keeps the
            // dialog open with its error.
            .setPositiveButton("Создать", null)
            .setNegativeButton("Отменить") { dialog, _ ->
                dialog.cancel()
            }
            .setView(container)
            .show()
        // getButton gives a button only once the dialog is shown, which is why this listener is
        // attached after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The input is trimmed, so a name of only spaces counts as empty. Only emptiness and
            // an exact, case-sensitive duplicate are checked before creating.
            val documentPackName = documentPackNameEditText.text?.trim().toString()
            if (documentPackName.length == 0)
                documentPackNameEditText.error = "Поле не может быть пустым"
            else {
                // Only packs that are not deleted are compared, so the name of a deleted pack can
                // be used again.
                var isDocumentPackExists =
                    localStorageData.notDeletedDocumentPacks.any { it.name == documentPackName }
                if (isDocumentPackExists) {
                    documentPackNameEditText.error = "Пакет с таким именем уже существует"
                } else {
                    // The id is a random UUID and the third argument is the current time in
                    // milliseconds.
                    val newDocumentPack =
                        DocumentPack(
                            UUID.randomUUID().toString(),
                            documentPackName,
                            System.currentTimeMillis()
                        )
                    newDocumentPack.fieldsDataVersion =
                        localStorageData.calculateMaxFieldVersion() + 1
                    // The pack is added to the full documentPacks list and saved; the full refresh
                    // then makes it appear in the list.
                    localStorageData.documentPacks.add(newDocumentPack)
                    localStorageData.SaveToBook()

                    refreshDocumentPacks(localStorageData)
                    dialog.cancel()
                }
            }
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Back always just closes this screen.
     */
    override fun onBackPressed() {
        finish()
    }

    fun initUI() {
        this.initAppBar()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.apply {
            // Card sizes do not change the RecyclerView's own size, so layout passes can be
            // skipped when items change.
            setHasFixedSize(true)
            // A span count of 1 gives a single column of cards.
            layoutManager = GridLayoutManager(applicationContext, 1)
        }

        this.findViewById<FloatingActionButton>(R.id.addDocumentPackButton).setOnClickListener {
            addDocumentPackButtonClicked(
                it
            )
        }

        // post runs after the first layout pass, when measuredHeight holds the real height and not
        // 0.
        this.findViewById<TextView>(R.id.tutorialTV).post {
            defaultTutorialHeight = findViewById<TextView>(R.id.tutorialTV).measuredHeight
        }
        findViewById<TextView>(R.id.showHideBtn).setOnClickListener { toggleTutorialState() }
    }

    /**
     * A measured height above 0 means the text is expanded. The arrow and label then switch to
     * their collapsed state and the height animates to 0; otherwise they show the hide label and
     * the height grows back.
     */
    private fun toggleTutorialState() {
        val currentHeight = findViewById<TextView>(R.id.tutorialTV).measuredHeight

        if (currentHeight > 0) {
            findViewById<AppCompatImageView>(R.id.tutorialArrowImage).setImageResource(R.drawable.ic_doki_arrow_down)
            findViewById<TextView>(R.id.showHideBtn).setText(R.string.more_about_packets)
        } else {
            findViewById<TextView>(R.id.showHideBtn).setText(R.string.hide_action)
            findViewById<AppCompatImageView>(R.id.tutorialArrowImage).setImageResource(R.drawable.ic_doki_arrow_top)
        }

        toggleTutorialHeight(currentHeight)
    }

    private fun toggleTutorialHeight(currentHeight: Int) {
        // Example: an expanded 240 px text animates 240 to 0, and a collapsed one animates 0 to
        // defaultTutorialHeight over 500 ms.
        val animator = ValueAnimator.ofInt(
            currentHeight,
            if (currentHeight > 0) 0 else defaultTutorialHeight
        ).setDuration(500).apply {
            addUpdateListener { animation ->
                val value = animation.animatedValue as Int

                // Each frame writes the value into the layout height and requests a new layout so
                // the change is drawn.
                findViewById<TextView>(R.id.tutorialTV).layoutParams.height = value
                findViewById<TextView>(R.id.tutorialTV).requestLayout()
            }
        }

        // The AnimatorSet carries the accelerate-decelerate interpolator that the single height
        // animator plays with.
        AnimatorSet().apply {
            interpolator = AccelerateDecelerateInterpolator()
            play(animator)
        }.apply {
            start()
        }
    }
}
