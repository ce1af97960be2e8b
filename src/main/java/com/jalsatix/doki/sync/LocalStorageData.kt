/*
 * Loads one Paper book's documents, document packs, history records, profile data and sync
 * versions into mutable lists, offers filtered views over them, and writes them back. The
 * companion functions work on document files in the app's filesDir, which are matched to a
 * document by an "<id>_" name prefix. A typical path is: construct, which reads the book; change
 * documents or packs; then SaveToBook and calculateAndRefreshSyncVersion write the data back.
 * Changed records are stamped with calculateMaxFieldVersion() + 1. Paper must be initialized
 * before an instance is constructed, because only clear calls Paper.init.
 */
package com.jalsatix.doki.sync

import android.content.Context
import com.google.gson.Gson
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.HistoryRecord
import com.jalsatix.doki.entities.others.HistoryRecordTypes
import com.jalsatix.doki.entities.others.ProfileData
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toStringDateTime
import io.paperdb.Paper
import java.io.File
import java.util.Calendar
import kotlin.math.absoluteValue

class LocalStorageData {

    /**
     * The string constants are the keys of the Paper pages that fillStorage reads and SaveToBook
     * and calculateAndRefreshSyncVersion write.
     */
    companion object {
        val PROFILE_DATA_NAME = "PROFILE_DATA_NAME"
        val DOCUMENTS_PAGE_NAME = "DOCUMENTS_PAGE_NAME"
        val DOCUMENT_PACKS_PAGE_NAME = "DOCUMENT_PACKS_PAGE_NAME"
        val HISTORY_RECORDS_PAGE_NAME = "HISTORY_RECORDS_PAGE_NAME"
        val LAST_SYNC_VERSION = "LAST_SYNC_VERSION"
        val PREV_LAST_SYNC_VERSION = "PREV_LAST_SYNC_VERSION"

        /**
         * Files are named "<id>_<n>.<ext>", so they match by the id and its "_": an id of "12" does
         * not match "123_0.jpg". Any extension containing "pdf" is excluded. first() throws NoSuchElementException when nothing
         * matches; the Safe variant returns null instead.
         */
        fun foundDocumentImage(context: Context, documentId: String): File {
            // The filter gets only a bare name, and File(name) is used just to split it into name
            // and extension. With several matches, which one comes first depends on listFiles
            // order, which is not specified.
            val files = context.filesDir.listFiles { _, name ->
                name != null && File(name).nameWithoutExtension.startsWith(documentId + "_") &&
                        !File(name).extension.contains("pdf")
            }

            return files.first()
        }

        fun foundDocumentImageSafe(context: Context, documentId: String): File? {
            val files = context.filesDir.listFiles { _, name ->
                name != null && File(name).nameWithoutExtension.startsWith(documentId + "_") &&
                        !File(name).extension.contains("pdf")
            }

            return files.firstOrNull()
        }

        /**
         * Returns every matching non-pdf file, which may be an empty list.
         */
        fun foundDocumentImages(context: Context, documentId: String): List<File> {
            val files = context.filesDir.listFiles { _, name ->
                name != null && File(name).nameWithoutExtension.startsWith(documentId + "_") &&
                        !File(name).extension.contains("pdf")
            }

            return files.toList()
        }

        /**
         * Uses the same prefix rule but keeps only extensions that contain "pdf", and returns null
         * when there are none.
         */
        fun foundDocumentPdf(context: Context, documentId: String): File? {
            val files = context.filesDir.listFiles { _, name ->
                name != null && File(name).nameWithoutExtension.startsWith(documentId + "_") &&
                        File(name).extension.contains("pdf")
            }

            return files.firstOrNull()
        }

        /**
         * Always writes index 0, so a later save with the same id and extension overwrites the
         * file. Saving under a different type, such as png after jpeg, leaves both "<id>_0.jpg"
         * and "<id>_0.png" in place. An unlisted mime type gives a file with no extension, and the
         * image finders still match it.
         */
        fun saveDocumentImage(context: Context, documentId: String, mimeType: String, data: ByteArray) {
            var fileName = "${documentId}_0"

            when (mimeType) {
                "image/jpeg" -> fileName += ".jpg"
                "image/webp" -> fileName += ".webp"
                "image/gif" -> fileName += ".gif"
                "image/jpg" -> fileName += ".jpg"
                "image/png" -> fileName += ".png"
            }

            val file = File("${context.filesDir}/$fileName")
            file.writeBytes(data)
        }

        /**
         * Paper.init is called first so the books can be destroyed without earlier setup.
         * deleteRecursively removes filesDir itself, which takes every saved image and pdf with
         * it.
         */
        fun clear(context: Context) {
            Paper.init(context)
            Paper.book().destroy()
            Paper.book(SyncServerAdapter.MAIN_STORAGE_BOOK_NAME).destroy()
            context.filesDir.deleteRecursively()
        }
    }

