// Stand-in for Firebase core: no Firebase project is here; initialising does nothing else.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        /**
         * Never null, unlike Firebase without its options.
         */
        @JvmStatic fun initializeApp(context: Context): FirebaseApp? = FirebaseApp()
    }
}
