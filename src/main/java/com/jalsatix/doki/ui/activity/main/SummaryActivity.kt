/*
 * Main summary screen. On creation it builds the layout and logs a creation event. It checks
 * storage permissions before file scanning is scheduled, sends the push token to the server, and
 * stores the first launch time. If the launching intent names a document, it opens that document,
 * syncing first when the document is not stored locally. Each onResume and each completed sync
 * rebinds the profile name, the five newest documents, the two newest packs and the notification
 * dot from localStorageData. An empty search field starts voice input, and the recognized text
 * then goes through the same path to SearchActivity as a typed query. Card and button clicks start
 * other activities, and opening any pack other than the personal one needs internet.
 */
package com.jalsatix.doki.ui.activity.main

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.network.retrofit.DokiMainApi
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.network.yandex.MyAppMetrica
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.base.SearchBaseActivity
import com.jalsatix.doki.ui.activity.documents.DocumentPacksActivity
import com.jalsatix.doki.ui.activity.documents.PackDocumentsActivity
import com.jalsatix.doki.ui.activity.documents.PersonalPackTypesActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.SummaryDocumentPacksCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.SummaryDocumentsCardRecyclerViewAdapter
import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.system.exitProcess

/**
 * The activity implements both click-listener interfaces so it can be passed as the listener to
 * the two card adapters; document clicks and pack clicks arrive at the two onItemClick overloads.
 */
