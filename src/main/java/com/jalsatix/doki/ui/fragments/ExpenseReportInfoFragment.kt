/*
 * Collects the expense report's date, prepaid appointment, received and spent amounts and an
 * optional daily allowance, and pushes them into expenseReportActivity on each change.
 * onCreateView binds the views, fills the spent field with the sum of the selected receipts, and
 * attaches one focus listener and one text watcher to all six fields. The switch listener, the
 * watcher and focus loss all lead to dataUpdated, which copies every field across and recomputes
 * the spent total through calculateSpent. onResume refreshes the receipt sum, and isComplete
 * reports whether the required fields are filled.
 */
package com.jalsatix.doki.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFragmentDataCompleted
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity
import java.math.BigDecimal

class ExpenseReportInfoFragment : ExpenseFragment(), IFragmentDataCompleted, View.OnFocusChangeListener {
    private lateinit var rootView: View
    private lateinit var dateEditText: TextInputEditText
    private lateinit var prepaidAppointmentEditText : TextInputEditText
    private lateinit var moneyReceivedEditText : TextInputEditText
    private lateinit var moneySpentEditText : TextInputEditText
    private lateinit var dailyAllowanceMoneyEditText : TextInputEditText
    private lateinit var daysCountEditText : TextInputEditText
    private lateinit var dailySwith: SwitchMaterial

    override fun isComplete(): Boolean {
        // Before onCreateView runs, the views are unassigned; all six are bound in that one call,
        // so checking dateEditText stands for all of them.
        if (!this::dateEditText.isInitialized) return false
        if (dateEditText.text.isNullOrEmpty() ||
            prepaidAppointmentEditText.text.isNullOrEmpty() ||
            moneyReceivedEditText.text.isNullOrEmpty() ||
            moneySpentEditText.text.isNullOrEmpty())
        return false
        // The allowance amount and days are required only while the switch is on; with it off,
        // their contents are ignored.
        if (dailySwith.isChecked){
            if (dailyAllowanceMoneyEditText.text.isNullOrEmpty() || daysCountEditText.text.isNullOrEmpty())
                return false
        }
        return true
    }

