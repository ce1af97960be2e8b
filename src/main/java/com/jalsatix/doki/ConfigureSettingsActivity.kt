/*
 * Shows a settings screen. Every switch and both text fields are loaded from UserConfig, except
 * one switch that reads the profile in localStorageData, and each switch writes its value back as
 * soon as it changes. The two text fields save only when they lose focus. A gallery scan starts
 * from a button, goes through a confirmation alert and a period picker, and reaches
 * viewModel.scanGallery. The view model's vmState LiveData then drives a progress dialog, an error
 * toast or a finish alert. Leaving by back, save or the finish alert all go through onBackPressed,
 * which clears focus first so pending text edits are saved before finish.
 */
package com.jalsatix.doki

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.services.ScanFilesJobService
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.configs.ConfigVM
import com.jalsatix.doki.ui.vm.ViewModelState

class ConfigureSettingsActivity : AuthActivity() {

    /**
     * Obtained from ViewModelProvider in onCreate and added as an observer of this activity's
     * lifecycle, so the view model receives its lifecycle events.
     */
    private lateinit var viewModel: ConfigVM
    private var scanServiceReceiver: BroadcastReceiver? = null
    /**
     * Holds the most recent progress dialog created for a ProgressState so that the success and
     * error branches can cancel it. It is null until the first ProgressState arrives.
     */
    private var progress: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure_settings)
        viewModel = ViewModelProvider(this).get(ConfigVM::class.java)
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this, Observer { p ->
            when (p) {
                is ViewModelState.SuccessWithoutResult -> {
                    // Success closes the progress dialog and shows the finish alert, whose OK
                    // button leaves the screen.
                    progress?.cancel()
                    showScanFinishDialog()

                }
                is ViewModelState.ProgressState -> {
                    // Each ProgressState builds a fresh dialog, and only the newest one is kept
                    // for the later cancel().
                    progress = AlertManager.buildProgress(this).create()
                    progress!!.show()
                }
                is ViewModelState.ErrorState -> {
                    progress?.cancel()
                    toast(p.errorText)
                }
                else -> {}
            }
        })

        setupUI()
    }

    private fun setupUI() {
        val scanGallerySwitch: SwitchMaterial = findViewById(R.id.scan_gallery_switch)
        scanGallerySwitch.isChecked = UserConfig.isScanGalleryEnabled()
        scanGallerySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            UserConfig.setScanGalleryEnabled(isChecked)
        }

        val showNotificationFromBgScanSwitch: SwitchMaterial = findViewById(R.id.showNotificationFromBgScanSwitch)
        // The initial state comes from profile data rather than UserConfig, and it defaults to on
        // when there is no profile.
        showNotificationFromBgScanSwitch.isChecked = localStorageData.profileData?.notifyAboutNewBackgroundDocuments ?: true
        showNotificationFromBgScanSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            UserConfig.setShowNotificationFromBgScan(isChecked)
            // The change goes to both UserConfig and the profile. With a null profile the two ?.
            // assignments are skipped, but SaveToBook still runs.
            localStorageData.profileData?.notifyAboutNewBackgroundDocuments = isChecked
            // The profile version is set one above the highest current field version; for example,
            // a maximum of 4 gives 5.
            localStorageData.profileData?.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1
            localStorageData.SaveToBook()
        }

        val showInNotificationCreateRemindSwitch: SwitchMaterial = findViewById(R.id.showInNotificationCreateRemindSwitch)
        showInNotificationCreateRemindSwitch.isChecked = UserConfig.getShowInNotificationCreateRemind()
        showInNotificationCreateRemindSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            UserConfig.setShowInNotificationCreateRemind(isChecked)
        }

        val makePhotoAgainSwitch: SwitchMaterial = findViewById(R.id.makePhotoAgainSwitch)
        makePhotoAgainSwitch.isChecked = UserConfig.isMakePhotoAgainEnabled()
        makePhotoAgainSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            UserConfig.setMakePhotoAgain(isChecked)
        }

        val cameraScanSwitch: SwitchMaterial = findViewById(R.id.photoCropSwitch)
        // The listener is attached before isChecked is set so that the initial value also updates
        // the label. If the stored mode is easy, the switch stays unchecked, no change event
        // fires, and the label keeps the layout's own text.
        cameraScanSwitch.setOnCheckedChangeListener { _, isChecked ->
            UserConfig.setScanModeAccurate(isChecked)
            cameraScanSwitch.text = getString(if (isChecked) R.string.scan_mode_accurate else R.string.scan_mode_easy)
        }
        cameraScanSwitch.isChecked = UserConfig.isScanModeAccurate()

        val emailAccountant: TextInputEditText = findViewById(R.id.email_buh_edit_text)
        // A null stored address shows as a single space, and whatever text the field holds is
        // written back when it loses focus.
        emailAccountant.setText(UserConfig.getEmailAccountant() ?: " ")
        // Saving happens only on focus loss, not on each keystroke, which is why onBackPressed
        // clears focus before finishing.
        emailAccountant.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                UserConfig.setEmailAccountant(emailAccountant.text.toString())
            }
        }

        val fioAccountant: TextInputEditText = findViewById(R.id.fio_buh_edit_text)
        fioAccountant.setText(UserConfig.getFioAccountant() ?: " ")
        fioAccountant.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                UserConfig.setFioAccountant(fioAccountant.text.toString())
            }
        }
        val scanGalleryButton: MaterialButton = findViewById(R.id.scanGalleryNow)
        scanGalleryButton.setOnClickListener {
            // Confirming opens the period picker, while cancelling only closes the alert.
            AlertManager.buildAlert(this@ConfigureSettingsActivity,
                    R.string.attention,
                    R.string.scan_gallery_confirm_message,
                    R.string.continue_action,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        showSelectPeriodDialog()
                    },
                    R.string.cancel_action,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }).show()
        }
    }

    /**
     * Tapping an item dismisses the dialog at once and passes that item's period to the view
     * model. The outcome comes back through the vmState observer set up in onCreate.
     */
    fun showSelectPeriodDialog() {
        val periodNames =   arrayOf("За неделю",
                            "За месяц",
                            "За год",
                            "За все время")
        // Import periods in seconds, one per item above
        val periodsInSeconds =   arrayOf(7*24*60*60,
                                28*24*60*60,
                                12*28*24*60*60,
                                0)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("С какого периода начать импорт?")
        // -1 starts with nothing selected, so which is the index of the tapped item, 0 to 3, and
        // lines up with periodsInSeconds.
        builder.setSingleChoiceItems(periodNames,-1) { dialog, which ->
            dialog.dismiss()
            val period = periodsInSeconds[which]
            viewModel.scanGallery(period)
        }
        builder.setNegativeButton(R.string.cancel_action) { dialog, which -> dialog.dismiss() }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun startGalleryScanning(period: Int) {
        registerScanReceiver()
        val intent = Intent(this@ConfigureSettingsActivity, ScanFilesJobService::class.java)
        intent.action = "SCAN_All"
        intent.putExtra("KEY_PERIOD", period)
        ScanFilesJobService.enqueueWork(this@ConfigureSettingsActivity, intent)
    }

    /**
     * Each call builds one progress dialog and one receiver that listens for both actions.
     * SCAN_All shows the dialog, and SCAN_FINISH unregisters the receiver, hides the dialog and
     * shows the finish alert.
     */
    fun registerScanReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("SCAN_All")
        intentFilter.addAction("SCAN_FINISH")

        val scanProgress: AlertDialog = AlertManager
                .buildProgress(this)
                .create()

        scanServiceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "SCAN_All" -> scanProgress.show()
                    "SCAN_FINISH" -> {
                        // Unregistering on SCAN_FINISH stops further deliveries, so a later
                        // SCAN_All broadcast does not reopen this dialog.
                        unregisterReceiver(scanServiceReceiver)
                        scanProgress.dismiss()
                        showScanFinishDialog()
                    }
                }
            }
        }


        registerReceiver(scanServiceReceiver, intentFilter)
    }

    /**
     * Reached both from the view model's success state and from the SCAN_FINISH broadcast.
     */
    fun showScanFinishDialog() {
        AlertManager.buildAlert(this@ConfigureSettingsActivity,
                R.string.gallery_scaning,
                R.string.scan_gallery_fihish_message,
                R.string.ok_action,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // OK leaves through onBackPressed, so focus is cleared and the text fields
                    // save just as they do with the back button.
                    onBackPressed()
                }).show()
    }


    /**
     * Takes a View parameter so it can serve as an onClick handler declared in a layout.
     */
    fun backButtonClicked(view: View) = onBackPressed()

    /**
     * super is not called, and finish() closes the activity once both fields have given up focus.
     */
    override fun onBackPressed() {
        toggleNetworkState()

        // Order matters here: clearing focus fires each field's focus listener, which persists its
        // text, so it must happen before finish().
        findViewById<TextInputEditText>(R.id.email_buh_edit_text).clearFocus()
        findViewById<TextInputEditText>(R.id.fio_buh_edit_text).clearFocus()
        finish()
    }

    fun saveButtonClicked(view: View) {
        // Leaves as back does, so the network toggle and the focus-driven saves run.
        onBackPressed()
    }

}
