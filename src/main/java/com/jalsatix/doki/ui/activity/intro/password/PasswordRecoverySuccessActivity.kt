/*
 * Final screen of password recovery. Both the completion button and back lead to LoginActivity,
 * but only the back path also finishes this activity.
 */
package com.jalsatix.doki.ui.activity.intro.password

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalsatix.doki.R
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity

class PasswordRecoverySuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery_success)
    }


    /**
     * Starts LoginActivity without calling finish, so this screen stays in the back stack.
     */
    fun recoveryCompleteButtonClicked(view: View) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        val intent = Intent(this@PasswordRecoverySuccessActivity, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
