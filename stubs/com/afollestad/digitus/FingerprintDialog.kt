// Stand-in for Digitus's FingerprintDialog (not served): a dialog, shown on an activity that is its
// Callback, that accepts a fingerprint through FingerprintManager.authenticate or a typed password,
// which the Callback checks and answers with notifyPasswordValidation.
package com.afollestad.digitus

import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.widget.EditText

class FingerprintDialog private constructor(private val activity: Activity, title: String) {

    enum class Stage { FINGERPRINT, PASSWORD }

    interface Callback {
        fun onFingerprintDialogAuthenticated()
        fun onFingerprintDialogVerifyPassword(dialog: FingerprintDialog, password: String)
        fun onFingerprintDialogStageUpdated(dialog: FingerprintDialog, stage: Stage)
        fun onFingerprintDialogCancelled()
    }

    private val callback = activity as Callback
    private val cancellation = CancellationSignal()
    private val password = EditText(activity).apply {
        hint = "Password"
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
    private val dialog = AlertDialog.Builder(activity).setTitle(title)
            .setMessage("Touch the fingerprint sensor, or enter your password.").setView(password)
            .setCancelable(false).setPositiveButton("OK", null).setNegativeButton("Cancel", null).create()

    private fun show(): FingerprintDialog {
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            callback.onFingerprintDialogVerifyPassword(this, password.text.toString())
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            cancellation.cancel()
            dialog.dismiss()
            callback.onFingerprintDialogCancelled()
        }
        val manager = activity.getSystemService(FingerprintManager::class.java)
        if (manager != null && manager.isHardwareDetected && manager.hasEnrolledFingerprints()) {
            callback.onFingerprintDialogStageUpdated(this, Stage.FINGERPRINT)
            manager.authenticate(null, cancellation, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    dialog.dismiss()
                    callback.onFingerprintDialogAuthenticated()
                }

                override fun onAuthenticationFailed() {
                    password.error = "Fingerprint not recognized"
                }
            }, null)
        } else {
            callback.onFingerprintDialogStageUpdated(this, Stage.PASSWORD)
        }
        return this
    }

    fun notifyPasswordValidation(valid: Boolean) {
        if (valid) {
            cancellation.cancel()
            dialog.dismiss()
        } else {
            password.error = "Password not recognized"
            password.setText("")
        }
    }

    companion object {
        /** requestCode is kept for the callers' signature; this stand-in asks for no permission. */
        @JvmStatic
        fun show(activity: Activity, title: String, requestCode: Int): FingerprintDialog =
                FingerprintDialog(activity, title).show()
    }
}
