/*
 * Builds the settings screen from a preference XML and links its entries to the secure preference
 * store on MainActivity. All the wiring happens in onCreate, in this order: look up the
 * fingerprint and vibrator services, inflate the preferences, check for fingerprint hardware and
 * enrolled fingerprints, then attach listeners. The password entry opens a change-password dialog.
 * The access_settings switch asks for a fingerprint or the stored password before it saves its
 * value, and the nexus, discrete, dark and custom entries copy their values into the store. The
 * discrete and dark switches are locked unless isBoughtFull holds.
 */
package com.valbevia.solophoto

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.afollestad.digitus.FingerprintDialog
import com.github.machinarius.preferencefragment.PreferenceFragment

class SettingsFragment : PreferenceFragment(), FingerprintDialog.Callback {
    /**
     * Request code passed to each FingerprintDialog.show call in this fragment.
     */
    private val DIGITUS_REQUEST = 69
    /**
     * These flags are set only on API 23 and above, so they stay false on older devices. They
     * decide the state of the nexus switch and whether access_settings can use the fingerprint
     * path.
     */
    internal var hasFingerprints = false
    private var hasFingerprintHardware = false
    private var fingerprintManager: FingerprintManager? = null
    internal var vibrator: Vibrator? = null
    /**
     * Used as a Vibrator pattern with repeat -1, so it plays once. Off and on times in
     * milliseconds alternate, starting with a delay, giving two 90 ms buzzes on every validation
     * error.
     */
    internal var error = longArrayOf(30, 90, 35, 90)

    fun createToast(message: String, length: Int) {
        Toast.makeText(activity.applicationContext, message, length).show()
    }

    /**
     * True when either purchase flag, stored under a key read from string resources, is set in the
     * secure store. Each flag reads as false when it is absent.
     */
    val isBoughtFull: Boolean
        get() = MainActivity.securePreferences.getBoolean(getString(R.string.firstProductId), false) || MainActivity.securePreferences.getBoolean(getString(R.string.free_trial), false)

    override fun onSaveInstanceState(outState: Bundle?) {

    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FingerprintManager exists only from API 23 (M), so on older devices the manager stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

        }

        vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator


