/*
 * Final summary step of an expense report: it shows the values held by the host
 * expenseReportActivity and, on click, sends them through the activity-scoped ReportVM.
 * onCreateView binds the lateinit text views, and onResume fills them, so the view must exist
 * before the fragment resumes. A click either builds an ExpenseReportData for the view model or,
 * if required fields are missing, shows a dialog. isComplete combines the field check with
 * reportSent, which none of these methods assign.
 */
package com.jalsatix.doki.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.ExpenseReportData
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.interfaces.IFragmentDataCompleted
import com.jalsatix.doki.ui.activity.reports.ReportVM
import im.delight.apprater.AppRater

class ExpenseSummaryInfoFragment : ExpenseFragment(),
    IFragmentDataCompleted,
    View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var dateTextView: TextView
    private lateinit var prepaidAppointmentTextView: TextView
    private lateinit var moneyReceivedTextView: TextView
    private lateinit var moneySpentTextView: TextView
    private lateinit var overPrepaidTextView: TextView
    private lateinit var docsCountTextView: TextView

    private lateinit var viewModel: ReportVM
    var appRater: AppRater? = null
    var reportSent: Boolean = false
    private var progress: AlertDialog? = null;

    /**
     * Returns false when the activity is absent or any required value is null or empty. The
     * allowance amount and days are required only when dailyAllowance is true, so with
     * dailyAllowance false and days null the check still passes.
     */
    fun isDataFilled(): Boolean {
        if (expenseReportActivity == null) return false
        if (expenseReportActivity!!.dateTimeStringLocal.isNullOrEmpty()
            || expenseReportActivity!!.prepaidEexpenseAppointment.isNullOrEmpty()
            || expenseReportActivity!!.priceReceivedRub == null
            || expenseReportActivity!!.priceSpentRub == null
            || (expenseReportActivity!!.dailyAllowance && expenseReportActivity!!.priceDailyAllowanceRub == null)
            || (expenseReportActivity!!.dailyAllowance && expenseReportActivity!!.days == null)
        )
            return false
        return true
    }

    override fun isComplete(): Boolean {
        return isDataFilled() && reportSent
    }
    /**
     * Redraws the activity's tab icons, presumably so their completion state reflects isComplete,
     * but only while the fragment is attached.
     */
    override fun dataUpdated() {
        if (activity != null) expenseReportActivity!!.setupTabIcons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity's own view model, so its observer shows the sending states.
        viewModel = ViewModelProvider(requireActivity()).get(ReportVM::class.java)
    }

    override fun onResume() {
        super.onResume()
        //КОСТЫЛЬ
        val view = activity!!.currentFocus
        if (view != null) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        //КОСТЫЛЬ

        dateTextView.text = expenseReportActivity!!.dateTimeStringLocal
        prepaidAppointmentTextView.text = expenseReportActivity!!.prepaidEexpenseAppointment
        docsCountTextView.text = expenseReportActivity!!.selectedDocuments.size.toString()
        // Amounts that are still null leave their text views unchanged rather than blanking them.
        if (expenseReportActivity!!.priceReceivedRub != null) moneyReceivedTextView.text =
            expenseReportActivity!!.priceReceivedRub.toString() + " ₽"
        if (expenseReportActivity!!.priceSpentRub != null)
            moneySpentTextView.text = expenseReportActivity!!.priceSpentRub.toString() + " ₽"
        // The difference is spent minus received, for example 1500 spent and 1000 received shows
        // "500 ₽". If more was received than spent, the result is negative.
        if (expenseReportActivity!!.priceReceivedRub != null && expenseReportActivity!!.priceSpentRub != null)
            overPrepaidTextView.text =
            (expenseReportActivity!!.priceSpentRub!!.subtract(expenseReportActivity!!.priceReceivedRub!!)).toString() + " ₽"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_expense_summary_info, container, false)

        dateTextView = rootView.findViewById(R.id.dateTextView)
        prepaidAppointmentTextView = rootView.findViewById(R.id.prepaidAppointmentTextView)
        moneyReceivedTextView = rootView.findViewById(R.id.moneyReceivedTextView)
        moneySpentTextView = rootView.findViewById(R.id.moneySpentTextView)
        overPrepaidTextView = rootView.findViewById(R.id.overPrepaidTextView)
        docsCountTextView = rootView.findViewById(R.id.docsCountTextView)
        // Falls back to a fixed address when no accountant email is configured.
        rootView.findViewById<TextView>(R.id.accountantTV).text = UserConfig.getEmailAccountant()?:"accountant@mail.example"
        return rootView
    }

    /**
     * The clicked view is ignored, so any view registered with this listener triggers the same
     * send attempt.
     */
    override fun onClick(v: View?) {

        if (isDataFilled()) {

            // isDataFilled already guarantees that the received and spent amounts are set. The 0f
            // and 0 fallbacks matter for the allowance amount and days, which may be null when
            // dailyAllowance is false.
            val data = ExpenseReportData(
                expenseReportActivity?.priceSpentRub?.toFloat() ?:0f,
                expenseReportActivity?.dateTimeStringLocal,
                expenseReportActivity?.priceReceivedRub?.toFloat() ?:0f,
                expenseReportActivity!!.dailyAllowance,
                expenseReportActivity?.priceDailyAllowanceRub?.toFloat() ?:0f,
                (expenseReportActivity!!.days ?: 0),
                expenseReportActivity!!.prepaidEexpenseAppointment,
                expenseReportActivity!!.selectedDocuments.map { it.id }
            )
            // This call does not set reportSent, so isComplete stays unchanged here.
            viewModel.sendExpanseReport(data)


        } else {
            // The dialog only dismisses itself and leaves all data as it was.
            val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
            builder.setTitle("Отчет не отправлен")
            builder.setMessage("Пожалуйста, заполните все данные.")
            builder.setPositiveButton("ГОТОВО") { dialogInterface, which ->
                dialogInterface.dismiss()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

}
