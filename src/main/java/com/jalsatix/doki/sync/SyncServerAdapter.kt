/*
 * Uploads the local document store to a sync server and replaces it with the server's answer, one
 * sync at a time. syncData snapshots the main book into a temp directory, zips it and posts it as
 * a multipart request through a shared Volley queue. The snapshot holds data.json and the images
 * of unprocessed documents. On success the returned zip is unpacked into the temp directory, its
 * files are copied into the app files directory, and its data.json is merged into the main book
 * and saved; on failure only the listeners are told. The running flag, the queue and the listener
 * lists live in the companion and are shared by every adapter instance.
 */
package com.jalsatix.doki.sync

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.helpers.Const
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.ZipHelper
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.listeners.BaseNetworkErrorListener
import com.jalsatix.doki.network.gson.deserializer.DocumentsDeserializer
import com.jalsatix.doki.network.requests.FileDataPart
import com.jalsatix.doki.network.requests.SyncZipRequest

import io.paperdb.Paper

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile

import org.json.JSONObject

class SyncServerAdapter(
    private val context: Context,
    private var accessToken: String
) {
    companion object {
        /**
         * Name of the book holding the main local data; it is read when a sync starts, and merged
         * into and overwritten after a successful response.
         */
        val MAIN_STORAGE_BOOK_NAME = "MAIN_STORAGE_BOOK_NAME1"
        /**
         * True from the start of syncData until syncCompleted or syncCompletedWithError; while it
         * is set, further syncData calls return at once.
         */
        var isSyncNow = false
        // One queue for every sync, so each sync does not start worker threads of its own.
        private var requestQueue: RequestQueue? = null
        /**
         * Told only about successful syncs, before the one-shot listeners, and kept across syncs,
         * unlike the two lists below.
         */
        public var activitySyncCompletedListener: OnSyncCompletedListener? = null
        public var syncCompletedListeners = mutableListOf<OnSyncCompletedListener>()
        public var syncErrorListeners = mutableListOf<OnSyncErrorListener>()

        // Syncs right away, or queues a sync to run once the current one completes.
        public fun SyncOrScheduleSync(syncAdapter: SyncServerAdapter) {
            // A sync queued here runs only after a successful end: syncCompletedWithError clears
            // this list, so the queued sync is dropped.
            if (isSyncNow)
                syncCompletedListeners.add(object : OnSyncCompletedListener {
                    override fun onSyncCompleted() {
                        syncAdapter.syncData()
                    }
                })
            else
                syncAdapter.syncData()
        }
    }

    interface OnSyncCompletedListener {
        fun onSyncCompleted()
    }

    interface OnSyncErrorListener {
        fun onSyncError(error: String)
    }

    private val TAG = "SyncServerAdapter"
    private val ZIP_FILE_NAME = "zipped_cache.zip"
    private val TEMP_DATA_STORAGE = "temp_storage"
    private val JSON_DATA_FILE_NAME = "data.json"

    init {
        // Paper is initialized with the context each time an adapter is built, before any of its
        // methods run.
        Paper.init(context)
    }

    /**
     * True when the main book holds no document packs.
     */
    fun isStorageEmpty(): Boolean  =
        !LocalStorageData(MAIN_STORAGE_BOOK_NAME).documentPacks.any()

    fun syncData() {
        logd(TAG, "Sync called")
        if (isSyncNow) {
            logd(TAG, "Synchronizing now, return")
            return
        }
        // The steps below must run in order: the temp dir is emptied before images and data.json
        // go into it, and the zip must exist before sendDataOnServer reads it.
        isSyncNow = true
        clearTempStorage()
        val dataCollections = formLocalDataCollections()
        createTempStorageForZip(dataCollections)
        createZipData()

        sendDataOnServer(
            Response.Listener
            { s  ->
                processResponse(s)
                // syncCompleted runs only after processResponse returns, so listeners see the
                // merged and saved data.
                syncCompleted()
            },
            BaseNetworkErrorListener(context, { volleyError: VolleyError, baseErrorListener: BaseNetworkErrorListener ->
                syncCompletedWithError(baseErrorListener.handleSyncError(volleyError))
            }))
    }

    private fun syncCompleted() {
        isSyncNow = false
        // The error listeners registered for this sync end with it too.
        syncErrorListeners.clear()
        activitySyncCompletedListener?.onSyncCompleted()
        Log.d(TAG, "Sync Completed(")
        // Listeners are copied first, since a listener may schedule a new sync.
        var listeners = mutableListOf<OnSyncCompletedListener>()
        listeners.addAll(syncCompletedListeners)
        syncCompletedListeners.clear()
        listeners.forEach{it.onSyncCompleted()}

    }

    private fun syncCompletedWithError(errorMessage: String) {
        Log.d(TAG, "Sync Completed With Error $errorMessage")
        isSyncNow = false
        // The completed listeners registered for this sync end with it too.
        syncCompletedListeners.clear()
        // Error listeners are told in registration order and then removed; the activity listener
        // is never told of errors.
        syncErrorListeners.forEach{it.onSyncError(errorMessage)}
        syncErrorListeners.clear()
    }

    private fun createTempStorageForZip(
        dataCollections: LocalStorageData) {
        val dir = File(context.filesDir, TEMP_DATA_STORAGE)

        // Images of unprocessed documents go into the archive; documents without an image are
        // marked deleted in the data written to data.json below.
        val documentsToCopy =
            dataCollections.documents
                .filterIsInstance<NotProcessedDocument>()
        // copyTo does not overwrite, so it fails on a name already in the temp dir; the
        // clearTempStorage call at the start of syncData leaves the dir empty.
        documentsToCopy.forEach { document ->
            LocalStorageData.foundDocumentImageSafe(context, document.id)
                ?.run {
                    this.copyTo(
                        File(dir, this.name)
                    )
                }
                ?: run {
                    document.dateTimeDeleted = System.currentTimeMillis()
                }
        }
        val jsonData = serializeCollectionsToJsonObject(dataCollections).toString()
        val jsonTextFile = File(dir, JSON_DATA_FILE_NAME)
        jsonTextFile.writeText(jsonData)
    }

    private fun createZipData() {
        val dir = File(context.filesDir, TEMP_DATA_STORAGE)
        val file = File(dir, ZIP_FILE_NAME)
        // The archive is written as temp_storage/zipped_cache.zip, the path sendDataOnServer reads
        // it from.
        ZipHelper.compressDirectory(
            dir.absolutePath,
            file.absolutePath
        )
    }

    private fun processResponse(response: ByteArray) {
        // The response zip goes to the files dir root rather than the temp dir and is unpacked
        // into the temp dir; the clearTempStorage call at the end removes both.
        saveZipInStorage(response)
        unzipData()
        copyImagesToMainFileStorage()
        val localStorageData = expandDataCollections().apply {
            calculateAndRefreshSyncVersion()
            mergeWithBook(MAIN_STORAGE_BOOK_NAME)
        }
        replaceJsonMainStorage(localStorageData)
        clearTempStorage()
    }

    private fun clearTempStorage() {
        val dir = File(context.filesDir, TEMP_DATA_STORAGE)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        // The dir is recreated so later steps can write into it without checking.
        dir.mkdirs()
        val file = File(context.filesDir, ZIP_FILE_NAME)
        if(file.exists())
            file.delete()
    }


    private fun saveZipInStorage(zipdata: ByteArray) {
        context.openFileOutput(ZIP_FILE_NAME, Context.MODE_PRIVATE).use {
            it.write(zipdata)
        }
    }

    private fun unzipData() {
        val file = File(context.filesDir, ZIP_FILE_NAME)
        val zipfile = ZipFile(file)
        val baseDir = File(context.filesDir, TEMP_DATA_STORAGE)
        // The trailing separator keeps a sibling such as temp_storage2 from passing the prefix
        // check.
        val basePath = baseDir.canonicalPath + File.separator
        for (entry in Collections.list(zipfile.entries())) {
            val outputFile = File(baseDir, entry.name)
            // An entry named ../x.png resolves to filesDir/x.png, which lacks the temp_storage/
            // prefix, so it is skipped.
            if (!outputFile.canonicalPath.startsWith(basePath)) {
                Log.d(TAG, "Skipping zip entry outside of temp storage: ${entry.name}")
                continue
            }
            val fos = FileOutputStream(outputFile)
            fos.use { output -> zipfile.getInputStream(entry).use { input -> input.copyTo(output) } }
        }
        zipfile.close()
    }

    private fun formLocalDataCollections(): LocalStorageData {
        return LocalStorageData(MAIN_STORAGE_BOOK_NAME)
    }

    private fun replaceJsonMainStorage(localStorageData: LocalStorageData) {
        localStorageData.SaveToBook(MAIN_STORAGE_BOOK_NAME)
    }

    private fun expandDataCollections(): LocalStorageData {
        val dir = "${context.filesDir}/${TEMP_DATA_STORAGE}"
        val jsonData = File(dir, JSON_DATA_FILE_NAME).readText()
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(
            LoadedDocument::class.java,
            DocumentsDeserializer()
        )
        val gson = gsonBuilder.create()
        // The registered DocumentsDeserializer decides how each LoadedDocument in data.json is
        // built.
        return gson.fromJson(jsonData, LocalStorageData::class.java)
    }

    private fun copyImagesToMainFileStorage() {
        val dir = File(context.filesDir, TEMP_DATA_STORAGE)
        // The whole temp tree, data.json included, is copied over the files dir, overwriting files
        // of the same name; a file that fails to copy is skipped rather than ending the sync.
        dir.copyRecursively(context.filesDir, true) { _, _ -> OnErrorAction.SKIP }
    }

    private fun sendDataOnServer(
        listener: Response.Listener<ByteArray>,
        errorListener: Response.ErrorListener
    ) {
        val dir = File(context.filesDir, TEMP_DATA_STORAGE)
        val zipData = File(dir, ZIP_FILE_NAME).readBytes()
        val totalUrl = UserConfig.getServerUrl() + "/api/v1/sync"
        val multipartRequest = object : SyncZipRequest(
            Request.Method.POST,
            accessToken,
            totalUrl,
            listener,
            errorListener
        ) {

            override fun getByteData(): MutableMap<String, FileDataPart> {
                val params = HashMap<String, FileDataPart>()
                // The zip bytes read above are sent as the single part named data, with type
                // application/zip.
                params["data"] = FileDataPart(
                    ZIP_FILE_NAME,
                    zipData,
                    "application/zip"
                )

                return params
            }
        }
        // A retry count of 0 means a request that times out after SYNC_TIMEOUT is not resent and
        // goes straight to the error listener.
        multipartRequest.setRetryPolicy(
            DefaultRetryPolicy(
                Const.Numbers.SYNC_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        (requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it })
            .add(multipartRequest)
    }

    /**
     * The object goes through Gson and then JSONObject; the JSONObject's string form is what lands
     * in data.json.
     */
    private fun serializeCollectionsToJsonObject(localStorageData: LocalStorageData): JSONObject {
        val gson = Gson()
        val json = gson.toJson(localStorageData)
        return JSONObject(json)
    }
}