        // Because readAgain is false, the XML defaults are written to the default shared
        // preferences only the first time and never overwrite later values.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences_new, false)
        // The preference hierarchy must be built here, before any findPreference call below, or
        // those lookups find nothing.
        addPreferencesFromResource(R.xml.preferences_new)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            // The null-safe calls with ?: false keep both flags false if the manager could not be
            // obtained.
            hasFingerprintHardware = fingerprintManager?.isHardwareDetected ?: false
            hasFingerprints = fingerprintManager?.hasEnrolledFingerprints() ?: false
        }

        findPreference("password").setOnPreferenceClickListener { preference ->
            val savedPassword = MainActivity.securePreferences.getString("passwordKey", "1234")
            val inflater = LayoutInflater.from(activity)
            val contentView = activity.findViewById<View>(android.R.id.content)
            // Passing the content view as parent with attachToRoot false lets the layout params
            // resolve without adding the view to the activity.
            val dialogView = inflater.inflate(R.layout.changepassword, contentView as ViewGroup, false)

            val currentPassword = dialogView.findViewById(R.id.currentPassword) as EditText
            val newPassword = dialogView.findViewById(R.id.newPassword) as EditText
            val confirmPassword = dialogView.findViewById(R.id.confirmPassword) as EditText
            val tilCurrentPassword = dialogView.findViewById(R.id.til_currentPassword) as TextInputLayout
            val tilNewPassword = dialogView.findViewById(R.id.til_newPassword) as TextInputLayout
            val tilConfirmPassword = dialogView.findViewById(R.id.til_confirmPassword) as TextInputLayout


            // The positive button gets a null listener here. Its real handler is installed once
            // the dialog is shown, so that a failed check leaves the dialog open.
            val alertDialog = AlertDialog.Builder(activity)
                    .setTitle("Change Password")
                    .setView(dialogView)
                    .setPositiveButton("Save", null).create()

            alertDialog.setOnShowListener { dialog ->
                val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Replacing the button's click listener bypasses AlertDialog's automatic dismiss,
                // so only the success branch closes the dialog.
                button.setOnClickListener {
                    // Success needs three things: the current password matches, the new one has at
                    // least 4 characters, and the confirmation matches it.
                    if (currentPassword.text.toString() == savedPassword && newPassword.text.toString().length >= 4 && newPassword.text.toString() == confirmPassword.text.toString()) {
                        Toast.makeText(context, "Password changed.", Toast.LENGTH_SHORT).show()
                        MainActivity.securePreferences.edit().putString("passwordKey", newPassword.text.toString()).apply()
                        alertDialog.dismiss()

                    } else {

                        vibrator?.vibrate(error, -1)

                        // For each field, an empty value keeps its text and shows "cannot be
                        // empty". A non-empty value under 4 characters is cleared and shows the
                        // length error.
                        if (newPassword.text.toString().length < 4) {
                            if (TextUtils.isEmpty(newPassword.text.toString())) {
                                tilNewPassword.error = "This field cannot be empty."
                            } else {
                                newPassword.setText("")
                                tilNewPassword.error = "Password must be at least 4 characters long."

                            }
                            newPassword.requestFocus()
                        }
                        if (confirmPassword.text.toString().length < 4) {
                            if (TextUtils.isEmpty(confirmPassword.text.toString())) {
                                tilConfirmPassword.error = "This field cannot be empty."
                            } else {
                                confirmPassword.setText("")
                                tilConfirmPassword.error = "Password must be at least 4 characters long."

                            }
                            newPassword.requestFocus()
                        }
                        // The current-password checks form a chain: the length check comes first,
                        // then the match check, and the mismatch check runs only when both pass.
                        // Example with saved "1234", current "1234", new "ab" and confirm "ab":
                        // both short fields are cleared with length errors. Both are then empty
                        // and so equal, so no mismatch error is added.
                        if (currentPassword.text.toString().length < 4) {
                            if (TextUtils.isEmpty(currentPassword.text.toString())) {
                                tilCurrentPassword.error = "This field cannot be empty."
                            } else {
                                currentPassword.setText("")
                                tilCurrentPassword.error = "Password must be at least 4 characters long."

                            }
                            currentPassword.requestFocus()

                        } else if (currentPassword.text.toString() != savedPassword) {
                            tilCurrentPassword.error = "Incorrect password"
                            currentPassword.requestFocus()
                            currentPassword.setText("")

                        } else if (newPassword.text.toString() != confirmPassword.text.toString()) {
                            // This branch runs only when the current password is long enough and
                            // correct but the two new entries differ; both are cleared so they are
                            // typed again.
                            tilNewPassword.error = "New passwords do not match."
                            tilConfirmPassword.error = "New passwords do not match."
                            newPassword.setText("")
                            confirmPassword.setText("")
                            newPassword.requestFocus()
                        }
                    }
                }
            }

            // Asks for the keyboard when the dialog's window takes focus, so typing can start
            // right away.
            alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            alertDialog.show()

            // Pressing Done on the keyboard runs a second validation path. Unlike the button, it
            // clears both new fields when either one is too short, and it never checks the length
            // of the current password.
            confirmPassword.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (newPassword.text.toString().length < 4) {
                        if (TextUtils.isEmpty(newPassword.text.toString())) {
                            tilNewPassword.error = "This field cannot be empty."
                        } else {
                            newPassword.setText("")
                            confirmPassword.setText("")
                            tilNewPassword.error = "Password must be at least 4 characters long."

                        }
                        newPassword.requestFocus()
                        vibrator?.vibrate(error, -1)

                    }

                    // Success here needs confirm to have at least 4 characters and to equal new,
                    // so new is at least 4 as well. Example: new "abc", confirm "abcd". New is
                    // cleared first, and then "" differs from "abcd", so the mismatch branch runs.
                    if (confirmPassword.text.toString().length < 4) {
                        if (TextUtils.isEmpty(confirmPassword.text.toString())) {
                            tilConfirmPassword.error = "This field cannot be empty."
                        } else {
                            newPassword.setText("")
                            confirmPassword.setText("")
                            tilConfirmPassword.error = "Password must be at least 4 characters long."

                        }
                        newPassword.requestFocus()
                        vibrator?.vibrate(error, -1)

                    } else {
                        if (currentPassword.text.toString() == savedPassword && newPassword.text.toString() == confirmPassword.text.toString()) {
                            Toast.makeText(context, "Password changed.", Toast.LENGTH_SHORT).show()
                            MainActivity.securePreferences.edit().putString("passwordKey", newPassword.text.toString()).apply()
                            alertDialog.dismiss()

                        } else if (currentPassword.text.toString() != savedPassword) {
                            tilCurrentPassword.error = "Incorrect password"
                            vibrator?.vibrate(error, -1)
                            currentPassword.setText("")
                            currentPassword.requestFocus()
                        } else {
                            tilNewPassword.error = "New passwords do not match."
                            tilConfirmPassword.error = "New passwords do not match."
                            vibrator?.vibrate(error, -1)
                            newPassword.setText("")
                            confirmPassword.setText("")
                            newPassword.requestFocus()
                        }
                    }

                }
                // Returning true consumes every editor action on this field, not only Done.
                true
            }




            // Returning true marks the preference click as handled.
            true
        }

        findPreference("access_settings").setOnPreferenceChangeListener{ preference, b ->
            if (!(preference as SwitchPreference).isChecked) {


                // isChecked still holds the old state while a change listener runs, so this branch
                // handles a switch that is off being turned on. Turning it off skips
                // authentication and goes to the final else.
                try {
                    // The fingerprint route needs the stored nexus choice on, fingerprint hardware
                    // present and at least one fingerprint enrolled. Otherwise the password dialog
                    // is used.
                    if (MainActivity.securePreferences.getBoolean("nexus", false) && hasFingerprintHardware && hasFingerprints) {
                        Settings.setAuthType(Settings.Authentication.ACCESS_SETTINGS)


                        // The value is not saved on this path; only the fingerprint prompt is
                        // started.
                        if (b as Boolean) {
                            Settings.setCurrentPreference("access_settings")
                            FingerprintDialog.show(Settings.getActivity() as Settings, getString(R.string.app_name), DIGITUS_REQUEST)
                        }
                    } else {

                        // Falls back to the same built-in default as the change-password dialog
                        // when no password is stored.
                        val savedPassword = MainActivity.securePreferences.getString("passwordKey", "1234")

                        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val dialogView = inflater.inflate(R.layout.password_alert, null)
                        val dialogBuilder = AlertDialog.Builder(activity)
                        dialogBuilder.setTitle("Enter Password")
                        dialogBuilder.setView(dialogView)
                        // Empty listeners make the dialog create both buttons. Their real handlers
                        // are attached after show(), because getButton returns null before then
                        // and because a wrong password must not close the dialog.
                        dialogBuilder.setPositiveButton("Enter") { dialog, whichButton -> }
                        dialogBuilder.setNegativeButton("Cancel") { dialog, whichButton -> }
                        // Back or a tap outside cancels the dialog, and the switch goes back off
                        // as with Cancel.
                        dialogBuilder.setOnCancelListener { (findPreference("access_settings") as SwitchPreference).isChecked = false }

                        val passwordDialog = dialogBuilder.create()
                        // Keeps the keyboard visible for as long as the password dialog is open.
                        passwordDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                        passwordDialog.show()

                        val tilPassword = dialogView.findViewById(R.id.til_password_alert) as TextInputLayout
                        tilPassword.hint = "Password"
                        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                            val password = dialogView.findViewById(R.id.password_alert) as EditText
                            val enteredPassword = password.text.toString()

                            // An empty entry only shows an error and vibrates, and the field keeps
                            // its text.
                            if (TextUtils.isEmpty(enteredPassword)) {
                                vibrator?.vibrate(error, -1)

                                tilPassword.error = "This cannot be empty"
                            } else if (enteredPassword == savedPassword) {
                                val editor = MainActivity.securePreferences.edit()
                                // The new switch value is saved only after the correct password,
                                // and the dialog is then closed.
                                editor.putBoolean("access_settings", b as Boolean).apply()
                                passwordDialog.dismiss()
                            } else {
                                vibrator?.vibrate(error, -1)
                                tilPassword.error = "Incorrect Password"
                                // A wrong password clears the field so it can be typed again.
                                password.setText("")
                            }


                        }
                        // Cancel hides the keyboard first, using the dialog view's window token.
                        // It then turns the switch back off and closes the dialog. A plain dismiss
                        // does not fire the cancel listener, which is why the switch is reset here
                        // as well.
                        passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                            //hides keyboard
                            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(dialogView.windowToken, 0)

                            val switchPreference = findPreference("access_settings") as SwitchPreference
                            switchPreference.isChecked = false
                            passwordDialog.dismiss()
                        }
                    }
                } catch (e: SecurityException) {
                    // A SecurityException is only logged, and the listener still returns true
                    // below.
                    Log.e("SettingsFragment", "SecurityException thrown")
                }
            } else {
                // Turning the switch off needs no authentication and saves the value straight
                // away.
                val editor = MainActivity.securePreferences.edit()
                editor.putBoolean("access_settings", b as Boolean).apply()
            }
            // Returning true lets the switch change at once, so the password path relies on Cancel
            // or the cancel listener to set it back.
            true
        }


        // The switch is enabled only when fingerprints are enrolled, and checked only when the stored
        // "nexus" choice is on as well. The summary depends only on detected hardware, so hardware
        // with no enrolled fingerprints shows the usable summary on a disabled switch.
        val nexusPreference = findPreference("nexus") as SwitchPreference
        nexusPreference.isEnabled = hasFingerprints
        nexusPreference.isChecked = hasFingerprints && MainActivity.securePreferences.getBoolean("nexus", false)
        nexusPreference.summary = if (hasFingerprintHardware) getString(R.string.use_fingerprint) else getString(R.string.not_available)

        nexusPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    Settings.setAuthType(Settings.Authentication.ENABLE_NEXUS)

                    // Turning the switch on starts a fingerprint prompt after tagging the current
                    // preference as nexus. It does not write true to the store here. Turning it
                    // off saves false straight away.
                    if (newValue as Boolean) {
                        Settings.setCurrentPreference("nexus")
                        FingerprintDialog.show(Settings.getActivity() as Settings, getString(R.string.app_name), DIGITUS_REQUEST)
                    } else {
                        MainActivity.securePreferences.edit().putBoolean("nexus", false).apply()
                    }
                    true
                }

        val discretePreference = findPreference("discrete") as SwitchPreference
        // Both discrete and dark are locked when isBoughtFull is false.
        discretePreference.isEnabled = isBoughtFull

        if (!isBoughtFull) {
            // Without a purchase, discrete is forced to false in the store every time this screen
            // is created.
            MainActivity.securePreferences.edit().putBoolean("discrete", false).apply()
        }

        discretePreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, o ->
                    val editor = MainActivity.securePreferences.edit()
                    editor.putBoolean("discrete", o as Boolean).apply()

                    // Enables or disables the custom entry together with discrete, so custom can
                    // only be edited while discrete is on.
                    findPreference("custom").isEnabled = o
                    true
                }

        val darkPreference = findPreference("dark") as SwitchPreference
        darkPreference.isEnabled = isBoughtFull
        if (!isBoughtFull) {
            // Like discrete, dark is forced to false in the store when isBoughtFull is false.
            MainActivity.securePreferences.edit().putBoolean("dark", false).apply()
        }

        darkPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, o ->
                    val editor = MainActivity.securePreferences.edit()
                    // The dark choice is copied into the secure store under the same key the
                    // switch uses.
                    editor.putBoolean("dark", o as Boolean).apply()
                    true
                }

        val customPreference = findPreference("custom") as EditTextPreference

        // Read after the forced write above, so without a purchase custom starts disabled. The
        // default of true applies only when no discrete value exists in the store.
        customPreference.isEnabled = MainActivity.securePreferences.getBoolean("discrete", true)

        // Stores the entered text in string form under "custom". Returning true lets the
        // preference keep the value as well.
        customPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, o ->
                    MainActivity.securePreferences.edit().putString("custom", o.toString()).apply()
                    true
                }
    }

    override fun onFingerprintDialogVerifyPassword(dialog: FingerprintDialog, password: String) {

    }

    override fun onFingerprintDialogStageUpdated(dialog: FingerprintDialog, stage: FingerprintDialog.Stage) {

    }

    override fun onFingerprintDialogAuthenticated() {

    }

    override fun onFingerprintDialogCancelled() {

    }
}
