/*
 * Robolectric tests for the settings screen, opened through the main menu and driven by clicking
 * preference rows and filling dialog fields. They check the password change rules, the lock switch
 * with its password and cancel paths, the locked entry from the main menu, the fingerprint switch
 * with a simulated sensor, and the purchase-gated switches. Results are read back from the
 * switches and from MainActivity.securePreferences; each dialog step idles the main looper so
 * posted work finishes first.
 */
package com.valbevia.solophoto

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.preference.Preference
import android.preference.SwitchPreference
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the current static instance.
     */
    private val preferences get() = MainActivity.securePreferences

    /**
     * Runs every task that is due without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Opens Settings from the main screen's menu, as a person would. */
    private fun openSettings(): SettingsFragment {
        // No lock is stored, so the menu click starts Settings directly.
        val main = launchMain()
        shadowOf(main).clickMenuItem(R.id.settings)
        val intent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(Settings::class.java, intent).setup().get()
        idle()
        return settings.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    /** Clicks the preference's row in the settings list. */
    private fun click(fragment: SettingsFragment, key: String) {
        val list = fragment.listView
        // The adapter position whose Preference has the given key; first throws
        // NoSuchElementException when no row matches.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
        // Clicks the row as the list would, with no view and id 0.
        list.performItemClick(null, row, 0)
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun enter(dialog: AlertDialog, vararg fields: Pair<Int, String>) {
        // Fills each field found by its id, then presses the positive button.
        for ((id, text) in fields) dialog.findViewById<EditText>(id)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The field's error text, or null when none is shown.
     */
    private fun error(dialog: AlertDialog, id: Int) = dialog.findViewById<TextInputLayout>(id)!!.error?.toString()

    @Test
    fun changePasswordChecksTheCurrentOneAndTheLength() {
        val fragment = openSettings()

        click(fragment, "password")
        val dialog = dialog()
        // A wrong current password puts the error on the current field and saves nothing.
        enter(dialog, R.id.currentPassword to "0000", R.id.newPassword to "5678", R.id.confirmPassword to "5678")
        assertEquals("Incorrect password", error(dialog, R.id.til_currentPassword))
        // A correct current password with a 2-character new one fails the length rule; 574 then
        // confirms the stored password is unchanged.
        enter(dialog, R.id.currentPassword to "1234", R.id.newPassword to "56", R.id.confirmPassword to "56")
        assertEquals("Password must be at least 4 characters long.", error(dialog, R.id.til_newPassword))
        assertEquals("1234", preferences.getString("passwordKey", "1234"))

        enter(dialog, R.id.currentPassword to "1234", R.id.newPassword to "5678", R.id.confirmPassword to "5678")
        // The dialog closes and the new password is stored only once every check passes.
        assertFalse(dialog.isShowing)
        assertEquals("5678", preferences.getString("passwordKey", null))
    }

    @Test
    fun lockSwitchTakesThePasswordAndCancelTurnsItOff() {
        val fragment = openSettings()

        click(fragment, "access_settings")
        var dialog = dialog()
        // An empty entry and a wrong one each keep the dialog open with an error and leave the
        // lock off.
        enter(dialog, R.id.password_alert to "")
        assertEquals("This cannot be empty", error(dialog, R.id.til_password_alert))
        enter(dialog, R.id.password_alert to "9999")
        assertEquals("Incorrect Password", error(dialog, R.id.til_password_alert))
        assertFalse(preferences.getBoolean("access_settings", false))
        enter(dialog, R.id.password_alert to "1234")
        assertFalse(dialog.isShowing)
        assertTrue(preferences.getBoolean("access_settings", false))

        // Turning the lock off needs no password and writes false straight away.
        click(fragment, "access_settings")
        assertFalse(preferences.getBoolean("access_settings", true))

        click(fragment, "access_settings")
        dialog = dialog()
        // Dismissing with the negative button leaves the switch unchecked and the stored flag
        // false.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse((fragment.findPreference("access_settings") as SwitchPreference).isChecked)
        assertFalse(preferences.getBoolean("access_settings", true))

        // Back cancels the dialog the same way.
        click(fragment, "access_settings")
        dialog().onBackPressed()
        idle()
        assertFalse((fragment.findPreference("access_settings") as SwitchPreference).isChecked)
        assertFalse(preferences.getBoolean("access_settings", true))
    }

    @Test
    fun lockedSettingsOpenOnlyWithTheRightPassword() {
        // The lock is stored before launch, so the menu click shows the dialog instead of starting
        // Settings.
        preferences.edit().putBoolean("access_settings", true).commit()
        val main = launchMain()
        shadowOf(main).clickMenuItem(R.id.settings)
        val dialog = dialog()
        // Nothing is started while the dialog is open.
        assertNull(shadowOf(main).nextStartedActivity)

        enterFingerprintDialogPassword(dialog, "0000")
        assertNull(shadowOf(main).nextStartedActivity)
        enterFingerprintDialogPassword(dialog, "1234")
        assertEquals(Settings::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    private fun enterFingerprintDialogPassword(dialog: AlertDialog, password: String) {
        (dialog.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as EditText).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun fingerprintSwitchNeedsEnrolledFingerprintsAndAcceptsTheSensor() {
        // With no sensor detected and no fingerprints enrolled, the fingerprint switch is
        // disabled.
        assertFalse(openSettings().findPreference("nexus").isEnabled)

        val sensor = Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setHasEnrolledFingerprints(true)
        var fragment = openSettings()
        assertTrue(fragment.findPreference("nexus").isEnabled)

        click(fragment, "nexus")
        assertTrue(dialog().isShowing)
        // The simulated sensor match stores the flag as true.
        sensor.authenticationSucceeds()
        idle()
        assertTrue(preferences.getBoolean("nexus", false))
        // The second click turns it off without a dialog, and reopened settings show it unchecked.
        click(fragment, "nexus")
        assertFalse(preferences.getBoolean("nexus", true))
        fragment = openSettings()
        assertFalse((fragment.findPreference("nexus") as SwitchPreference).isChecked)
    }

    @Test
    fun discreteAndDarkAreLockedUnlessBought() {
        // "dark" is stored true without any purchase or trial; opening settings disables it and
        // resets it to false.
        preferences.edit().putBoolean("dark", true).commit()
        var fragment = openSettings()
        assertFalse(fragment.findPreference("discrete").isEnabled)
        assertFalse(fragment.findPreference("dark").isEnabled)
        assertFalse(preferences.getBoolean("dark", true))

        // Starting the trial enables the gated switches; turning "discrete" on enables "custom".
        preferences.edit().putBoolean(context.getString(R.string.free_trial), true).commit()
        fragment = openSettings()
        assertTrue(fragment.findPreference("dark").isEnabled)
        click(fragment, "dark")
        assertTrue(preferences.getBoolean("dark", false))
        click(fragment, "discrete")
        assertTrue(preferences.getBoolean("discrete", false))
        assertTrue(fragment.findPreference("custom").isEnabled)
    }
}
