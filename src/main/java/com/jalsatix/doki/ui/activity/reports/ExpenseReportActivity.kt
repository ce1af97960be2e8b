/*
 * Runs a four-step expense-report wizard: a ViewPager holds four fragment tabs, and each tab's
 * icon shows whether that step's fragment reports itself complete. The next button moves forward
 * only from a complete step. On the last tab it checks the summary fragment and sends an
 * ExpenseReportData built from this activity's public fields. ReportVM's vmState drives the
 * progress dialog, error toasts and the success handling. After a successful send, reportSent
 * makes the last step close the screen instead of sending again.
 */
package com.jalsatix.doki.ui.activity.reports

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.ExpenseReportData
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.interfaces.IFragmentDataCompleted
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.adapters.ExpenseReportTabPagerAdapter
import com.jalsatix.doki.ui.fragments.ExpenseAddDocumentsFragment
import com.jalsatix.doki.ui.fragments.ExpenseDocumentsFragment
import com.jalsatix.doki.ui.fragments.ExpenseFragment
import com.jalsatix.doki.ui.fragments.ExpenseReportInfoFragment
import com.jalsatix.doki.ui.fragments.ExpenseSummaryInfoFragment
import com.jalsatix.doki.ui.vm.ViewModelState
import im.delight.apprater.AppRater
import java.math.BigDecimal

class ExpenseReportActivity : AuthActivity(), ViewPager.OnPageChangeListener {

    /**
     * Kept so that the success and error states can cancel it. Each ProgressState creates and
     * shows a new dialog and stores it here.
     */
    private var progress: AlertDialog? = null

    /**
     * Becomes true only on SuccessWithoutResult. It is copied into the summary fragment and
     * changes the last tab's button label to close.
     */
    private var reportSent: Boolean = false

    /**
     * Only the ids of these documents are sent, in list order.
     */
    var selectedDocuments: MutableList<LoadedDocument> = ArrayList()

    /**
     * Read only in checkDataAndSend, where a null amount becomes 0F and a null days value becomes
     * 0.
     */
    var priceSpentRub: BigDecimal? = null
    var priceReceivedRub: BigDecimal? = null
    var priceDailyAllowanceRub: BigDecimal? = null
    var days: Int? = null
    var dailyAllowance: Boolean = false
    var dateTimeStringLocal: String = ""
    var prepaidEexpenseAppointment: String = ""

    override fun onResume() {
        super.onResume()

        // Checked on every resume, not only on create. Dismissing the alert calls onBackPressed,
        // which finishes this activity, so the screen cannot stay open offline.
        if (!isInternetAvaliable()) {

            val alertDialog = AlertManager.buildAlert(this, R.string.offline_mode,
                R.string.no_enabled_on_offline, R.string.ok_action,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    onBackPressed()
                })

            alertDialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense_report)

        setSupportActionBar(null)

        // The adapter must be set before setupWithViewPager, because the tabs are built from its
        // page titles. Icons are set afterwards because the tabs exist only then.
        tabsPager = findViewById(R.id.tabsPager)
        setupTabPager(tabsPager)

        tabsLayout = findViewById(R.id.tabs)
        tabsLayout.tabGravity = TabLayout.GRAVITY_CENTER
        tabsLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabsLayout.setupWithViewPager(tabsPager)
        tabsPager.addOnPageChangeListener(this)

        setupTabIcons()

