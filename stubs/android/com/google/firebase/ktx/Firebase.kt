// Stand-in for firebase-common-ktx: the `Firebase` object that the ktx extension properties hang on.
package com.google.firebase.ktx

object Firebase
