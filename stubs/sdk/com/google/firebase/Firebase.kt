// Stand-in for Firebase (Firebase, App Check, Messaging and Analytics need Google Play services,
// which these machines lack). initialize marks the app as set up; the messaging token is had only
// after that.
package com.google.firebase

import android.content.Context

object Firebase {
    var context: Context? = null
        internal set
}

fun Firebase.initialize(context: Context) {
    this.context = context.applicationContext
}