    override fun dataUpdated() {
        // Skipped when the fragment is detached, so watcher or focus events after detachment do
        // nothing.
        if (activity != null)
            with( expenseReportActivity!!){
                // The stored spent total is recomputed from the receipts and the allowance, not
                // read from moneySpentEditText. For example, receipts 100.50 plus 300 × 2 days
                // gives 700.50.
                this.priceSpentRub =  calculateSpent()
                this.dateTimeStringLocal = dateEditText.text.toString()
                // Only a dot separator parses here: unlike receipt sums, "12,5" is not rewritten
                // and becomes null, as does an empty field.
                this.priceReceivedRub = moneyReceivedEditText.text.toString().toBigDecimalOrNull()
                this.dailyAllowance = dailySwith.isChecked
                this.priceDailyAllowanceRub= dailyAllowanceMoneyEditText.text.toString().toBigDecimalOrNull()
                this.prepaidEexpenseAppointment = prepaidAppointmentEditText.text.toString()
                // Null when the field is empty or not a whole number.
                this.days = daysCountEditText.text.toString().toIntOrNull()
                this.setupTabIcons()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        moneySpentEditText = rootView.findViewById(R.id.moneySpentEditText)
        // Re-summed on each resume so the field reflects the current selectedDocuments; because
        // the watcher is already attached, this setText also fires dataUpdated. Every selected
        // document must be a ReceiptDocument or the cast throws; null or unparsable sums are
        // skipped, so "100,50" and "200" give 300.50.
        moneySpentEditText.setText(expenseReportActivity!!.selectedDocuments.mapNotNull {
                doc ->
            (doc as ReceiptDocument).sumRub?.replace(',','.')?.toBigDecimalOrNull()
        }.fold(BigDecimal.ZERO){
                acc: BigDecimal, el: BigDecimal ->
            acc + el
        }.toString())
    }

    fun calculateSpent() : BigDecimal{

        moneySpentEditText = rootView.findViewById(R.id.moneySpentEditText)
        var money =  expenseReportActivity!!.selectedDocuments.mapNotNull {
            doc ->
            (doc as ReceiptDocument).sumRub?.replace(',','.')?.toBigDecimalOrNull()
        }.fold(BigDecimal.ZERO){ acc, el -> acc + el }

        // The allowance is added only when the switch is on and both fields parse; 300 per day for
        // 2 days adds 600, while an empty days field adds nothing.
        if (dailySwith.isChecked){
            val dailyMoney = dailyAllowanceMoneyEditText.text.toString().toBigDecimalOrNull()
            val daysCount = daysCountEditText.text.toString().toIntOrNull()
            if (dailyMoney != null && daysCount != null)
                money += dailyMoney * daysCount.toBigDecimal()
        }
        return money
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_expense_report_info, container, false)

        val tlDate = rootView.findViewById<TextInputLayout>(R.id.tlExpReport)
        dateEditText = rootView.findViewById(R.id.dateEditText)
        // The picker's confirmed selection is turned into text by toStringDate and written into
        // the date field, which in turn fires the watcher.
        tlDate.setEndIconOnClickListener {
            val materialDateBuilder = MaterialDatePicker.Builder.datePicker()

                materialDateBuilder.setTitleText("Выберите дату")

            val materialDatePicker = materialDateBuilder.build()

            materialDatePicker.addOnPositiveButtonClickListener {
                dateEditText.setText(it.toStringDate())
            }

            materialDatePicker.show(getFragmentManager()!!, materialDatePicker.toString())

        }

        val daysCountTextLayout  = rootView.findViewById<TextInputLayout>(R.id.daysCountTextField)
        val dailyAllowanceMoneyTextLayout  = rootView.findViewById<TextInputLayout>(R.id.dailyAllowanceMoneyTextField)

        dailySwith = rootView.findViewById(R.id.dailyAllowanceSwitch)
        // Both layouts start enabled or disabled to match the switch's initial state; the listener
        // below keeps them in step afterwards.
        daysCountTextLayout.isEnabled =  dailySwith.isChecked
        dailyAllowanceMoneyTextLayout.isEnabled = dailySwith.isChecked

        dailySwith.setOnCheckedChangeListener { buttonView, isChecked ->
            daysCountTextLayout.isEnabled = isChecked
            dailyAllowanceMoneyTextLayout.isEnabled = isChecked
            // Calls dataUpdated directly, since toggling changes no text and would not reach the
            // watcher.
            dataUpdated()
        }

        var money = expenseReportActivity!!.selectedDocuments.mapNotNull {
                doc ->
            (doc as ReceiptDocument).sumRub?.replace(',','.')?.toBigDecimalOrNull()
        }.fold(BigDecimal.ZERO){
                acc: BigDecimal, el: BigDecimal ->
            acc + el
        }

        moneySpentEditText = rootView.findViewById(R.id.moneySpentEditText)
        // Set before the watcher is attached, so this initial value does not trigger dataUpdated.
        moneySpentEditText.setText(money.toString())
        prepaidAppointmentEditText = rootView.findViewById(R.id.prepaidAppointmentEditText)
        moneyReceivedEditText = rootView.findViewById(R.id.moneyReceivedEditText)
        dailyAllowanceMoneyEditText = rootView.findViewById(R.id.dailyAllowanceMoneyEditText)
        daysCountEditText = rootView.findViewById(R.id.daysCountEditText)

        // The fragment itself validates each of the six fields when it loses focus.
        dateEditText.onFocusChangeListener = this
        prepaidAppointmentEditText.onFocusChangeListener = this
        moneyReceivedEditText.onFocusChangeListener = this
        moneySpentEditText.onFocusChangeListener = this
        dailyAllowanceMoneyEditText.onFocusChangeListener = this
        daysCountEditText.onFocusChangeListener = this



        // One watcher serves all six fields and runs dataUpdated on every keystroke, so the
        // activity's values track the text as it is typed.
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dataUpdated()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        dateEditText.addTextChangedListener(watcher)
        prepaidAppointmentEditText.addTextChangedListener(watcher)
        moneyReceivedEditText.addTextChangedListener(watcher)
        moneySpentEditText.addTextChangedListener(watcher)
        dailyAllowanceMoneyEditText.addTextChangedListener(watcher)
        daysCountEditText.addTextChangedListener(watcher)

        return rootView
    }

    // Validates the field by its input type when it loses focus
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // The cast holds because this listener is registered only on TextInputEditText fields.
        val editText = view as TextInputEditText
        val str = editText.text.toString()
        if (!hasFocus){
            // Matches the exact combined input type; a field with any other combination gets no
            // check.
            when (editText.inputType) {
                InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE -> {
                    if (!str.isDate() && !str.isDate())  editText.error = "Неверно указана дата"}

                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL  ->
                    if (str.toBigDecimalOrNull() == null)

                        editText.error = "Необходимо указать число"
                InputType.TYPE_CLASS_TEXT -> if (str.isEmpty())  editText.error = "Поле не может быть пустым"
            }
            // Runs whether or not an error was set, so invalid text still reaches the activity, as
            // null where it fails to parse.
            dataUpdated()
        }

    }


}
