/*
 * Takes images or PDFs picked as content uris, keeps each accepted image locally as a new
 * not-processed document in the active pack, and sends the file to the server as a multipart
 * upload. Each public upload method first posts a progress state to vmState. It then runs its
 * chain through makeAsync inside compositeDisposable and ends by posting a success, small-image or
 * error state. In the image paths the local document is added and the book saved before the
 * network call, so the stored copy stays even when the upload fails. All failures, apart from the
 * small-image case, pass through handleThrowable.
 */
package com.jalsatix.doki.ui.vm

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.entities.documents.LocalFoundDocument
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.entities.others.UploadResult
import com.jalsatix.doki.helpers.getMimeType
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.toBytes
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiMainApi
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.sync.LocalStorageData

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.exceptions.CompositeException

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.UUID

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

class UploadFilesVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {

    /**
     * Shared by the image paths: each accepted image is appended to its documents and saved with
     * SaveToBook, and its active pack and highest versions feed getNotProcessedDocument.
     */
    var localStorageData: LocalStorageData = LocalStorageData()
    private val dokiClient: DokiMainApi = DokiMainClient.create(UserConfig.getServerUrl())

    /**
     * The bitmap is re-encoded as JPEG at quality 100, saved under a new document id with the mime
     * type read from the uri, and the same JPEG bytes are uploaded. An image with a side of 100 px
     * or less throws IllegalArgumentException, which the error callback turns into SmallImageError
     * rather than a generic error.
     */
    fun uploadImage(uri: Uri) {
        val mimeType: String? = uri.getMimeType(getContext().contentResolver)
        val fileName = uri.lastPathSegment
        vmState.postValue(ViewModelState.ProgressState(inProgress = true))

        compositeDisposable.add(
                makeAsync(getBitmapFromUri(uri)
                        .flatMap { imageBitmap ->
                            if (!filterBySize(imageBitmap)) throw java.lang.IllegalArgumentException("image size is less 100 px")
                            val stream = ByteArrayOutputStream()
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                            Observable.just(stream.toByteArray())
                        }.flatMap {
                            val document = getNotProcessedDocument()
                            LocalStorageData.saveDocumentImage(getContext(), document.id, mimeType!!, it)
                            localStorageData.documents.add(document)
                            localStorageData.SaveToBook()
                            Observable.just(it)
                        })
                        .flatMap { bytes ->
                            makeAsync(uploadImage(mimeType!!, fileName!!, bytes))
                        }
                        .subscribe({
                            vmState.postValue(ViewModelState.SuccessWithoutResult())
                        },
                                {
                                    if (it is java.lang.IllegalArgumentException) vmState.postValue(ViewModelState.SmallImageError())
                                    else handleThrowable(it)
                                }
                        )
        )
    }

    /**
     * A uri counts as not sent if its mime type is neither image/jpeg nor image/png, or if its
     * bitmap has a side of 100 px or less. The rest are stored and uploaded from their raw bytes.
     * For example, with 5 uris, one PDF and one 80 px image, 3 uploads run; if all succeed,
     * completion posts UploadResult(3, 2).
     */
    fun uploadImages(uris: List<Uri>) {
        vmState.postValue(ViewModelState.ProgressState(inProgress = true))

        // These counters are captured by the chain's lambdas and live only for this call, so each
        // call starts from zero.
        var sent = 0
        var notSent = 0
        // At most 15 files are taken from the selection
        val taken = uris.take(15)
        compositeDisposable.add(
                makeAsync(Observable.fromIterable(taken)
                        .filter { uri ->
                            val mimeType: String? = uri.getMimeType(getContext().contentResolver)
                            val result = mimeType == "image/jpeg" || mimeType == "image/png"
                            if (!result) notSent++
                            result
                        }
                        .filter { uri ->
                            val bitmap = getBitmapFromUri(uri).blockingFirst()
                            val result = filterBySize(bitmap)
                            if (!result) notSent++
                            result
                        }
                        .flatMap { uri ->
                            val fileName = uri.lastPathSegment
                            val mimeType: String? = uri.getMimeType(getContext().contentResolver)
                            // Unlike uploadImage(uri), the bytes are sent as read, without
                            // re-encoding.
                            val bytes = uri.toBytes(getContext().contentResolver)
                            val document = getNotProcessedDocument()
                            LocalStorageData.saveDocumentImage(getContext(), document.id, mimeType!!, bytes)
                            localStorageData.documents.add(document)
                            localStorageData.SaveToBook()
                            // Carries name, type and bytes to the upload step.
                            Observable.just(LocalFoundDocument(fileName, mimeType, bytes))
                        })
                        // A failed upload does not stop the others: its error comes once they
                        // are all done.
                        .flatMap({ document ->
                            makeAsync(uploadImage(document.mimeType, document.displayName, document.data))
                        }, true)
                        .subscribe({
                            sent++
                            logd("sent $sent notSent $notSent ")
                        }, {
                            it.printStackTrace()
                            // Each failed upload counts as not sent, and the error is reported
                            // once every uri in the list has been counted.
                            val errors = (it as? CompositeException)?.exceptions ?: listOf(it)
                            notSent += errors.size
                            if (sent + notSent == taken.size) handleThrowable(errors.last())
                        }, {
                            // The result is posted once every uri in the list has been counted as
                            // sent or not sent, also when none was taken.
                            vmState.postValue(ViewModelState.SuccessState(UploadResult(sent, notSent)))
                        })

        )
    }

