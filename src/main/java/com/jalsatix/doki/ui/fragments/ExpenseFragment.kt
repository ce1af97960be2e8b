/*
 * Gives expense fragments typed access to the host ExpenseReportActivity, null when hosted
 * elsewhere or detached.
 */
package com.jalsatix.doki.ui.fragments

import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity

open class ExpenseFragment : BaseFragment() {
    val expenseReportActivity: ExpenseReportActivity?
        get() {
            return activity as? ExpenseReportActivity
        }
}
