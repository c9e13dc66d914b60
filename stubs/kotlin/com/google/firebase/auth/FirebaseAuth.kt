// Stand-in for Firebase Auth (a sign-in service, not served): always signed out unless a test's own call sets currentUser.
package com.google.firebase.auth

class FirebaseUser

class FirebaseAuth private constructor() {
    /**
     * Settable here, unlike Firebase, where currentUser is read-only and set by sign-in.
     */
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