    constructor(bookName: String) {
        fillStorage(bookName)
    }

    constructor() {
        fillStorage(SyncServerAdapter.MAIN_STORAGE_BOOK_NAME)
    }

    /**
     * The !! calls hold because each read is given a non-null default. profileData stays null when
     * the book has none. The three document-type lists are fixed here and are not read from the
     * book.
     */
    fun fillStorage(bookName: String) {
        val documents = Paper.book(bookName).read(DOCUMENTS_PAGE_NAME, arrayListOf<LoadedDocument>())!!
        val documentPacks = Paper.book(bookName).read(DOCUMENT_PACKS_PAGE_NAME, arrayListOf<DocumentPack>())!!
        val historyRecords = Paper.book(bookName).read(HISTORY_RECORDS_PAGE_NAME, arrayListOf<HistoryRecord>())!!

        this.profileData = Paper.book(bookName).read(PROFILE_DATA_NAME, null)
        this.lastSyncVersion = Paper.book(bookName).read(LAST_SYNC_VERSION, 0)!!
        this.prevLastSyncVersion = Paper.book(bookName).read(PREV_LAST_SYNC_VERSION, 0)!!

        // addAll appends to the current lists, so calling fillStorage again on the same instance
        // adds the book's entries a second time.
        this.documents.addAll(documents)
        this.documentPacks.addAll(documentPacks)
        this.historyRecords.addAll(historyRecords)

        // hardcoded document system list
        documentTypeSystemNames.addAll(listOf(
            "UnrecognizedDocument",
            "BoardingPass",
            "CashierOrder",
            "DrivingLicense",
            "InternationalPassport",
            "LoyalCard",
            "MedicalPolicy",
            "MedicalPrescription",
            "Osago",
            "Passport",
            "PensionInsurance",
            "RailwayTicket",
            "Receipt",
            "SalesReceipt",
            "WarrantyCard",
            "NotProcessedDocument",
        ))

        // paymentsDocumentTypes drives the paymentDocuments filter.
        paymentsDocumentTypes.addAll(listOf("Receipt"))
        privateDocumentTypeSystemNames.addAll(listOf("DrivingLicense",
            "Passport",
            "InternationalPassport",
            "LoyalCard",
            "Osago",
            "PensionInsurance"))
    }

    fun calculateAndRefreshSyncVersion() {
        calculateAndRefreshSyncVersion(SyncServerAdapter.MAIN_STORAGE_BOOK_NAME)
    }

    /**
     * The old lastSyncVersion is stored as the previous one before it is recomputed. The document
     * maximum replaces the value even when it is lower, while the pack maximum is used only if it
     * is greater. Profile data is ignored here. Example: lastSyncVersion 10, document maximum 7,
     * pack maximum 5 gives previous 10 and last 7. With no documents or packs the value stays the
     * same.
     */
    fun calculateAndRefreshSyncVersion(bookName: String) {
        Paper.book(bookName).write(PREV_LAST_SYNC_VERSION, this.lastSyncVersion)

        val maxDocVersion = this.documents.maxByOrNull { it.fieldsDataVersion }
        val maxDocPackVersion = this.documentPacks.maxByOrNull { it.fieldsDataVersion }

        if (maxDocVersion != null)
            this.lastSyncVersion = maxDocVersion.fieldsDataVersion

        if (maxDocPackVersion != null && maxDocPackVersion.fieldsDataVersion > this.lastSyncVersion)
            this.lastSyncVersion = maxDocPackVersion.fieldsDataVersion

        Paper.book(bookName).write(LAST_SYNC_VERSION, this.lastSyncVersion)
    }

    fun SaveToBook(){
        SaveToBook(SyncServerAdapter.MAIN_STORAGE_BOOK_NAME)
    }

