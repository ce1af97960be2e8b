package com.jalsatix.doki.network.firebase

import android.content.Context

/**
 * Created with its activity, before that activity has a base context, so the context is only kept
 * here and not used at construction.
 */
class NotificationsController(private val context: Context)