    /**
     * The file's bytes are sent unchanged in a part named "file". Nothing is stored locally and no
     * type or size check is made.
     */
    fun uploadPdf(uri: Uri) {
        val mimeType: String? = uri.getMimeType(getContext().contentResolver)
        val fileName = uri.lastPathSegment
        vmState.postValue(ViewModelState.ProgressState(inProgress = true))
        compositeDisposable.add(
                makeAsync(uploadPdf(mimeType!!, fileName!!, uri.toBytes(getContext().contentResolver)))
                        .subscribe({
                            vmState.postValue(ViewModelState.SuccessWithoutResult())
                        },
                                {
                                    handleThrowable(it)
                                }
                        )
        )
    }


    /**
     * A LoginError becomes BanState with its resource text. Any other error becomes ErrorState,
     * using its own message when hasMessage() is true and its resource string otherwise.
     */
    fun handleThrowable(throwable: Throwable) {
        val error = handleError(throwable)

        if (error is LoginError) {
            vmState.postValue(ViewModelState.BanState(getContext().getString(error.errorRes)))
        } else {
            val errMessage = if (error.hasMessage()) error.errorMessage!! else getContext().getString(error.errorRes)
            vmState.postValue(ViewModelState.ErrorState(errMessage))
        }
    }

    /**
     * The file name is URL-encoded as UTF-8, so "scan 1.jpg" is sent as "scan+1.jpg" and non-ASCII
     * characters become %XX escapes. The part is named "data" and typed with the given mime type.
     */
    private fun uploadImage(mimeType: String, fileName: String, byteArray: ByteArray): Observable<ResponseBody> {
        val filePart = MultipartBody.Part.createFormData("data", URLEncoder.encode(fileName, "utf-8"), RequestBody.create(MediaType.parse(mimeType), byteArray))
        return dokiClient.uploadImage(filePart)
    }

    /**
     * This builds the same part as the image upload, but named "file". The call returns a
     * Completable, so only success or failure reaches the caller.
     */
    private fun uploadPdf(mimeType: String, fileName: String, byteArray: ByteArray): Completable {
        val filePart = MultipartBody.Part.createFormData("file", URLEncoder.encode(fileName, "utf-8"), RequestBody.create(MediaType.parse(mimeType), byteArray))
        return dokiClient.uploadPdf(filePart)
    }

    /**
     * The read runs when the inner flatMap executes on subscription, not when this method is
     * called.
     */
    fun getBytesFromUri(uri: Uri): Observable<ByteArray> {
        return Observable.just(uri)
                .flatMap { contentUri -> Observable.just(contentUri.toBytes(getContext().contentResolver)) }
    }

    /**
     * The full image is decoded through MediaStore on subscription. uploadImage(uri) uses it
     * inside its chain, and the size filter in uploadImages uses it blocking.
     */
    fun getBitmapFromUri(uri: Uri): Observable<Bitmap> {
        return Observable.just(uri)
                .flatMap { contentUri -> Observable.just(MediaStore.Images.Media.getBitmap(getContext().contentResolver, contentUri)) }
    }

    fun getBytesMapFromUri(uri: Uri): Observable<Map<Uri, ByteArray>> {
        return Observable.just(uri)
                .flatMap { contentUri -> Observable.just(mapOf(contentUri to contentUri.toBytes(getContext().contentResolver))) }
    }

    /**
     * True only when both sides exceed 100 px, so a 100x800 image fails.
     */
    fun filterBySize(bitmap: Bitmap) = bitmap.height > 100 && bitmap.width > 100

    /**
     * The new document gets a random UUID, the current time and the active pack as its only pack.
     * Its versions are one above the highest in localStorageData, so a highest field version of 7
     * gives 8.
     */
    private fun getNotProcessedDocument(): NotProcessedDocument {
        val document = NotProcessedDocument(UUID.randomUUID().toString(), "", localStorageData.activeDocumentPack.id,
                "NotProcessedDocument", DocumentTypes.documentTypeToName("NotProcessedDocument"), "",
                System.currentTimeMillis(), true, true)
        document.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
        document.imageDataVersion = localStorageData.calculateMaxImageVersion() + 1
        document.documentPackIds = mutableListOf(localStorageData.activeDocumentPack.id)
        return document
    }
}
