/*
 * Small helpers used across the app. They log with a "LOG_" prefix plus the receiver's class name
 * or a given tag, show short and long toasts, and parse HTML with the call that fits the platform
 * level. They also read a Uri's content into bytes, resolve its MIME type, convert between dp, sp
 * and pixels, and show or hide the soft keyboard for a text field. None of them share state.
 */
package com.jalsatix.doki.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale

/**
 * The tag comes from the receiver's runtime class, so the same call logs under a different tag in
 * each class that makes it.
 */
inline fun Any.logd(message: String) = Log.d("LOG_" + this.javaClass.simpleName, message)

inline fun Any.logd(tag: String? = this.javaClass.simpleName, message: String) = Log.d("LOG_$tag", message)

inline fun Any.loge(message: String?, throwable: Throwable) = Log.e("LOG_" + this.javaClass.simpleName, message, throwable)

inline fun Any.loge(message: String) = Log.e("LOG_" + this.javaClass.simpleName, message)

inline fun Any.loge(tag: String = this.javaClass.simpleName, message: String?, throwable: Throwable) =
    Log.e("LOG_$tag", message, throwable)

inline fun Any.loge(throwable: Throwable) = Log.e("LOG_" + this.javaClass.simpleName, "Exception thrown", throwable)

fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.toastLong(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

fun Context.toastLong(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

/**
 * Android N and later take a mode flag, and FROM_HTML_MODE_LEGACY asks for the older parsing that
 * the one-argument call below gives on earlier levels.
 */
fun String.fromHtml(): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }

/**
 * Loads the whole content into memory in 1024-byte chunks. If openInputStream returns null, the !!
 * throws NullPointerException.
 */
fun Uri.toBytes(contentResolver: ContentResolver): ByteArray {
    val byteBuffer = ByteArrayOutputStream()
    val bufferSize = 1024
    val buffer = ByteArray(bufferSize)
    var len = 0
    // The stream is closed at the end, or on a read error. `len` is the count actually read, so a
    // short final chunk writes only its real bytes. The loop ends when read returns -1.
    contentResolver.openInputStream(this)!!.use { inputStream ->
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
    }
    return byteBuffer.toByteArray()
}

fun Uri.getMimeType(contentResolver: ContentResolver): String? {
    return if (this.scheme == ContentResolver.SCHEME_CONTENT) {
        contentResolver.getType(this)
    } else {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(this.toString())
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
    }
}

/**
 * Adding 0.5 before truncating rounds positive values to the nearest pixel: at density 2.625, 10
 * dp gives 26.25 + 0.5 = 26.75, so 26 px.
 */
fun Context.dp2px(dipValue: Float): Int {
    val scale: Float = resources.displayMetrics.density
    return (dipValue * scale + 0.5f).toInt()
}

fun Context.px2dip(pxValue: Float): Int {
    val scale: Float = resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * scaledDensity includes the user's font size setting, so the result follows text scaling as well
 * as screen density.
 */
fun Context.sp2px(spValue: Float): Int {
    val fontScale: Float = resources.displayMetrics.scaledDensity
    return (spValue * fontScale + 0.5f).toInt()
}

fun EditText.hideKeyboard() {
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Focus is requested first so the field is the one the keyboard types into.
 */
fun EditText.showKeyboard() {
    this.requestFocus()
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

fun TextInputEditText.hideKeyboard() {
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun TextInputEditText.showKeyboard() {
    this.requestFocus()
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

fun Calendar.getLocalInstance(): Calendar = Calendar.getInstance()
