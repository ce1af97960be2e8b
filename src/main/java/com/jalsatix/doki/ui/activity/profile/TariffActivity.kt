/*
 * Shows the tariff layout, and back, from the button or the system, only finishes this screen and
 * returns to whichever screen opened it.
 */
package com.jalsatix.doki.ui.activity.profile

import android.os.Bundle
import android.view.View

import com.jalsatix.doki.R
import com.jalsatix.doki.ui.activity.base.AuthActivity

class TariffActivity : AuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariff)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        finish()
    }
}
