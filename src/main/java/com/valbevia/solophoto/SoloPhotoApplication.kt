package com.valbevia.solophoto

import android.app.Application
import com.securepreferences.SecurePreferences

/**
 * Opens MainActivity.securePreferences before any activity starts, since the web view (a share
 * target) and the settings read it as well.
 */
class SoloPhotoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MainActivity.securePreferences = SecurePreferences(this)
    }
}