class SummaryActivity : AuthActivity(),
    LoadedDocument.OnDocumentClickListener,
    OnDocumentPackClickListener {
    /**
     * Null until onCreate assigns it; logSummaryCreatedEvent uses a safe call, so calling it
     * earlier logs nothing.
     */
    var logger: AppEventsLogger? = null

    /**
     * Looks up every view by id, so it must run after setContentView. It only sets layout
     * managers: adapters are attached in updateData, so the lists stay empty until onResume or a
     * completed sync.
     */
    fun initUI() {
        initAppBar()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val documentsRecyclerView = findViewById<RecyclerView>(R.id.last_documents_recycler_view)
        // Recent documents scroll sideways in one row, while the packs list below scrolls
        // vertically.
        documentsRecyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        val documentPacksRecyclerView =
            findViewById<RecyclerView>(R.id.document_packs_recycler_view)
        documentPacksRecyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        // событие клика по кнопке - поиска документа
        val search_text_field = findViewById<TextInputLayout>(R.id.documents_search_textfield)
        // The end icon has two roles, chosen by the field's text at click time: with empty text it
        // starts voice recognition, otherwise it submits the typed query.
        search_text_field.setEndIconOnClickListener { v ->
            val text = findViewById<EditText>(R.id.documentsSearchEdittext).text
            if (text.isEmpty()) {
                startSpeechToText(v)
            } else {
                searchClicked()
            }
        }

        // Keeps the icon in step with the click rule above: a null or empty text shows the voice
        // icon, and any other text shows the search icon.
        findViewById<TextView>(R.id.documentsSearchEdittext).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty())
                    findViewById<TextInputLayout>(R.id.documents_search_textfield).endIconDrawable =
                        this@SummaryActivity.getDrawable(R.drawable.ic_doki_find_by_voice)
                else
                    findViewById<TextInputLayout>(R.id.documents_search_textfield).endIconDrawable =
                        this@SummaryActivity.getDrawable(R.drawable.ic_doki_find_search)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    fun logSummaryCreatedEvent() {
        logger?.logEvent("SummaryActivity created")
    }

    /**
     * Sends the raw text, even if empty or only spaces, under the key "SEARCH_TEXT". It is called
     * from the end icon only when the text is non-empty, but onActivityResult calls it directly.
     */
    fun searchClicked() {
        val searchEditText = findViewById<EditText>(R.id.documentsSearchEdittext)
        val searchQuery = searchEditText.text.toString()

        val searchActivytyIntent = Intent(this, SearchActivity::class.java)
        searchActivytyIntent.putExtra("SEARCH_TEXT", searchQuery);

        this.startActivity(searchActivytyIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_summary)
        setSupportActionBar(findViewById(R.id.bottom_app_bar))

        // The logger has to be created before logSummaryCreatedEvent, or the event would be
        // dropped by the safe call.
        logger = AppEventsLogger.newLogger(this);
        logSummaryCreatedEvent()

        initUI()
        // May show the system permission dialog; in that case scanning starts from
        // onRequestPermissionsResult and not here.
        startScanFilesIfPermissionsGrantedOrRequestIt()

        initFcmAndSendTokenOnServer()

        // Seconds since the epoch, for example 1700000000123 ms becomes 1700000000. It is written
        // only when the key is absent, so later launches keep the first value.
        val currentDate = System.currentTimeMillis() / 1000;
        if (Paper.book().read<Long>("APP_INSTALLED_DATETIME", null) == null)
            Paper.book().write<Long>("APP_INSTALLED_DATETIME", currentDate)


        // открытие документа по id, переданному в интенте
        if (intent.getStringExtra("documentId") != null) {
            val docId = intent.getStringExtra("documentId")
            val openDocActivityIntent = Intent(this, ViewDocumentActivity::class.java)
            openDocActivityIntent.putExtra("documentId", docId)

            // A document already among the local non-deleted documents opens at once without a
            // sync; otherwise a sync is started in the hope that it brings the document.
            val currentDocumentInList =
                localStorageData
                    .notDeletedDocuments
                    .any { it.id == docId }
            if (currentDocumentInList) {
                this.startActivity(openDocActivityIntent)
            } else {
                // загрузка с сервера
                val progress = AlertManager.buildProgress(this).create()
                progress.show()

                val loadedListener = object : SyncServerAdapter.OnSyncCompletedListener {
                    // On completion the viewer is opened whether or not the sync brought the
                    // document; on error only the progress dialog is closed and nothing is opened.
                    override fun onSyncCompleted() {
                        progress.dismiss()
                        this@SummaryActivity.startActivity(openDocActivityIntent)
                    }
                }

                val errorListener = object : SyncServerAdapter.OnSyncErrorListener {
                    override fun onSyncError(error: String) {
                        progress.dismiss()
                    }
                }

                // Both listeners are added before syncStorage is called, so a sync that finishes
                // quickly still reaches them.
                SyncServerAdapter.syncCompletedListeners.add(loadedListener)
                SyncServerAdapter.syncErrorListeners.add(errorListener)
                syncStorage()
                // Removes the id from this activity's intent, so later reads of the extra in this
                // instance return null. Only the sync path does this; the local path leaves the
                // extra in place.
                intent.removeExtra("documentId")
            }
        }
    }

    /**
     * Runs the base handling first, then rebinds all summary views from the updated local storage.
     */
    override fun onSyncCompleted() {
        super.onSyncCompleted()
        updateData()
    }

    /**
     * Rebuilds everything from scratch each time, creating new adapters instead of updating the
     * existing ones.
     */
    fun updateData() {
        val profileData = localStorageData.profileData
        if (profileData != null) {
            // Null name parts become empty strings while both spaces stay, so first "Ivan",
            // patronymic null and last "Petrov" gives "Ivan  Petrov" with a double space. Without
            // profile data the text view keeps its previous text.
            val fio =
                (profileData.firstName ?: "") +
                        " " +
                        (profileData.patronymicName ?: "") +
                        " " +
                        (profileData.lastName ?: "")
            val user_name_text_view = findViewById<TextView>(R.id.fio_text_view)
            user_name_text_view.text = fio
        }

        databindDocuments()
        databindDocumentPacks()

        //находим кнопку и ставим ей видимость на основе локального хранилища
        val notificationsDot = findViewById<View>(R.id.notificationsDot)
        // GONE removes the dot from the layout entirely instead of just hiding it.
        notificationsDot.visibility = if (localStorageData.showNotificationsIndicator(
                this@SummaryActivity
            )
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Runs after onCreate and again on every return from a child activity, so the lists reflect
     * changes made there.
     */
    override fun onResume() {
        super.onResume()
        updateData()
        setBottomAppBarImageButtonActive(bottomAppBarMainLogoImageButton)
    }

    //отправляем token android-устройства на сервер
    fun initFcmAndSendTokenOnServer() {
        // Firebase is initialized before FirebaseInstanceId.getInstance is called.
        FirebaseApp.initializeApp(this);

        val firebaseInstanceId = FirebaseInstanceId.getInstance()

        // Retrieve push notifications token from the firebase
        firebaseInstanceId.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            // A failed task or a null token ends the callback without sending anything.
            val token = task.result?.token
            token?.let {
                logd("firebase token received")

                // Kotlin string concatenation turns null parts into the text "null", so with no
                // profile data this becomes "null null null".
                val deviceId =
                    localStorageData.profileData?.phoneNumber + " " + localStorageData.profileData?.email + " " + localStorageData.profileData?.fullName
                MyAppMetrica.Instance.sendPushTokenEvent(deviceId, token)

                val dokiMainClient: DokiMainApi =
                    DokiMainClient.Factory.create(UserConfig.getServerUrl())
                val sendPushTokenMethod = dokiMainClient.sendPushToken(it)

                // The request runs on the io scheduler with its result on the main thread. Success
                // is ignored, and an error is only printed, with no retry.
                sendPushTokenMethod
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        Action {},
                        Consumer<Throwable> { throwable -> throwable.printStackTrace() })
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the storage request made in startScanFilesIfPermissionsGrantedOrRequestIt is
        // handled. Only grantResults[0] is examined, which is READ when READ was missing,
        // otherwise WRITE.
        if (requestCode == CameraActivity.PERMISSIONS_EXTERNAL_STORAGE_RESULT) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                // зупускаем сбор картинок
                alarmManagerController.ScanFilesSchedule()
            } else {
                // permission denied
                val builder = AlertDialog.Builder(this)
                // Refusal offers only an OK button, which sends the task to the back and ends the
                // process with status -1.
                builder.setTitle("Ошибка")
                builder.setMessage("Для работы приложения необходимо предоставить права доступа к файловой системе.")
                builder.setPositiveButton(
                    "OK"
                ) { _: DialogInterface, _: Int ->
                    //exit the app if there's permission denial
                    moveTaskToBack(true)
                    exitProcess(-1)
                }

                // Show dialog.
                val alert = builder.create()
                alert.show()
            }
        }
    }

    /**
     * Collects only the permissions not yet granted. If both are granted, no dialog appears and
     * scanning is scheduled at once.
     */
    fun startScanFilesIfPermissionsGrantedOrRequestIt() {
        // проверка разрешений
        // storage
        val requiredPermissions = ArrayList<String>()
        val readPermissionResult =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (readPermissionResult != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        val writePermissionResult =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writePermissionResult != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (requiredPermissions.any())
            // The request code is CameraActivity's constant, the same value that
            // onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(
                this,
                requiredPermissions.toTypedArray(),
                CameraActivity.PERMISSIONS_EXTERNAL_STORAGE_RESULT
            )
        else
            alarmManagerController.ScanFilesSchedule()
    }

    /**
     * Uses the free-form language model and sets no language extra; the View parameter is not
     * used.
     */
    fun startSpeechToText(v: View) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )

        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, SearchBaseActivity.SPEECH_REQUEST_CODE)
    }

    /**
     * Only a successful speech result is handled; every other result goes on to super. The code
     * assumes data and its results list are non-null and non-empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // проверяем - если код запроса == коду распознавания
        if (requestCode == SearchBaseActivity.SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {

            // результат работы функции распознавания, массив слов, преобразований из голоса
            val dataresults = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Recognizer results are ordered best match first, so index 0 is taken. setText also
            // fires the TextWatcher, so the icon switches to search before searchClicked runs.
            val speechToText = dataresults!![0]
            findViewById<EditText>(R.id.documentsSearchEdittext).setText(speechToText)

            this.searchClicked()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sorts the returned list newest first by dateTimeCreatedUtc and keeps at most five. For
     * example, 7 documents show the 5 newest, and 0 documents give an empty list and show the
     * empty label.
     */
    fun databindDocuments() {
        val loadedDocuments = localStorageData.notDeletedDocuments
        // A list of size 0 or 1 is already in order, so sorting is skipped.
        if (loadedDocuments.size > 1) {
            // сортируем по умолчанию по дате
            loadedDocuments.sortByDescending { it.dateTimeCreatedUtc }
        }
        val lastFiveLoadedDocuments = loadedDocuments.take(5).toMutableList()

        val documentsRecyclerView = findViewById<RecyclerView>(R.id.last_documents_recycler_view)
        val adapter = SummaryDocumentsCardRecyclerViewAdapter(
            applicationContext,
            lastFiveLoadedDocuments,
            localStorageData,
            this
        )

        documentsRecyclerView.adapter = adapter

        //если нет последних документов, то показываем надпись об их отсутствии
        val noDocumentsTextView = findViewById<TextView>(R.id.no_documents_text_view)
        noDocumentsTextView.visibility =
            if (lastFiveLoadedDocuments.any())
                View.GONE
            else
                View.VISIBLE
    }

    /**
     * Same newest-first sort as for documents, but only two packs are kept and there is no
     * empty-state label.
     */
    fun databindDocumentPacks() {
        val documentPacks = localStorageData.notDeletedWithoutOtherDocumentPacks
        if (documentPacks.size > 1) {
            // сортируем по умолчанию по дате
            documentPacks.sortByDescending { it.dateTimeCreatedUtc }
        }
        val twoDocumentPacks =
            documentPacks.take(2).toMutableList()

        val documentPacksRecyclerView =
            findViewById<RecyclerView>(R.id.document_packs_recycler_view)
        val adapter = SummaryDocumentPacksCardRecyclerViewAdapter(
            applicationContext,
            twoDocumentPacks,
            localStorageData,
            this
        )
        documentPacksRecyclerView.adapter = adapter
    }

    /**
     * The View parameter matches the signature that android:onClick handlers need; it is unused
     * here and in the three handlers below.
     */
    fun notificationsImageButtonClicked(view: View) {
        val historyActivityIntent = Intent(this, HistoryActivity::class.java)
        startActivity(historyActivityIntent)
    }

    fun profileButtonClicked(view: View) {
        val profileActivityIntent = Intent(this, ProfileActivity::class.java)
        startActivity(profileActivityIntent)
    }

    fun showAllLastDocumentsButtonClicked(view: View) {
        val allLastDocumentsActivityIntent = Intent(this, AllDocumentsActivity::class.java)
        startActivity(allLastDocumentsActivityIntent)
    }

    fun showDocumentPacksClicked(view: View) {
        val documentPacksActivityIntent = Intent(this, DocumentPacksActivity::class.java)
        startActivity(documentPacksActivityIntent)
    }

    /**
     * Passes the id under "documentId", the same key onCreate reads, and assumes the adapter never
     * passes null.
     */
    override fun onItemClick(document: LoadedDocument?) {
        val intent = Intent(this, ViewDocumentActivity::class.java)
        intent.putExtra("documentId", document!!.id)
        this.startActivity(intent)
    }

    override fun onItemClick(documentPack: DocumentPack?) {
        // The personal pack is matched by id and opens PersonalPackTypesActivity without an
        // internet check; every other pack needs internet.
        if (documentPack!!.id != localStorageData.personalDocumentPack.id) {
            // без интернета показываем сообщение: "Этот функционал не доступен в оффлайн режиме" и кнопку "ок"
            if (!this.isInternetAvaliable()) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Оффлайн режим")
                builder.setMessage(Html.fromHtml("Этот функционал не доступен в оффлайн режиме"))

                // add a button
                builder.setPositiveButton(
                    "Ок"
                ) { dialog: DialogInterface, which: Int ->
                    dialog.cancel()
                }
                builder.show()
            } else {
                val intent = Intent(this, PackDocumentsActivity::class.java)
                // The pack id goes under "documentPackId", the same key used for the personal pack
                // below.
                intent.putExtra("documentPackId", documentPack.id)
                this.startActivity(intent)
            }
        } else {
            val intent = Intent(this, PersonalPackTypesActivity::class.java)
            intent.putExtra("documentPackId", documentPack.id)
            this.startActivity(intent)
        }
    }
}