        viewModel = ViewModelProvider(this).get(ReportVM::class.java)
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this, Observer {
            when (it) {
                is ViewModelState.SuccessWithoutResult -> {
                    reportSent = true
                    progress?.cancel()
                    showSuccessMessage()
                    // Index 3 is the fourth fragment added in setupTabPager. The cast holds only
                    // while that order stays.
                    val sendFragment =
                        getCurrentFragment(3) as ExpenseSummaryInfoFragment
                    sendFragment.reportSent = reportSent
                    setupTabIcons()
                    val nextButton = findViewById<Button>(R.id.nextStepButton)
                    nextButton.setText(R.string.close_action)
                }
                is ViewModelState.ProgressState -> {

                    progress = AlertManager.buildProgress(this).create()
                    progress!!.show()
                }
                is ViewModelState.ErrorState -> {

                    progress?.cancel()

                    toast(it.errorText)
                }
                else -> {}
            }
        })
    }

    /**
     * Indices 0 to 3 match the four pages. getTabAt returns null for a missing index, and the safe
     * call then skips it.
     */
    fun setupTabIcons() {
        tabsLayout.getTabAt(0)?.setIcon(getTabIconByTabId(0))
        tabsLayout.getTabAt(1)?.setIcon(getTabIconByTabId(1))
        tabsLayout.getTabAt(2)?.setIcon(getTabIconByTabId(2))
        tabsLayout.getTabAt(3)?.setIcon(getTabIconByTabId(3))
    }

    fun changeToDoumentsTab() {
        changeTab(1)
    }

    /**
     * The !! throws if tabId has no tab.
     */
    private fun changeTab(tabId: Int) {
        val tabToChange = tabsLayout.getTabAt(tabId)!!
        tabToChange.select()
    }

    /**
     * The order of the addFragment calls fixes the tab indices used everywhere else: 0 begin, 1
     * documents, 2 report, 3 sending.
     */
    private fun setupTabPager(viewPager: ViewPager) {
        val adapter = ExpenseReportTabPagerAdapter(supportFragmentManager)
        adapter.addFragment(ExpenseAddDocumentsFragment(), getString(R.string.begin))
        adapter.addFragment(ExpenseDocumentsFragment(), getString(R.string.documents))
        adapter.addFragment(ExpenseReportInfoFragment(), getString(R.string.report))
        adapter.addFragment(ExpenseSummaryInfoFragment(), getString(R.string.sending))
        viewPager.adapter = adapter
    }

    private fun getTabIconByTabId(tabId: Int): Int {

        if (isStepComplete(tabId))
            return R.drawable.ic_doki_done

        return R.drawable.ic_radio_unchecked
    }

    /**
     * Every page fragment must implement IFragmentDataCompleted, or this cast throws
     * ClassCastException.
     */
    private fun isStepComplete(tabId: Int): Boolean {
        val fragment = getCurrentFragment(tabId) as IFragmentDataCompleted
        return fragment.isComplete()
    }

    /**
     * Returns whatever the adapter's getItem gives for the index passed in, which is not
     * necessarily the page being shown.
     */
    private fun getCurrentFragment(tabId: Int): ExpenseFragment {
        val adapter = tabsPager.adapter as ExpenseReportTabPagerAdapter

        return adapter.getItem(tabId) as ExpenseFragment
    }

    /**
     * Example: on tab 1 with the step complete, the icons are refreshed and page 2 is selected
     * with a smooth scroll. On a complete tab 3 the activity finishes. On an incomplete tab 3 the
     * send check runs.
     */
    fun nextReportStep(view: View) {

        if (isStepComplete(tabsPager.currentItem)) {
            if (tabsPager.currentItem == 3)
                onBackPressed()
            else {
                // Refreshing before the move lets the step just left show its done icon.
                setupTabIcons()
                tabsPager.setCurrentItem(tabsPager.currentItem + 1, true)
            }
        } else {

            if (tabsPager.currentItem == 0 || tabsPager.currentItem == 1) {
                toast(getString(R.string.select_documents))
            } else if (tabsPager.currentItem == 2) {
                toast(getString(R.string.fill_requied_fields))
            } else if (tabsPager.currentItem == 3) {
                // если нет данных - вывод алерта

                checkDataAndSend()
            }
        }
    }

    /**
     * Проверка всех данных и отправка отчета
     */
    private fun checkDataAndSend() {
        // There are three outcomes: data missing shows an alert, data filled and not yet sent
        // triggers a send, and data filled and already sent finishes the activity.
        val sendFragment =
            getCurrentFragment(3) as ExpenseSummaryInfoFragment

        if (!sendFragment.isDataFilled()) {

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Отчет не отправлен")
            builder.setMessage("Пожалуйста, заполните все данные.")
            builder.setPositiveButton(R.string.ok_action) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        } else if (sendFragment.isDataFilled() && !reportSent) {
            // отправлять

            val spent = priceSpentRub?.toFloat() ?: 0F
            val received = priceReceivedRub?.toFloat() ?: 0F
            val dailyAllowanceF = priceDailyAllowanceRub?.toFloat() ?: 0F
            val daysInt = days ?: 0

            val expenseReportData = ExpenseReportData(
                spent, dateTimeStringLocal, received, dailyAllowance,
                dailyAllowanceF, daysInt, prepaidEexpenseAppointment,
                selectedDocuments.map { it.id }
            )

            // The result comes back through the vmState observer set up in onCreate, not through a
            // return value.
            viewModel.sendExpanseReport(expenseReportData)
        } else {
            onBackPressed()
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Finishes directly, so the offline alert, the back button and a completed last step all end
     * the activity the same way.
     */
    override fun onBackPressed() {
        finish()
    }

    fun showSuccessMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Отчет отправлен")
        builder.setMessage("Отчет успешно отправлен.")
        // Confirming the success dialog chains into the app rating prompt.
        builder.setPositiveButton("ГОТОВО") { dialog, _ ->
            dialog.dismiss()

            showAppRater()
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun showAppRater() {
        val appRater = AppRater(this)
        appRater.setPhrases(
            R.string.app_rater_title,
            R.string.app_rater_text,
            R.string.rate,
            R.string.later,
            R.string.no_thanks
        )

        appRater.setTargetUri("https://play.google.com/store/apps/details?id=com.jalsatix.doki")

        // Both thresholds are zero, so no waiting period or launch count is required before the
        // prompt.
        appRater.setDaysBeforePrompt(0)
        appRater.setLaunchesBeforePrompt(0)

        appRater.show()
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Only page 3 has a label that depends on reportSent. Every other page shows the plain next
     * label.
     */
    override fun onPageSelected(position: Int) {
        if (position == 3) {
            val nextButton = findViewById<Button>(R.id.nextStepButton)
            // Once the report is sent, the button only closes the screen.
            nextButton.setText(if (reportSent) R.string.close_action else R.string.send_report)
        } else {
            val nextButton = findViewById<Button>(R.id.nextStepButton)
            nextButton.setText(R.string.next)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Assigned in onCreate. Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tabsLayout: TabLayout
    private lateinit var tabsPager: ViewPager

    /**
     * Also registered as a lifecycle observer in onCreate, so ReportVM must be a LifecycleObserver
     * for addObserver to accept it.
     */
    private lateinit var viewModel: ReportVM
}
