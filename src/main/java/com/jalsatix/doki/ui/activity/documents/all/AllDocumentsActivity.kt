/*
 * Lets a signed-in user pick images and uploads them through UploadFilesVM, then shows the outcome
 * and refreshes the recent-documents tab. The picker callbacks store how many images were chosen
 * in countToUpload and start the upload. The ViewModel's vmState then drives everything else: a
 * progress state opens a dialog whose text depends on that count, and success or error states
 * close it. Success also shows a result alert and reloads tab 0. A ban state closes the dialog and
 * logs the user out, and a finished sync reloads local data before the same refresh.
 */
package com.jalsatix.doki.ui.activity.documents.all

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.UploadResult
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.fromHtml
import com.jalsatix.doki.helpers.getPluralString
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.picker.BSImagePicker
import com.jalsatix.doki.ui.vm.UploadFilesVM
import com.jalsatix.doki.ui.vm.ViewModelState

class AllDocumentsActivity : AuthActivity(), BSImagePicker.OnSingleImageSelectedListener, BSImagePicker.OnMultiImageSelectedListener, BSImagePicker.ImageLoaderDelegate {

    /**
     * Number of images in the current upload: -1 for a single-image pick, or the list size for a
     * multi-pick. It is reset to 0 after a batch result or an error, and buildProgress reads it
     * when a ProgressState arrives.
     */
    private var countToUpload = 0
    private lateinit var viewModel: UploadFilesVM
    /**
     * Dialog currently on screen for the running upload; it stays null until the first
     * ProgressState.
     */
    private var progress: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_documents)

        initUI()

        viewModel =
            ViewModelProvider(this).get(UploadFilesVM::class.java)
        lifecycle.addObserver(viewModel)

        // With the activity as lifecycle owner, states arrive only while the screen is started,
        // and the observer is dropped when the activity is destroyed.
        viewModel.vmState.observe(this, Observer {
            when(it) {
                // Если загрузка на сервер прошла успешно
                is ViewModelState.SuccessState<*> ->{
                    progress?.dismiss()
                    (it.result as? UploadResult)?.let { uploadResult ->
                        showSuccessMessage(uploadResult.sent,uploadResult.notSent)
                        //  запрос обновления данных
                        countToUpload = 0
                        requestDocuments()
                    }
                }
                is ViewModelState.SuccessWithoutResult ->{
                    progress?.dismiss()
                    showSuccessMessage()
                    //  запрос обновления данных
                    requestDocuments()
                }
                // Если происходит загрузка
                is ViewModelState.ProgressState ->{
                    // The dialog text depends on countToUpload, so it must be set before
                    // uploadImage/uploadImages starts emitting states. A dialog already shown
                    // goes first.
                    progress?.dismiss()
                    // Example: picking 4 images sets countToUpload to 4 and gives the counted
                    // custom dialog, while a single pick sets it to -1 and gives the generic
                    // AlertManager dialog.
                    progress = buildProgress(countToUpload)
                    progress?.show()
                }
                // Обрабатываем ошибки
                is ViewModelState.ErrorState ->{
                    progress?.dismiss()
                    toastLong(it.errorText)
                    countToUpload = 0
                }
                // Если изображение слишком маленькое
                is ViewModelState.SmallImageError ->{
                    progress?.dismiss()
                    showToSmallMessage()
                }
                // bad rights
                is ViewModelState.BanState -> {
                    // cancel also fires any cancel listener before it closes the dialog, and the
                    // session is then ended through logOut.
                    progress?.cancel()
                    this.toast(it.errorText)
                    logOut()
                }
                else -> {}
            }
        })
    }

    override fun onSyncCompleted() {
        // Перепрочитать данные
        localStorageData = LocalStorageData()
        requestDocuments()
    }

    override fun onDestroy() {
        // A progress dialog still shown goes with the screen.
        progress?.dismiss()
        super.onDestroy()
    }

    private fun requestDocuments(){
        // Only tab 0 is refreshed, in the instance the fragment manager holds: after a recreation
        // that is the restored one, not the one in the adapter's list. setupAdapter needs that
        // fragment's view to exist already.
        supportFragmentManager.fragments.filterIsInstance<LastDocsFragment>().firstOrNull()?.setupAdapter(localStorageData)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    fun initUI() {

            // Установка адаптера вкладок
            val tabsFragmentAdapter = TabsFragmentAdapter(supportFragmentManager, listOf(LastDocsFragment(), TypesByFoldersFragment()), listOf("Последние", "По папкам"))
            // Tab 0 is LastDocsFragment, the only tab that requestDocuments refreshes.
            findViewById<ViewPager>(R.id.docsViewPager).adapter = tabsFragmentAdapter

            val tabLayout = findViewById<TabLayout>(R.id.last_documents_tab_layout)
            tabLayout.setupWithViewPager(findViewById(R.id.docsViewPager))

            // Нажатие на кнопку добавить
            findViewById<MaterialButton>(R.id.addButton).setOnClickListener {
                // The picker allows up to 15 images and reports back through this activity's
                // listener interfaces: a single image goes to onSingleImageSelected and several go
                // to onMultiImageSelected.
                BSImagePicker.Builder("com.jalsatix.doki.provider")
                    .isMultiSelect()
                    .setMaximumMultiSelectCount(15)
                    .setMultiSelectDoneTextColor(R.color.colorAccent)
                    .setTag("BSImagePicker")
                    .build().show(supportFragmentManager, "BSImagePicker")
            }
    }

    override fun onSingleImageSelected(uri: Uri, tag: String) {
        // -1 tells buildProgress to use the generic progress dialog, since there is no count to
        // show.
        countToUpload = -1
        viewModel.uploadImage(uri)
    }

    override fun onMultiImageSelected(uriList: MutableList<Uri>, tag: String) {
        // Example: 3 URIs give countToUpload 3, and the dialog then shows the plural text for 3
        // documents.
        countToUpload = uriList.size
        viewModel.uploadImages(uriList)
    }

    override fun loadImage(imageUri: Uri, ivImage: ImageView) {
        // Glide ties the thumbnail load to this activity's lifecycle.
        Glide.with(this).load(imageUri).into(ivImage)
    }

    // строит прогресс дилог
    fun buildProgress(count: Int = -1) : AlertDialog{
        // Only -1 selects the generic dialog; any other value, 0 included, gets the counted
        // message.
        return if(count != -1){
            // сообщение о том, что загрузка началась
            val contentView = layoutInflater.inflate(R.layout.progress_content, null)
            val msg = contentView.findViewById<TextView>(R.id.loading_msg)
            // fromHtml makes any markup in the formatted string render as styled text.
            msg.text = getString(R.string.import_started,
                getPluralString(
                    R.plurals.documents_import,
                    (count)))
                .fromHtml()
            AlertDialog
                .Builder(this)
                .setTitle(R.string.import_title)
                .setView(contentView)
                .setCancelable(false)
                .create()
        }else{
             AlertManager.buildProgress(this)
                .setTitle(R.string.import_title)
                .create()
        }
    }

    // сообщение об успешно загруженном файле
    fun showSuccessMessage(){
        AlertManager.buildAlert(this,
            R.string.import_title,
            R.string.document_recieved_and_saved,
            R.string.ok_action,
            DialogInterface.OnClickListener{ dialog, which ->
                dialog.cancel()
            }).show()
    }

    // сообщение, о том, что изображение слишком маленькое
    fun showToSmallMessage(){
        AlertManager.buildAlert(this,
            R.string.attention,
            R.string.image_size_to_small,
            R.string.ok_action,
            DialogInterface.OnClickListener{ dialog, which ->
                dialog.cancel()
            }).show()
    }

    // сообщение о неподдерживаемом формате
    fun showMessageNotSupportedFormat(){
        AlertManager.buildAlert(this,
            R.string.attention,
            R.string.not_supported_format,
            R.string.ok_action,
            DialogInterface.OnClickListener{ dialog, which ->
                dialog.cancel()
            }).show()
    }


    // сообщение об успешно загруженных файлах
    fun showSuccessMessage(sent: Int, notSent: Int) {
        // Example: sent=5 and notSent=2 give the finish text with the plural for 5, then the
        // rejected text with the plural for 2, then the availability note. When notSent is 0 the
        // middle part is left out, and each part is joined with a single space.
        var message = getString(R.string.images_import_finish,
            getPluralString(
                R.plurals.documents_import,
                sent)
        )
        message += if (notSent > 0) {
            " ${getString(R.string.rejected_images,
                getPluralString(
                    R.plurals.pictures_import,
                    notSent))}"
        } else { "" }
        message += " ${getString(R.string.will_be_available_soon)}"

        // This call uses the overload that takes the already formatted strings instead of resource
        // ids.
        AlertManager.buildAlert(this,
            title = getString(R.string.import_title),
            message = message,
            positiveButton = getString(R.string.ok_action),
            positiveListener =  DialogInterface.OnClickListener{ dialog, which ->
                dialog.cancel()
            }).show()
    }
}
