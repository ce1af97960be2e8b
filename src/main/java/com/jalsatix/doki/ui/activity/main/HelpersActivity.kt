/*
 * Shows the helpers screen with the shared bottom app bar, and opens the expense report screen
 * when its advance report card is tapped. onCreate sets the layout and action bar, then builds the
 * UI and wires the card. onResume highlights this screen's bottom-bar button.
 */
package com.jalsatix.doki.ui.activity.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity

class HelpersActivity: AuthActivity() {

    fun initUI(){
        initAppBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_helpers)

        // The bottom app bar serves as this screen's action bar and is installed before initUI
        // runs.
        setSupportActionBar(findViewById(R.id.bottom_app_bar))

        initUI()

        val advanceReportContainer = findViewById<ConstraintLayout>(R.id.advance_report_container)
        advanceReportContainer.setOnClickListener{ advanceReportCardClicked(it) }
    }

    override fun onResume() {
        super.onResume()
        // The highlight is applied in onResume, so it is set again each time the user comes back
        // to this screen.
        setBottomAppBarImageButtonActive(bottomAppBarHelpersImageButton)
    }

    /**
     * Starts the expense report screen on top, so this activity stays in the back stack beneath
     * it.
     */
    fun advanceReportCardClicked(view: View){
        val intent = Intent(this, ExpenseReportActivity::class.java)
        startActivity(intent)
    }
}
