/*
 * Lets the user edit the profile held in localStorageData.profileData. onCreate fills the name
 * fields, gender radio group, birth date and country spinner from that profile and records each
 * shown value in the old* fields. onBackPressed reads the inputs the same way as the save path and
 * exits directly only when all six match those old values; otherwise it asks whether to leave
 * without saving. savePersonalInfoButtonClicked validates the first name and date, writes every
 * field back, raises the data version, saves locally, requests a sync and then finishes.
 */
package com.jalsatix.doki.ui.activity.profile

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import android.widget.Spinner
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.ui.activity.base.AuthActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PersonalInfoActivity : AuthActivity() {
    /**
     * The stored birth-date form, for example "1990-05-17T00:00:00". onCreate parses with it and
     * the save path formats with it, so both sides always agree on the pattern.
     */
    val birthDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale("ru", "RU"))
    /**
     * These hold the values as shown after loading, and onBackPressed compares the current inputs
     * against them. They stay null when profileData is null.
     */
    var oldFirstName: String? = null
    var oldSecondName: String? = null
    var oldPatronymicName: String? = null
    var oldBirthDate: String? = null
    var oldEmail: String? = null
    var oldGender: Boolean? = null
    var oldCountry: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
        // Spinner entries come from coutries_example, and the country is later read by spinner
        // position from that same array, so positions and indices line up.
        val countryAdapter = ArrayAdapter.createFromResource(this, R.array.coutries_example, R.layout.common_spinner_item)
        countryAdapter.setDropDownViewResource(R.layout.common_spinner_item_dropped_down)
        findViewById<Spinner>(R.id.userCountrySpinner).apply {
            adapter = countryAdapter
        }
        val fields = localStorageData.profileData
        // When profileData is null, every input keeps its layout default and no old value is
        // recorded.
        fields?.let {
            oldFirstName = it.firstName
            findViewById<TextInputEditText>(R.id.first_name_edit_text).setText(oldFirstName)
            oldSecondName = it.lastName
            findViewById<TextInputEditText>(R.id.second_name_edit_text).setText(oldSecondName)
            oldPatronymicName = it.patronymicName
            findViewById<TextInputEditText>(R.id.patronymic_edit_text).setText(oldPatronymicName)
            val isMale = it.isMale
            oldGender = isMale
            // A null isMale clears the group, so an unknown gender reads back as null in both
            // onBackPressed and the save path.
            when {
                isMale == null -> {
                    findViewById<RadioGroup>(R.id.userGenderRadioGroup).check(View.NO_ID)
                }
                isMale == true -> {
                    findViewById<RadioGroup>(R.id.userGenderRadioGroup).check(R.id.male_radio_button)
                }
                isMale == false -> {
                    findViewById<RadioGroup>(R.id.userGenderRadioGroup).check(R.id.female_radio_button)
                }
            }
            oldBirthDate = it.dateOfBirthday
            oldBirthDate?.let {
                try {
                    // Stored text that does not match birthDateFormat makes parse throw, and the
                    // raw stored string is then shown unchanged.
                    val date = birthDateFormat.parse(it)
                    findViewById<TextInputEditText>(R.id.dateEditText)
                        .setText(date.time.toStringDate())
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                    findViewById<TextInputEditText>(R.id.dateEditText).setText(oldBirthDate)
                }
            }
            // Back compares the field with the date as shown, not as stored.
            oldBirthDate = findViewById<TextInputEditText>(R.id.dateEditText).text.toString()
            findViewById<TextInputLayout>(R.id.dateTextField).setEndIconOnClickListener(BirthDatePickerClickListener(this))
            val countriesArray = resources.getStringArray(R.array.coutries_example)
            // If the stored country matches no entry, the loop selects nothing and the spinner
            // keeps its first entry.
            if (it.country == null)
                findViewById<Spinner>(R.id.userCountrySpinner).setSelection(0)
            else
                countriesArray.forEachIndexed { index, item ->
                    if (item == it.country)
                        findViewById<Spinner>(R.id.userCountrySpinner).setSelection(index)
                }
            // The country as shown, which is what a save would store.
            oldCountry = countriesArray[findViewById<Spinner>(R.id.userCountrySpinner).selectedItemPosition]
        }
    }

    /**
     * Routing the click through onBackPressed makes the back button in the layout get the same
     * unsaved-changes check as the system back action.
     */
    fun backButtonClicked(v: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        val firstName = findViewById<TextInputEditText>(R.id.first_name_edit_text).text?.trim()?.toString()
        val secondName = findViewById<TextInputEditText>(R.id.second_name_edit_text).text?.trim()?.toString()
        val patronymicName = findViewById<TextInputEditText>(R.id.patronymic_edit_text).text?.trim()?.toString()
        val birthDateText = findViewById<TextInputEditText>(R.id.dateEditText).text?.trim()?.toString()
        val gender = when (findViewById<RadioGroup>(R.id.userGenderRadioGroup).checkedRadioButtonId) {
            R.id.male_radio_button -> true
            R.id.female_radio_button -> false
            else -> null
        }
        val country = resources.getStringArray(R.array.coutries_example)[findViewById<Spinner>(R.id.userCountrySpinner).selectedItemPosition]
        // A plain exit needs all six values equal. For example, choosing another country alone
        // leads to the confirmation dialog.
        if (firstName == oldFirstName && secondName == oldSecondName && patronymicName == oldPatronymicName &&
            birthDateText == oldBirthDate && gender == oldGender && country == oldCountry)
            super.onBackPressed()
        else
            showConfirmMessage()
    }

    fun showConfirmMessage() {
        // The cancel action only dismisses the dialog and keeps the user on the screen. The exit
        // action finishes without saving, and setCancelable(false) stops the dialog being
        // dismissed by an outside tap or by back.
        AlertManager.buildAlert(this, R.string.attention, R.string.changes_not_saved_message, R.string.cancel_action, {
                dialog, _ ->
            dialog.dismiss()
        })
            .setNegativeButton(R.string.exit_action) {_, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    fun savePersonalInfoButtonClicked(v: View) {
        val firstName = findViewById<TextInputEditText>(R.id.first_name_edit_text).text?.trim()?.toString()
        val secondName = findViewById<TextInputEditText>(R.id.second_name_edit_text).text?.trim()?.toString()
        val patronymicName = findViewById<TextInputEditText>(R.id.patronymic_edit_text).text?.trim()?.toString()
        val birthDateText = findViewById<TextInputEditText>(R.id.dateEditText).text?.trim()?.toString()
        val gender = when (findViewById<RadioGroup>(R.id.userGenderRadioGroup).checkedRadioButtonId) {
            R.id.male_radio_button -> true
            R.id.female_radio_button -> false
            else -> null
        }
        val countryArray = resources.getStringArray(R.array.coutries_example)
        val country = countryArray[findViewById<Spinner>(R.id.userCountrySpinner).selectedItemPosition]
        // Each failed check sets an error and returns before anything is written, so a rejected
        // save leaves the profile untouched.
        if (firstName.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.first_name_edit_text).error = getString(R.string.field_required)
            return
        }
        // Only a non-blank date that fails validation is rejected here
        if (!birthDateText.isNullOrBlank() && !birthDateText.isDate()) {
            findViewById<TextInputLayout>(R.id.dateTextField).error = getString(R.string.incorrect_date)
            return
        }
        // birthDate is used below only when the field is non-blank.
        val birthDate = birthDateText!!.toLongDate()
        localStorageData.profileData?.firstName = firstName
        localStorageData.profileData?.lastName = secondName
        localStorageData.profileData?.patronymicName = patronymicName
        // The stored value is reformatted with birthDateFormat, so onCreate can parse it on the
        // next load. An empty field stores no date.
        localStorageData.profileData?.dateOfBirthday = if (birthDateText.isNullOrBlank()) null else birthDateFormat.format(Date(birthDate))
        localStorageData.profileData?.isMale = gender
        localStorageData.profileData?.country = country
        // The new version is one above the highest version currently known, so these edits rank
        // newest. For example, a maximum of 4 gives 5.
        localStorageData.profileData?.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1

        // The local save comes before checkNetworkStateAndSync, so anything that call reads from
        // localStorageData already holds the edits.
        localStorageData.SaveToBook()
        checkNetworkStateAndSync()
        finish()
    }
}
