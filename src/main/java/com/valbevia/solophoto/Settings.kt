/*
 * Settings screen host whose companion holds static state that other classes set before a
 * fingerprint dialog resolves: the key of the preference being authorised and a handle to the live
 * Settings instance. setCurrentPreference has to be called before the dialog's callbacks run,
 * because success writes true under that key and cancel unchecks the switch with that key. The
 * password check compares against the same stored key and default as MainActivity's.
 */
package com.valbevia.solophoto

import android.os.Bundle
import android.preference.SwitchPreference
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.afollestad.digitus.FingerprintDialog

/**
 * Hosts SettingsFragment and is the FingerprintDialog.Callback that the fragment shows the dialog
 * against: an accepted fingerprint or password stores the current preference true, and Cancel turns
 * its switch back off.
 */
class Settings : AppCompatActivity(), FingerprintDialog.Callback {

    enum class Authentication { ACCESS_SETTINGS, ENABLE_NEXUS }

    companion object {
        private var authType = Authentication.ACCESS_SETTINGS
        private var currentPreference = ""
        /**
         * Static handle to the running Settings, set in onCreate and read through getActivity; it
         * is null before the first onCreate and after that instance is destroyed.
         */
        private var activity: Settings? = null

        fun setAuthType(type: Authentication) {
            authType = type
        }

        fun setCurrentPreference(key: String) {
            currentPreference = key
        }

        fun getActivity(): Settings? = activity
    }

    /**
     * Looked up on every access; the cast throws if no SettingsFragment sits in the content
     * container, so it is usable only after onCreate's transaction has run.
     */
    private val fragment: SettingsFragment
        get() = supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the existing fragment, so adding one only
        // without saved state avoids stacking a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    override fun onDestroy() {
        if (activity === this)
            // Clears the handle only if it still points at this instance, so a newer Settings that
            // already registered itself keeps its handle.
            activity = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFingerprintDialogAuthenticated() {
        // apply writes asynchronously; the key is whatever setCurrentPreference last stored.
        MainActivity.securePreferences.edit().putBoolean(currentPreference, true).apply()
    }

    override fun onFingerprintDialogVerifyPassword(dialog: FingerprintDialog, password: String) {
        val correct = password == MainActivity.securePreferences.getString("passwordKey", "1234")
        dialog.notifyPasswordValidation(correct)
        if (correct)
            onFingerprintDialogAuthenticated()
    }

    override fun onFingerprintDialogStageUpdated(dialog: FingerprintDialog, stage: FingerprintDialog.Stage) {
    }

    /**
     * Unchecks the switch but writes nothing, so the stored flag keeps its previous value.
     */
    override fun onFingerprintDialogCancelled() {
        (fragment.findPreference(currentPreference) as SwitchPreference).isChecked = false
    }
}
