/*
 * Shows the settings screen: the shortened server name with its version, the app version, and two
 * styled links that open web addresses through ACTION_VIEW. onCreate must inflate the layout
 * before initUI runs, because initUI writes straight into the synthetic view properties. Three
 * handlers open the profile, support and configuration screens.
 */
package com.jalsatix.doki.ui.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.klinker.android.link_builder.Link
import com.klinker.android.link_builder.LinkBuilder
import com.jalsatix.doki.BuildConfig
import com.jalsatix.doki.ConfigureSettingsActivity
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.fromHtml
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.support.SupportActivity
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AuthActivity() {


    // Called only from onCreate after setContentView, because each step fills a view of the
    // inflated activity_settings layout and would fail if run before it exists.
    fun initUI() {
        initAppBar()

        // Shorten the server address to its bare name before showing it with the version
        server_text_view.text =
                getString(
                        R.string.server_s,
                        UserConfig.getServerUrl()
                                .replace("http://", "")
                                .replace("servers.example", "")
                                .replace(".", "") + " " +
                                UserConfig.getServerVersion()
                ).fromHtml()


        app_version_text_view.text =
                getString(
                        R.string.app_version_s,
                        BuildConfig.VERSION_NAME
                ).fromHtml()

        // Inside Link.Companion.apply the receiver is the companion object, so the activity
        // context has to be named as this@SettingsActivity.
        Link.Companion.apply {
            val link = Link(getString(R.string.po_link))
                    .setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.colorPrimary))
                    .setUnderlined(false)
                    .setBold(false)
                    .setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/copyrights")))
                    }

            LinkBuilder.on(poTextView)
                    .addLink(link)
                    .build()
        }

        // Here apply makes the built Link its receiver, so this inside the block is the link
        // handed to addLink, while ContextCompat above still receives the activity.
        Link(getString(R.string.terms_of_use))
                .setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setUnderlined(false)
                .setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/EULA")))
                }.apply {
                    LinkBuilder
                            .on(licenceTextView)
                            .addLink(this)
                            .build()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.bottom_app_bar))
        initUI()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once in onCreate, so the menu button is passed to the
        // base helper again whenever the user returns from a screen opened below.
        setBottomAppBarImageButtonActive(bottomAppBarMenuImageButton)

    }


    // Each handler only starts a new activity on top of this one; the View argument is not read.
    fun profileButtonClicked(view: View) {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    fun helpButtonClicked(view: View) {
        startActivity(Intent(this, SupportActivity::class.java))
    }

    fun settingsButtonClicked(view: View) {
        startActivity(Intent(this, ConfigureSettingsActivity::class.java))
    }
}
