/*
 * Finds new images in the device's media store and uploads them, as a queued background job. Each
 * job reads an action and a period from its intent, starts OpenCV, and the loader callback then
 * runs either an incremental scan or a scan of a whole time window. Both scans query the media
 * store in ascending modification order and turn each row into a JPEG document through a decode,
 * filter and analysis step. Uploads run asynchronously, and their results move a stored mark that
 * the next incremental scan starts after. The companion object also offers a foreground path that
 * stores the image locally and triggers a sync.
 */
package com.jalsatix.doki.services

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore

import androidx.core.app.JobIntentService

import com.jalsatix.doki.entities.documents.LocalFoundDocument
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.Const
import com.jalsatix.doki.helpers.ImageAnalyzer
import com.jalsatix.doki.helpers.ImageSendHelper
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.toStringDateTime
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter

import io.paperdb.Paper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.HashMap
import java.util.UUID

import okhttp3.RequestBody

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

/**
 * One instance handles each queued intent on the JobIntentService worker thread, so the fields
 * below are set per job before a scan reads them.
 */
class ScanFilesJobService : JobIntentService() {

    /**
     * Stays null unless OpenCV loaded, in which case image analysis is skipped.
     */
    private var imageAnalyzer: ImageAnalyzer? = null
    // The oldest image of this scan whose upload failed: the mark stays below it.
    private var firstFailedDateModified = Long.MAX_VALUE

    /**
     * Set from the intent in onHandleWork and read by the loader callback to pick the scan.
     */
    var action: String? = null
    /**
     * Window length in seconds for the full scan; 0 means no window.
     */
    var period: Int = 0
    /**
     * Only needed to be non-null: without a token the job ends before any scan.
     */
    var accessToken: String? = null

