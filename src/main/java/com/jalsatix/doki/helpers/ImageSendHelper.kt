/*
 * A Runnable that, when run, wraps its byte array as a JPEG document and passes it with its
 * context, background flag and listener to ScanFilesJobService.uploadDocument.
 */
package com.jalsatix.doki.helpers

import android.content.Context

import com.jalsatix.doki.entities.documents.LocalFoundDocument
import com.jalsatix.doki.services.ScanFilesJobService

public class ImageSendHelper : Runnable {
    lateinit var context: Context
    var background: Boolean = false
    lateinit var resultListener: ResultListener
    lateinit var bytes: ByteArray

    /**
     * This constructor leaves the lateinit fields unset, so they must be assigned before run or
     * reading them throws.
     */
    public constructor() {}
    public constructor(
        context: Context,
        bytes: ByteArray,
        background: Boolean,
        resultListener: ResultListener
    ) {
        this.context = context
        this.background = background
        this.bytes = bytes
        this.resultListener = resultListener
    }

    override fun run() {
        // The current time is read three times, so the two timestamps and the file name may differ
        // by a millisecond.
        val loadedDoc = LocalFoundDocument(
            bytes,
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            "${System.currentTimeMillis()}.jpg",
            "image/jpg",
            null,
            null
        )
        ScanFilesJobService.uploadDocument(background, loadedDoc, context, resultListener)
    }


    public interface ResultListener {
        fun onResult(success: Boolean)
    }


}
