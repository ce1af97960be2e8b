/*
 * Opens a Material date picker when the date field's end icon is clicked (the activity attaches
 * this listener there). When the user confirms, it writes the chosen date into the activity's date
 * field and clears any error shown on that field.
 */
package com.jalsatix.doki.ui.activity.profile

import android.view.View
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toStringDate

class BirthDatePickerClickListener(private val activity: PersonalInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = MaterialDatePicker.Builder.datePicker()
        builder.setTitleText(R.string.select_date)
        val datePicker = builder.build()
        // The selection arrives as a Long in epoch milliseconds, and toStringDate turns it into
        // the display text. Errors are cleared on both the edit text and its layout because the
        // save path sets its date error on the layout.
        datePicker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long> {
            selection ->
            activity.findViewById<TextInputEditText>(R.id.dateEditText).setText(selection.toStringDate())
            activity.findViewById<TextInputEditText>(R.id.dateEditText).error = null
            activity.findViewById<TextInputLayout>(R.id.dateTextField).error = null
        })
        // The picker is a dialog fragment, so it is shown through the activity's fragment manager,
        // with its own toString as the fragment tag.
        datePicker.show(activity.supportFragmentManager, datePicker.toString())
    }
}
