// Stand-in for Firebase Crashlytics (a crash-reporting service; not served here): the breadcrumb
// log goes to logcat instead of to the service.
package com.google.firebase.crashlytics

import android.util.Log

object FirebaseCrashlytics {
    private const val TAG = "FirebaseCrashlytics"

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
