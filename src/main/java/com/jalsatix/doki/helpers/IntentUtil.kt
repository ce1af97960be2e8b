/*
 * Intent helpers that carry objects as Gson JSON string extras and build a view intent for a store
 * page.
 */
package com.jalsatix.doki.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.google.gson.Gson

fun Intent.putExtraJson(gson: Gson, name: String, src: Any) {
    putExtra(name, gson.toJson(src))
}

/**
 * A missing extra gives null. A present one must hold JSON for the given class, as putExtraJson
 * writes it.
 */
fun <T> Intent.getJsonExtra(gson: Gson, name: String, `class`: Class<T>): T? {
    (getStringExtra(name))?.let {
        return gson.fromJson(
            it,
            `class`
        )
    }
    return null

}

fun Context.openMarket(): Intent {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.jalsatix.doki")
    )
    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older levels get the same flags
    // without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
    } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    }
    return intent
}
