/*
 * Filters the activity's loaded documents and shows the matching ones, using the search text, two
 * date fields, date-preset chips, document-type chips, a pack autocomplete and two switches. Each
 * input's listener writes its value into the shared filter fields and then calls requestDocuments.
 * requestDocuments either keeps only the ids passed in an ACTION_VIEW intent, once, or runs
 * filterDocks, and hands the result to the overridable showDocuments. Date chips never touch
 * dateRangeStart/End directly; they write text into the date fields, whose text subscriptions
 * parse it. localDocuments is lateinit, so a subclass must assign it before any filter input can
 * fire.
 */
package com.jalsatix.doki.ui.activity.base

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.DocumentType
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.loge
import com.jalsatix.doki.helpers.toLongDateForFilterVarious
import io.reactivex.Observable
import java.util.Calendar
import java.util.Date

/**
 * Open base activity that holds the filter state and wiring; a subclass draws the list by
 * overriding showDocuments and calls initFilters and initSearchView once its layout with these
 * view ids is set.
 */
@SuppressLint("Registered")
open class SearchBaseActivity: AuthActivity() {

    /**
     * Last search text, with the fixed phrase removed; the other filter listeners pass it on so
     * that changing a filter keeps the current query.
     */
    var searchChars: String = ""
    /**
     * Set by the bad-recognized switch and passed to filterDocks on each request.
     */
    var badRecognizedForFiler: Boolean = false
    var protectedForFiler: Boolean = false
    /**
     * Bounds in epoch milliseconds, compared with dateTimeCreatedUtc; 0 means that side of the
     * range is open.
     */
    var dateRangeStart: Long = 0
    var dateRangeEnd: Long = 0
    /**
     * Ids of the checked type chips, matched against each document's documentTypeSystemName; an
     * empty list lets every type through.
     */
    var documentTypeIds: MutableList<String> = mutableListOf()
    /**
     * Packs whose names contain the autocomplete text; a document passes if it belongs to any of
     * them, and an empty list turns the pack filter off.
     */
    var packetsForFiler: List<DocumentPack> = mutableListOf()
    /**
     * Re-entry guard: a requestDocuments call made while one is already running returns at once.
     */
    var documentRequesting: Boolean = false
    lateinit var localDocuments: List<LoadedDocument>

    /**
     * Hook that receives each filtered list; the base version does nothing.
     */
    open fun showDocuments(documents: List<LoadedDocument>) {
    }

    /**
     * Keeps the documents that pass every active criterion, newest first; each criterion is off
     * when its value is null, empty or 0.
     */
    fun filterDocks(
        searchText: String?,
        docTypeIds: List<String>,
        packetsForFiler: List<DocumentPack>,
        dateRangeStart: Long,
        dateRangeEnd: Long,
        badRecognized: Boolean,
        protectedDoc: Boolean
    ): List<LoadedDocument> {
        // Case-insensitive substring test on localSearchImage, so "INV" matches "invoice". A date
        // bound of 0 skips that comparison, and with start 1000 and end 0 any document created at
        // 1000 or later passes.
        var docks = localDocuments
            .filter { searchText.isNullOrEmpty() || it.localSearchImage.contains(searchText, true) }
            .filter {
                (dateRangeStart == 0L || it.dateTimeCreatedUtc >= dateRangeStart) &&
                        (dateRangeEnd == 0L || it.dateTimeCreatedUtc <= dateRangeEnd) &&
                        (docTypeIds.isEmpty() || docTypeIds.any { dockTypeSystemName -> it.documentTypeSystemName == dockTypeSystemName }) &&
                        (packetsForFiler.isEmpty() || packetsForFiler.any { documentPack -> it.documentPackIds.any{ packId -> documentPack.id == packId } })
            }.toMutableList()
        // Sorts the copy made by toMutableList in place, so localDocuments keeps its order.
        if (docks.size > 1) {
            docks.sortByDescending { it.dateTimeCreatedUtc }
        }
        return docks
    }

