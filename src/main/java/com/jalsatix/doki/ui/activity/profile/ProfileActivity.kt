/*
 * Shows the signed-in user's profile screen: the full name, a notifications dot, and a statistics
 * block with a count of user-filled documents and the space used under the app's files directory.
 * onCreate inflates the layout and sets the bottom toolbar as the action bar. onResume re-reads
 * every displayed value from localStorageData, so the screen reflects changes made on other
 * screens. The click handlers open other screens, and back always leads to SummaryActivity.
 */
package com.jalsatix.doki.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.SpaceCalculator
import com.jalsatix.doki.helpers.getPluralString
import com.jalsatix.doki.interfaces.IFilledDocumentInfo
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity

class ProfileActivity : AuthActivity() {

    val spaceCalculator = SpaceCalculator()

    fun initUI(){
        initAppBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.bottom_app_bar))
        initUI()
    }

    override fun onResume() {
        super.onResume()

        // When profileData is null the name view keeps whatever text the layout gives it.
        val user = localStorageData.profileData
        if (user != null) {
            // Null name parts become empty strings but the separating spaces stay, so a missing
            // patronymic yields "first  last" with two spaces.
            val sb = StringBuilder()
                            .append(user.firstName ?: "")
                            .append(" ")
                            .append(user.patronymicName ?: "")
                            .append(" ")
                            .append(user.lastName ?: "")
            findViewById<TextView>(R.id.personal_name_textview).text = sb.toString()
        }

        // The dot is recomputed on every resume, so it updates after the user visits the history
        // screen.
        findViewById<View>(R.id.notificationsDot).visibility = if(localStorageData.showNotificationsIndicator(this)) View.VISIBLE else View.GONE

        // Only documents filled in by the user count towards the statistics
        val documentsCount = localStorageData.documents.filter{ doc: LoadedDocument -> !doc.filledAutomatically && doc is IFilledDocumentInfo && doc.isFilled }.size
        // With zero counted documents the whole block is hidden, so no "0 documents" line or space
        // figure is ever shown.
        if(documentsCount>0) {
            findViewById<LinearLayout>(R.id.userStatContainer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.userStatTV).text = getString(R.string.user_documents_stat_s, getPluralString(R.plurals.documents, documentsCount))
            // The used-space figure is measured over filesDir on each resume, not only on the
            // first display.
            findViewById<TextView>(R.id.personalSpaceUsedTextview).text = getString(R.string.used_space_s, spaceCalculator.getFilesSizeIn(filesDir))
        }else{
            findViewById<LinearLayout>(R.id.userStatContainer).visibility = View.GONE
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Back does not use the default stack behaviour: it opens SummaryActivity and finishes this
     * screen.
     */
    override fun onBackPressed() {
        val intent = Intent(this, SummaryActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun notificationImageButtonClicked(view: View) {
        // This screen is not finished here, so back from the history screen returns to the
        // profile.
        val intent = Intent(this, HistoryActivity::class.java)
        startActivity(intent)

    }

    fun personalInfoTextViewClicked(view: View) {
        val intent = Intent(this, PersonalInfoActivity::class.java)
        startActivity(intent)
    }

    fun authorizeTextViewClicked(view: View) {
        val intent = Intent(this, AuthorizeActivity::class.java)
        startActivity(intent)
    }

    fun paymentsTextViewClicked(view: View) {
        val intent = Intent(this, TariffActivity::class.java)
        startActivity(intent)
    }

    fun logOutTextViewClicked(view: View) {
        logOut()
    }
}
