/*
 * Extension helpers for RxJava streams. One helper subscribes on the IO scheduler and delivers
 * results on the Android main thread. The other two turn edits in an EditText into a debounced
 * stream of text that also arrives on the main thread.
 */
package com.jalsatix.doki.helpers

import android.widget.EditText
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

fun Observable<Any>.makeAsyncRequest(): Observable<Any> {
  return this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun EditText.defaultTextChanges(): Observable<CharSequence> {
  // skip(1) drops the text that textChanges emits right away on subscription. debounce emits on a
  // computation thread, so observeOn is needed to return results to the main thread.
  return textChanges()
      .skip(1)
      .debounce(400, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
}

fun TextInputEditText.defaultTextChanges(): Observable<CharSequence> {
  return textChanges()
      .skip(1)
      .debounce(400, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
}