    /**
     * Wires every filter input to the shared fields; type and date chips go first, so their
     * listeners exist before any field reacts.
     */
    fun initFilters() {
        initChipTypes()
        initChipDates()
        findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText).defaultTextChanges()
            .subscribe {
                logd("dateRangeStart $it")
                // Text that is not a date, including an empty field, resets the bound to 0 and
                // opens that side of the range.
                dateRangeStart =
                    if (it.toString().isDate()) it.toString().toLongDateForFilterVarious() else 0
                logd("dateRangeStart $dateRangeStart")
                // Passes searchChars rather than the date text, so the current query stays
                // applied.
                requestDocuments(searchChars)
            }
            .disposeAtTheEnd()
        findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText).defaultTextChanges()
            .subscribe {
                logd("dateRangeEnd $it")
                // The text names a whole day, so the bound is that day's last millisecond.
                dateRangeEnd =
                    if (it.toString().isDate()) it.toString().toLongDateForFilterVarious() + 24 * 60 * 60 * 1000 - 1 else 0
                logd("dateRangeEnd $dateRangeEnd")
                requestDocuments(searchChars)
            }
            .disposeAtTheEnd()
        // Opens a date picker on the current start bound, or on today when it is open. A confirmed
        // date is written as text into the start field, and the text subscription above parses it
        // into dateRangeStart.
        findViewById<TextInputLayout>(R.id.dateRangeStartTextInputLayout).setEndIconOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(if (dateRangeStart == 0L) System.currentTimeMillis() else dateRangeStart);
            val picker = builder.build();
            picker.show(supportFragmentManager, picker.toString());
            picker.addOnPositiveButtonClickListener {
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText).setText(
                    baseDateFormat.format(Date(it))
                );
            }
        }
        // Same as the start picker, but the written text goes through the end-field subscription,
        // which moves the bound to the last millisecond of that day.
        findViewById<TextInputLayout>(R.id.dateRangeEndTextInputLayout).setEndIconOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker();
            builder.setSelection(if (dateRangeEnd == 0L) System.currentTimeMillis() else dateRangeEnd);
            val picker = builder.build();
            picker.show(supportFragmentManager, picker.toString());
            picker.addOnPositiveButtonClickListener {
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText).setText(
                    baseDateFormat.format(Date(it))
                );
            }
        }
        val packageAutocompleteTextview =
            findViewById<AppCompatAutoCompleteTextView>(R.id.packageAutocompleteTextview)
        // Dropdown entries are taken once, here; packs added or deleted later do not appear until
        // initFilters runs again.
        val documentPacks = localStorageData.notDeletedDocumentPacks
        val adapter = ArrayAdapter(
            this.applicationContext,
            R.layout.dropdown_menu_popup_item,
            documentPacks.map { documentPack -> documentPack.name })
        packageAutocompleteTextview.setAdapter(adapter)
        // Posting the dismissal lets it run after the current focus event is handled, so gaining
        // focus does not leave the dropdown open.
        packageAutocompleteTextview.setOnFocusChangeListener { view, hasFocus -> if (hasFocus) view.post{ packageAutocompleteTextview.dismissDropDown() } }
        packageAutocompleteTextview.defaultTextChanges()
            .subscribe({
                // Blank text clears the pack filter. Otherwise the match is case-sensitive and may
                // hit several packs: "Tax" matches "Tax 2020" and "Old Tax" but not "tax".
                packetsForFiler =
                    if (it.isBlank()) mutableListOf() else localStorageData.notDeletedDocumentPacks.filter { documentPack ->
                        documentPack.name.contains(
                            it.toString()
                        )
                    }.toMutableList()
                requestDocuments(searchChars)
            }, {
                // An error is only logged; the subscription then ends, and later typing in this
                // field no longer filters.
                packageAutocompleteTextview.loge(it)
            })
            .disposeAtTheEnd()
        // Both switches store their state and re-run the request at once, with no debounce.
        findViewById<SwitchMaterial>(R.id.badRecognizedSwitch).setOnCheckedChangeListener { _, isChecked ->
            badRecognizedForFiler = isChecked
            requestDocuments(searchChars)
        }
        findViewById<SwitchMaterial>(R.id.protectedSwitch).setOnCheckedChangeListener { _, isChecked ->
            protectedForFiler = isChecked
            requestDocuments(searchChars)
        }
    }

    /**
     * Wires the search field. Typed text goes through the text subscription, while the keyboard
     * action runs a search right away.
     */
    fun initSearchView() {
        val documentsSearchEdittext = findViewById<EditText>(R.id.documentsSearchEdittext)
        // Searches the field's raw text; the fixed phrase is not removed, and searchChars is left
        // unchanged.
        documentsSearchEdittext.setOnEditorActionListener { v, actionId, event ->
            requestDocuments(v?.text.toString())
            return@setOnEditorActionListener true
        }
        documentsSearchEdittext.defaultTextChanges()
            .flatMap {
                // Removes every case-sensitive occurrence of the phrase before the text becomes
                // the query.
                Observable.just(
                    it.toString()
                        .replace("чек на", "")
                )
            }
            .subscribe({
                searchChars = it
                requestDocuments(searchChars)
            }, {
                loge(it)
            })
            .disposeAtTheEnd()
        // A SEARCH_TEXT extra fills the field, so the first search runs through the same text
        // subscription as typing.
        intent.getStringExtra("SEARCH_TEXT")?.let { documentsSearchEdittext.setText(it) }
    }

    /**
     * Each date chip writes a day range as text into the two date fields, which drive the bounds.
     * Unchecking a chip schedules a delayed clear, while checking "all" clears at once.
     */
    fun initChipDates() {
        val dateChipAll = findViewById<Chip>(R.id.dateChipAll)
        dateChipAll.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) clearDateFields()
        }
        val dateChipToday = findViewById<Chip>(R.id.dateChipToday)
        dateChipToday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Only the hour and minute are reset; the day text written through baseDateFormat
                // is what the filter later parses.
                val instance = Calendar.getInstance()
                instance.set(Calendar.HOUR_OF_DAY, 0)
                instance.set(Calendar.MINUTE, 0)
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
                instance.set(Calendar.HOUR_OF_DAY, 23)
                instance.set(Calendar.MINUTE, 59)
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
            } else
                clearDateFieldsWithDelay()
        }
        val dateChipYesterday = findViewById<Chip>(R.id.dateChipYesterday)
        dateChipYesterday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val instance = Calendar.getInstance()
                instance.add(Calendar.DAY_OF_YEAR, -1)
                instance.set(Calendar.HOUR_OF_DAY, 0)
                instance.set(Calendar.MINUTE, 0)
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
                instance.set(Calendar.HOUR_OF_DAY, 23)
                instance.set(Calendar.MINUTE, 59)
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
            } else
                clearDateFieldsWithDelay()
        }
        // The end is today, and the start is seven days earlier. If today is the 15th, the range
        // runs from the 8th to the 15th, which covers eight calendar days.
        val dateChipWeek = findViewById<Chip>(R.id.dateChipWeek)
        dateChipWeek.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val instance = Calendar.getInstance()
                instance.set(Calendar.HOUR_OF_DAY, 23)
                instance.set(Calendar.MINUTE, 59)
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
                instance.add(Calendar.DAY_OF_YEAR, -7)
                instance.set(Calendar.HOUR_OF_DAY, 0)
                instance.set(Calendar.MINUTE, 0)
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
            } else
                clearDateFieldsWithDelay()
        }
        // The start is the 1st of the current month, and the end is its last day from
        // getActualMaximum, so February of a leap year ends on the 29th.
        val dateChipMonth = findViewById<Chip>(R.id.dateChipMonth)
        dateChipMonth.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val instance = Calendar.getInstance()
                instance.set(Calendar.DAY_OF_MONTH, 1)
                instance.set(Calendar.HOUR_OF_DAY, 0)
                instance.set(Calendar.MINUTE, 0)
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
                instance.set(
                    Calendar.DAY_OF_MONTH,
                    instance.getActualMaximum(Calendar.DAY_OF_MONTH)
                )
                instance.set(Calendar.HOUR_OF_DAY, 23)
                instance.set(Calendar.MINUTE, 59)
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
            } else
                clearDateFieldsWithDelay()
        }
        // Runs from day 1 to the year's last day, which getActualMaximum gives as 365 or 366.
        val dateChipYear = findViewById<Chip>(R.id.dateChipYear)
        dateChipYear.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val instance = Calendar.getInstance()
                instance.set(Calendar.DAY_OF_YEAR, 1)
                instance.set(Calendar.HOUR_OF_DAY, 0)
                instance.set(Calendar.MINUTE, 0)
                findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
                instance.set(
                    Calendar.DAY_OF_YEAR,
                    instance.getActualMaximum(Calendar.DAY_OF_YEAR)
                )
                instance.set(Calendar.HOUR_OF_DAY, 23)
                instance.set(Calendar.MINUTE, 59)
                findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText)
                    .setText(baseDateFormat.format(instance.time))
            } else
                clearDateFieldsWithDelay()
        }
    }

    /**
     * Moving from one chip to another also unchecks the old one. Waiting 300 ms and then checking
     * the group clears the fields only when no date chip is left checked, so the range the new
     * chip wrote is not wiped.
     */
    fun clearDateFieldsWithDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            val datesChipGroup = findViewById<ChipGroup>(R.id.datesChipGroup)
            if (datesChipGroup.checkedChipId == View.NO_ID) {
                clearDateFields()
            }
        }, 300)
    }

    /**
     * Clearing the text lets the text subscriptions in initFilters reset both bounds.
     */
    fun clearDateFields() {
        findViewById<TextInputEditText>(R.id.dateRangeStartTextInputEditText).setText("")
        findViewById<TextInputEditText>(R.id.dateRangeEndTextInputEditText).setText("")
    }

    /**
     * Adds one checkable chip per document type system name in local storage; checking or
     * unchecking a chip updates documentTypeIds and re-runs the request.
     */
    fun initChipTypes() {
        localStorageData.documentTypeSystemNames.forEach {
            val type = DocumentType(it)
            val inflate = layoutInflater.inflate(R.layout.chip_dock_type, findViewById(R.id.docTypesChipGroup), false) as Chip
            inflate.text = type.name
            inflate.chipIconTint = ColorStateList.valueOf(type.color)
            inflate.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) documentTypeIds.add(type.id)
                else {
                    // Unchecking any single type also unchecks the "all" chip, so "all" is never
                    // shown with a type off.
                    documentTypeIds.remove(type.id)
                    findViewById<Chip>(R.id.chipTypeAll).isChecked = false
                }
                requestDocuments(searchChars)
            }
            findViewById<ChipGroup>(R.id.docTypesChipGroup).addView(inflate)
        }
        val chipTypeAll = findViewById<Chip>(R.id.chipTypeAll)
        // Checking "all" checks every type chip, and each of those listeners adds its id and
        // requests once. Chips already checked fire nothing, so no id is added twice, and
        // unchecking "all" changes nothing.
        chipTypeAll.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                for (i in 0 until findViewById<ChipGroup>(R.id.docTypesChipGroup).childCount) {
                    val childAt =
                        findViewById<ChipGroup>(R.id.docTypesChipGroup).getChildAt(i) as? Chip
                    if (childAt != null && childAt.id != R.id.chipTypeAll) childAt.isChecked = true
                }
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. The flag stops calls that come from listeners
     * fired inside showDocuments.
     */
    fun requestDocuments(searchText: String) {
        if (documentRequesting) return
        documentRequesting = true
        showProgressBar()
        val docks =
            if (intent.action == Intent.ACTION_VIEW) {
                intent.action = null
                localDocuments.filter { intent.getStringArrayExtra("DATA")!!.contains(it.id) }
            } else {
                filterDocks(
                    searchText,
                    documentTypeIds,
                    packetsForFiler,
                    dateRangeStart,
                    dateRangeEnd,
                    badRecognizedForFiler,
                    protectedForFiler
                )
            }
        showDocuments(docks)
        hideProgressBar()
        documentRequesting = false
    }

    /**
     * Takes a View parameter so a layout onClick attribute can call it; the recognizer's result
     * comes back in onActivityResult.
     */
    fun startSpeechToText(view: View) {
        startActivityForResult(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                ),
            SPEECH_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first recognition result is written into the search field, and that field's text
        // subscription runs the search.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            (data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!![0]).also {
                findViewById<EditText>(R.id.documentsSearchEdittext)?.setText(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val SELECT_DOCUMENTS_RESULT = 1
        /**
         * Request code used to pick out the speech result in onActivityResult.
         */
        const val SPEECH_REQUEST_CODE = 0
    }
}
