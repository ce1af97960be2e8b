/*
 * Hosts a full-screen, untitled camera screen whose content is a single Camera2Fragment placed in
 * the layout's container view.
 */
package com.jalsatix.doki.ui.activity.main

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.jalsatix.doki.R
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.fragments.Camera2Fragment

class CameraActivity : AuthActivity() {

    companion object {
        /**
         * Request code 10; other classes can read it, but only this class can change it.
         */
        var PERMISSIONS_EXTERNAL_STORAGE_RESULT = 10
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // hide the status bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        super.onCreate(savedInstanceState)

        // set the content view
        setContentView(R.layout.activity_camera)

        // initialize fragment
        if (null == savedInstanceState) {
            // The fragment is added only on first creation, because after recreation the fragment
            // manager restores the fragment it already holds.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, Camera2Fragment.newInstance())
                .commit()
        }
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity stays
        // alive.
        moveTaskToBack(true)
    }

}
