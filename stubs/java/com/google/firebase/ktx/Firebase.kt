// Stand-in for Firebase (com.google.firebase:firebase-common-ktx), which no registry here serves:
// the entry point that the Firebase Kotlin extensions hang off.
package com.google.firebase.ktx

object Firebase