    /**
     * Paper must be initialised before the token or any stored mark is read.
     */
    override fun onHandleWork(intent: Intent) {
        Paper.init(this)
        accessToken = UserConfig.getAuthToken() ?: return
        logd(intent.action)
        this.action = intent.action
        this.period = intent.getIntExtra(Const.Extras.KEY_PERIOD, 0)

        // OpenCV is started as its Android API is: the loader's callback runs the action.
        if (OpenCVLoader.initDebug())
            // OpenCV loaded, so the callback creates the analyzer before scanning.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        else
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED)
    }

    companion object {

        /**
         * Fixed id that groups every enqueued scan under one JobIntentService queue.
         */
        const val JOB_ID = 1000

        /**
         * Sent by the full scan when its loop ends, before its uploads have finished.
         */
        const val SCAN_FINISH = "SCAN_FINISH"
        const val REGULAR_SCAN = "REGULAR_SCAN"
        const val SCAN_All = "SCAN_All"

        /**
         * Convenience method for enqueuing work in to this service.
         */
        fun enqueueWork(context: Context?, work: Intent?) =
            enqueueWork(context!!, ScanFilesJobService::class.java, JOB_ID, work!!)

        /**
         * Picks one of two paths: a background server upload, or a local document that is saved
         * now and synced later.
         */
        fun uploadDocument (
            background : Boolean,
            document : LocalFoundDocument,
            context: Context,
            resultListener: ImageSendHelper.ResultListener? = null){

            logd("ScanFilesJobService uploadDocument " + document.displayName)
            if (background) {
                uploadDocument(document, context, resultListener)
            }
            else {
                // Foreground path: the image is stored as an unprocessed document in the active
                // pack, without waiting for the server.
                val localStorageData = LocalStorageData()

                val notProcessedDocument = NotProcessedDocument(
                    UUID.randomUUID().toString(),
                    "",
                    localStorageData.activeDocumentPack.id,
                    "NotProcessedDocument",
                    DocumentTypes.documentTypeToName("NotProcessedDocument"),
                    "",
                    System.currentTimeMillis(),
                    true,
                    true)

                // Versions are set one above the highest stored ones so the sync treats the
                // document as the newest change.
                notProcessedDocument.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
                notProcessedDocument.imageDataVersion = localStorageData.calculateMaxImageVersion() + 1
                notProcessedDocument.documentPackIds = mutableListOf(localStorageData.activeDocumentPack.id)

                LocalStorageData.saveDocumentImage (
                    context,
                    notProcessedDocument.id, document.mimeType, document.data)

                localStorageData.documents.add(notProcessedDocument)

                // Storage is written before the listener is told of success, so a caller sees the
                // document already saved.
                localStorageData.SaveToBook()
                resultListener?.onResult(true)
                // Sync with server
                val token = UserConfig.getAuthToken() ?: return
                // The local save has already been reported whether or not a token exists; the sync
                // step alone needs one.
                SyncServerAdapter.SyncOrScheduleSync(SyncServerAdapter(context, token))
            }
        }

        /**
         * Sends the image as multipart form data with four string flags, and reports the outcome
         * through the listener.
         */
        fun uploadDocument (
            document : LocalFoundDocument,
            context: Context,
            resultListener: ImageSendHelper.ResultListener? = null){

            val uploadClient = DokiMainClient.Factory.createForUpload (
                UserConfig.getServerUrl())

            val isBackground = DokiMainClient.Factory.createPartFromString("true")
            val isGuaranteeCreated = DokiMainClient.Factory.createPartFromString("false")
            val isNotify = DokiMainClient.Factory.createPartFromString("true")
            val isAddOnlyIfRecognized = DokiMainClient.Factory.createPartFromString("true")

            val optionsMap = HashMap<String, RequestBody>()
            optionsMap.put("background", isBackground)
            optionsMap.put("isGuaranteeCreated", isGuaranteeCreated)
            optionsMap.put("notifyIfRecognized", isNotify)
            optionsMap.put("addOnlyIfRecognized", isAddOnlyIfRecognized)

            // The title falls back to an empty file name when the media store gave none.
            val filePart = DokiMainClient.Factory.prepareFilePart (
                "data", document.mimeType, document.title ?: "", document.data)

            // The network call runs on the IO scheduler, and both callbacks run on the main
            // thread, after the scan loop may have moved on.
            uploadClient.uploadImage (optionsMap, filePart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer {
                        logd("success upload " + document.displayName)
                        resultListener?.onResult(true)
                    },
                    Consumer {
                        logd("failed upload " + document.displayName)
                        it.printStackTrace()
                        resultListener?.onResult(false)
                    }
                )
        }
    }

    /**
     * Uploads every matching image newer than the window start, with no stored mark read or
     * written. For period 3600, the start is (now in ms − 3,600,000) / 1000, so images changed in
     * the last hour.
     */
    private fun scanAllGallery (period : Int) {
        // Media store modification times are in seconds, hence the division.
        val minDateTimeModified = if (period == 0) 1262338414L else (System.currentTimeMillis() - period*1000L) / 1000

        sendBroadcast(Intent(SCAN_All))
        val cursor = queryFiles (minDateTimeModified)
        while (cursor.moveToNext()) {
            // Only PNG or JPEG files under a DCIM or Pictures path that are not screenshots are
            // converted.
            if (!isScreenShoot(cursor)
                && isFromGallery(cursor)
                && isSupportedFormat(cursor)) {
                val document = mediaStoreCursorToDocument(cursor)
                if (document != null)
                    // Upload results are ignored here, so a failed image is not retried by this
                    // scan.
                    uploadDocument (true, document, this,
                        object : ImageSendHelper.ResultListener {
                            override fun onResult(success: Boolean) {
                            }
                        })
            }
            else {
                logd("ingore")
            }
        }
        cursor.close()

        sendBroadcast(Intent(SCAN_FINISH))
    }

    /**
     * Incremental scan: it takes images modified after the stored mark and moves the mark as
     * uploads finish.
     */
    private fun handleActionStartScan() {

        println("ScanFilesJobService handleActionStartScan ")

        if (!UserConfig.isScanGalleryEnabled()) return


        // The starting point falls back from the last mark, to the install time, to now. On a
        // first run nothing older than the install is taken.
        var minDateTimeModified = Paper.book().read("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED", -1L)!!
        if (minDateTimeModified == -1L)
            minDateTimeModified = Paper.book().read("APP_INSTALLED_DATETIME", -1L)!!
        if (minDateTimeModified == -1L) {
            minDateTimeModified = System.currentTimeMillis() / 1000
            Paper.book().write("APP_INSTALLED_DATETIME", minDateTimeModified)
        }
        // Values stored in milliseconds are converted to seconds
        if (minDateTimeModified > 99999999999)
            minDateTimeModified /= 1000


        // The query uses a strict greater-than, so an image whose time equals the mark is not
        // taken again.
        val cursor = queryFiles (minDateTimeModified)

        while (cursor.moveToNext()) {
            val document = mediaStoreCursorToDocument(cursor) ?: continue

            val title = document.title
            val description = document.description
            // Images whose title or description marks them as made by this app are not uploaded
            // again; the mark just moves to them.
            if ((title != null && title.startsWith("doki_", true))
                || (description != null && description.startsWith("Uploaded to doki document.", true))) {
                Paper.book().write("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED", document.dateModified)
            }
            else {
                uploadDocument (
                    true, document, this,
                    object : ImageSendHelper.ResultListener {
                        // Example: mark 100, upload of image 120 fails, so firstFailed is 120 and
                        // the mark becomes min(100, 119) = 100. A later success for 150 gives
                        // min(150, 119) = 119, so the next scan's query, which needs a time above
                        // 119, picks 120 again.
                        override fun onResult(success: Boolean) {
                            // A successful upload moves the mark forward only, and never past an
                            // image whose upload failed, so the next scan takes that image again.
                            // The write happens later, on the main thread.
                            if (!success)
                                firstFailedDateModified = minOf(firstFailedDateModified, document.dateModified)
                            val mark = Paper.book().read("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED", -1L)!!
                            Paper.book().write("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED",
                                minOf(if (success) maxOf(mark, document.dateModified) else mark, firstFailedDateModified - 1))
                        }
                    })
            }
        }

        cursor.close()
    }

    /**
     * DATA gives the file path used by the path filters below.
     */
    val galleryProjection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DESCRIPTION,
        MediaStore.Files.FileColumns.DATA)

    /**
     * Returns images only, in ascending modification order. The caller owns the cursor and must
     * close it.
     */
    private fun queryFiles (minDateTimeModified : Long) : Cursor {
        logd ("queryFiles from " + minDateTimeModified.toStringDateTime())
        val cursor = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            galleryProjection,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?" + " AND " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + " == ?",
            arrayOf<String>(minDateTimeModified.toString(),
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            , MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC"
        )
        return cursor
    }

    /**
     * Matching is case-insensitive anywhere in the path. Any path containing "screenshot" also
     * contains "screens", so the third test alone decides the result.
     */
    private fun isScreenShoot (cursor: Cursor) : Boolean {
        val pathColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        val path = cursor.getString(pathColumn)

        logd ("scanned file " + path + " ")

        return (path.contains("screenshots", true)
                || path.contains("screenshot", true)
                || path.contains("screens", true))
    }

    /**
     * Other MIME types still become documents in the incremental scan, but without image analysis.
     */
    private fun isSupportedFormat (cursor: Cursor) : Boolean {
        val mimeTypeColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
        val mimeType = cursor.getString(mimeTypeColumn)

        logd ("scanned file " + mimeType + " ")

        return mimeType == "image/png" || mimeType == "image/jpeg"
    }

    /**
     * Case-insensitive, so "/storage/emulated/0/dcim/a.jpg" matches.
     */
    private fun isFromGallery (cursor: Cursor) : Boolean {
        val pathColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        val path = cursor.getString(pathColumn)

        return path.contains("DCIM", true) || path.contains("Pictures", true)

    }

    /**
     * Reads one row, decodes the image and re-encodes it as JPEG. It returns null when the row is
     * rejected at any step.
     */
    private fun mediaStoreCursorToDocument (cursor: Cursor) : LocalFoundDocument? {
        val idColumn = cursor
            .getColumnIndex(MediaStore.Images.Media._ID)
        val dateAddedColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
        val dateModifiedColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)
        val displayNameColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        val descriptionColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)
        val titleColumn =
            cursor.getColumnIndex(MediaStore.Images.Media.TITLE)
        val pathColumn: Int =
            cursor.getColumnIndex(MediaStore.Images.Media.DATA)

        val id = cursor.getLong(idColumn)
        val dateAdded =
            cursor.getLong(dateAddedColumn)
        val dateModified =
            cursor.getLong(dateModifiedColumn)
        val displayName =
            cursor.getString(displayNameColumn)
        val description =
            if (cursor.isNull(descriptionColumn)) null else cursor.getString(descriptionColumn)
        val title =
            cursor.getString(titleColumn)
        print ("scanned file " + cursor.getString(pathColumn) + " ")

        // Screenshots are dropped here as well, so the incremental scan, which does not call the
        // filter itself, skips them too.
        if (id == -1L) return null

        if (isScreenShoot(cursor)) return null

        // Opens the image by its media store id, not by the DATA path.
        val photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        val input: InputStream = contentResolver.openInputStream(photoUri)
        // The stream is closed once read. An image that can't be decoded gives no document.
        val bitmap = input.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options()) } ?: return null

        // An image is kept only when the analyzer rates it NORMAL; with no analyzer every decoded
        // image is kept.
        if (imageAnalyzer != null && isSupportedFormat(cursor)) {
            val result = imageAnalyzer!!.analyzeBitmap(bitmap)
            logd ("result " + result.toString())
            if (result != ImageAnalyzer.Result.NORMAL) {
                return null
            }
        }
        //output.toByteArray() WILL GIVE YOU BYTE ARRAY.
        val output = ByteArrayOutputStream();
        // Quality 100 is the maximum JPEG quality, and it applies to PNG sources too.
        bitmap.compress (Bitmap.CompressFormat.JPEG, 100, output);
        val data : ByteArray = output.toByteArray();
        output.flush();
        output.close();

        return LocalFoundDocument (
            data = data,
            dateAdded = dateAdded,
            dateModified =  dateModified,
            displayName = displayName,
            // The data is JPEG whatever the source format.
            mimeType = "image/jpeg",
            description = description,
            title = title)
    }

    /**
     * Both outcomes run the same scan for the action, so a scan never depends on OpenCV loading.
     * An action other than REGULAR_SCAN or SCAN_All runs nothing.
     */
    private val mLoaderCallback = object : BaseLoaderCallback(this@ScanFilesJobService) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    imageAnalyzer = ImageAnalyzer()
                    when(action) {
                        REGULAR_SCAN -> {
                            handleActionStartScan()
                        }
                        SCAN_All -> {
                            scanAllGallery(period)
                        }
                    }
                }
                else -> {
                    // The analyzer is left null here, so documents are built without image
                    // analysis.
                    when(action) {
                        REGULAR_SCAN -> {
                            handleActionStartScan()
                        }
                        SCAN_All -> {
                            scanAllGallery(period)
                        }
                    }
                    // After the scan, the failure status also goes to the base class's own
                    // handling.
                    super.onManagerConnected(status)
                }
            }
        }
    }
}
