/*
 * Gson-mapped expense report with amounts spent and received, a daily allowance flag, its amount
 * and day count, and optional text and linked document ids.
 */
package com.jalsatix.doki.entities.others

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ExpenseReportData(
        @SerializedName("priceSpentRub") var priceSpentRub: Float,
        @SerializedName("dateTimeStringLocal") var dateTimeStringLocal: String? = null,
        @SerializedName("priceReceivedRub") var priceReceivedRub: Float,
        @SerializedName("dailyAllowance") var dailyAllowance: Boolean,
        @SerializedName("priceDailyAllowanceRub") var priceDailyAllowanceRub: Float,
        @SerializedName("days") var days: Int,
        @SerializedName("prepaidEexpenseAppointment") @Expose var prepaidEexpenseAppointment: String? = null,
        @SerializedName("documentIds") @Expose var documentIds: List<String>? = null
)