    /**
     * Sync versions are not written here. When profileData is null its page is left as it was, so
     * any profile already stored remains.
     */
    fun SaveToBook(bookName: String) {
        Paper.book(bookName).write(DOCUMENTS_PAGE_NAME, this.documents)
        Paper.book(bookName).write(DOCUMENT_PACKS_PAGE_NAME, this.documentPacks)
        Paper.book(bookName).write(HISTORY_RECORDS_PAGE_NAME, this.historyRecords)

        if (this.profileData != null)
            Paper.book(bookName).write(PROFILE_DATA_NAME, this.profileData!!)
    }

    /**
     * Takes the largest version among documents, packs and the profile, then makes it
     * non-negative. Example: versions -3 and -8 give -3, then 3. With nothing to compare it falls
     * back to lastSyncVersion.
     */
    fun calculateMaxFieldVersion(): Int {
        val maxDocVersion = this.documents.maxByOrNull { it.fieldsDataVersion }?.fieldsDataVersion
        val maxDocPackVersion = this.documentPacks.maxByOrNull { it.fieldsDataVersion }?.fieldsDataVersion
        val profileDataVersion = this.profileData?.fieldsDataVersion
        val versions = listOfNotNull(maxDocVersion, maxDocPackVersion, profileDataVersion)

        if (versions.isEmpty())
            return this.lastSyncVersion

        return versions.max().absoluteValue
    }

    /**
     * Only documents carry an image version; with no documents lastSyncVersion is returned.
     */
    fun calculateMaxImageVersion(): Int {
        val maxDocVersion = this.documents.maxByOrNull { it.imageDataVersion }?.imageDataVersion

        return maxDocVersion ?: this.lastSyncVersion
    }

    /**
     * The label's hour is one hour back with minutes at zero, which matches the start of
     * getDocumentsPreviousHour's window. The record is saved as JSON, replacing any earlier one.
     */
    fun createBgHistoryRecord(context: Context): HistoryRecord {
        val prevHourDocuments = this.getDocumentsPreviousHour()
        val dateTimeCalendar = Calendar.getInstance()
        dateTimeCalendar.add(Calendar.HOUR_OF_DAY, -1)
        dateTimeCalendar.set(Calendar.MINUTE, 0)

        val historyRecord = HistoryRecord(
            context.getString(R.string.prev_hour_founded_docs, prevHourDocuments.size, dateTimeCalendar.timeInMillis.toStringDateTime()),
            HistoryRecordTypes.previousHourRecognizedActivityLogRecord,
            prevHourDocuments.map { it.id })

        UserConfig.saveLocalHistoryRecord(historyRecord.toGson())

        return historyRecord
    }

    /**
     * Gson returns null for a null JSON string, so a missing record falls through to
     * createBgHistoryRecord. The record that is returned comes from a second parse, not from
     * myHistoryRecord.
     */
    fun getBgHistoryRecord(context: Context): HistoryRecord {
        val localHistoryRecord = UserConfig.getLocalHistoryRecord()
        val myHistoryRecord = (Gson()).fromJson(localHistoryRecord, HistoryRecord::class.java)

        // The stored record is reused if it parses and is still actual. Otherwise a new one is
        // built, which also saves it.
        val historyRecord = if (localHistoryRecord != null && myHistoryRecord != null && myHistoryRecord.isRecordActual())
            (Gson()).fromJson(localHistoryRecord, HistoryRecord::class.java)
        else createBgHistoryRecord(context)

        return historyRecord
    }

    /**
     * These views return new lists, so adding to or removing from them leaves the backing lists
     * unchanged, but their elements are the same objects.
     */
    val notDeletedDocuments
        get() = this.documents.filter { it.dateTimeDeleted == null }.toMutableList()

    val notDeletedDocumentPacks
        get() = this.documentPacks.filter { it.dateTimeDeletedUnix == null }.toMutableList()

    val paymentDocuments
        get() = this.documents.filter { it.dateTimeDeleted == null && it.documentTypeSystemName in this.paymentsDocumentTypes }.toMutableList()

    /**
     * otherDocumentPack throws unless exactly one non-deleted pack is marked isOther.
     */
    val notDeletedWithoutOtherDocumentPacks
        get() = this.documentPacks.filter { it.dateTimeDeletedUnix == null && it.id != otherDocumentPack.id }.toMutableList()

    /**
     * The getter falls back to the other pack when no non-deleted pack is active or when more than
     * one is. The setter searches all packs, deleted ones included. It deactivates nothing if
     * several are active, and throws if value's id is missing. Example: with a maximum version of
     * 20, the old pack gets 21 and the new pack gets 22. If value is already active, it ends up
     * active with 22.
     */
    var activeDocumentPack: DocumentPack
        get() {
            val activePacks = this.notDeletedDocumentPacks.filter { it.isActive }

            return if (activePacks.size == 1)
                (activePacks[0])
            else otherDocumentPack
        }
        set(value) {
            //deactivate the currently active pack
            val currentActivePack = this.documentPacks.filter { it.isActive }.singleOrNull()
            currentActivePack?.isActive = false
            currentActivePack?.fieldsDataVersion = this.calculateMaxFieldVersion() + 1
            //set true to active
            val newActivePack = this.documentPacks.single { it.id == value.id }
            newActivePack.isActive = true
            newActivePack.fieldsDataVersion = this.calculateMaxFieldVersion() + 1
        }

    /**
     * single throws if no non-deleted pack is personal or if several are.
     */
    val personalDocumentPack: DocumentPack
        get() = this.notDeletedDocumentPacks.single { it.isPersonal }

    val otherDocumentPack: DocumentPack
        get() = this.notDeletedDocumentPacks.single { it.isOther }

    /**
     * A record counts as unread when it is unread and either has a reminder or is an
     * unrecognized-document record.
     */
    val unreadNotifications: List<HistoryRecord>
        get() = this.historyRecords.filter { (it.reminderAvailable || it.type == HistoryRecordTypes.documentUnrecognizedActivityLogRecord) && !it.hasBeenRead }.toMutableList()

    /**
     * Calling this can create and save a new background record through getBgHistoryRecord.
     */
    fun showNotificationsIndicator(context: Context): Boolean {
        val bgHistoryRecord = this.getBgHistoryRecord(context)
        return this.unreadNotifications.size > 0 || (!bgHistoryRecord.hasBeenRead && bgHistoryRecord.documentIdList.size > 0)
    }

    fun getDocumentsPreviousHour(): List<LoadedDocument> {
        // The window runs from the previous hour's start to this hour's start, and both ends are
        // exclusive. For example, at 14:37:20 it spans 13:00:00 to 14:00:00.
        val startDateTimeCalendar = Calendar.getInstance()
        startDateTimeCalendar.add(Calendar.HOUR_OF_DAY, -1)
        startDateTimeCalendar.set(Calendar.MINUTE, 0)
        startDateTimeCalendar.set(Calendar.SECOND, 0)
        startDateTimeCalendar.set(Calendar.MILLISECOND, 0)

        val finalDateTimeCalendar = Calendar.getInstance()
        finalDateTimeCalendar.set(Calendar.MINUTE, 0)
        finalDateTimeCalendar.set(Calendar.SECOND, 0)
        finalDateTimeCalendar.set(Calendar.MILLISECOND, 0)

        return this.notDeletedDocuments.filter {
            // Only background-created documents are counted.
            it.isBackground &&
                    it.dateTimeCreatedUtc > startDateTimeCalendar.timeInMillis &&
                    it.dateTimeCreatedUtc < finalDateTimeCalendar.timeInMillis
        }
    }

    /**
     * calculateAndRefreshSyncVersion can lower lastSyncVersion, so this flag can become false
     * again after it was true.
     */
    val firstSyncCompleted: Boolean
        get() = this.lastSyncVersion > 0
    var profileData: ProfileData? = null
    var lastSyncVersion = 0
    var prevLastSyncVersion = 0
    var documents = mutableListOf<LoadedDocument>()
    var documentPacks = mutableListOf<DocumentPack>()
    var historyRecords = mutableListOf<HistoryRecord>()
    var documentTypeSystemNames = mutableListOf<String>()
    var paymentsDocumentTypes = mutableListOf<String>()
    var privateDocumentTypeSystemNames = mutableListOf<String>()

    /**
     * Loads the other book into a separate instance, then adopts only its NotProcessedDocument
     * entries whose ids are not here yet. Nothing is written to a book.
     */
    fun mergeWithBook(bookName: String) {
        val tmpBook = LocalStorageData(bookName)

        val unprocessedDocuments = tmpBook.documents
            .filter {
                it.documentTypeSystemName == "NotProcessedDocument"
                        && this.documents.all { x -> x.id != it.id }
            }

        unprocessedDocuments.forEach {
            // The adopted documents are not in this.documents yet, so every one gets the same
            // version. Example: a maximum of 15 gives each of them 16.
            it.fieldsDataVersion = this.calculateMaxFieldVersion() + 1
        }

        this.documents.addAll(unprocessedDocuments)
    }
}
