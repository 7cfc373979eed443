/*
 * Runs the main screen's button and trial actions: rotating the current image, clearing the pager,
 * showing the trial-start and trial-end dialogs, and relaunching the app. Trial state lives in
 * MainActivity.securePreferences, and every write goes through its own edit().apply() call. The
 * one in-memory state is the rotation angle, shared by both rotate handlers and passed to the view
 * model. Starting a trial ends in restart(), which kills the running process after scheduling a
 * fresh launch.
 */
package com.valbevia.solophoto.presenter

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdView
import com.valbevia.solophoto.MainActivity
import com.valbevia.solophoto.R
import com.valbevia.solophoto.viewmodel.MainActivityViewModel

class MainActivityPresenter(private val activity: Activity, private val viewModel: MainActivityViewModel, private val bp: BillingProcessor) {

    /**
     * Current angle in degrees, always one of 0, 90, 180 or 270 after either rotate handler runs.
     */
    private var rotation = 0

    /**
     * Returns the builder, not a shown dialog, so callers can add buttons and must call show()
     * themselves.
     */
    fun createAlertDialog(message: String, title: String? = null) = AlertDialog.Builder(activity).setMessage(message).setTitle(title).setCancelable(false)

    fun onNewPhotoLongClicked(view: View) {
        viewModel.viewPager.removeAllViews()
    }

    fun onRotateLeftClicked(view: View) {
        Toast.makeText(activity, "left clicked", Toast.LENGTH_LONG).show()
        // Lifting 0 to 360 keeps the subtraction from going negative. From 0: 360, then 270, and
        // 270 % 360 stays 270.
        if (rotation == 0)
            rotation = 360
        rotation -= 90
        rotation %= 360
        viewModel.setImageRotation(rotation.toFloat())
    }

    fun onRotateRightClicked(view: View) {
        Toast.makeText(activity, "right clicked", Toast.LENGTH_LONG).show()
        // From 0: 360, then 450, and 450 % 360 gives 90. From 270: 360, and the modulo wraps it
        // back to 0.
        if (rotation == 0)
            rotation = 360
        rotation += 90
        rotation %= 360
        viewModel.setImageRotation(rotation.toFloat())
    }

    /**
     * Turns the trial flag off and the trial-over flag on before showing the dialog, so both are
     * saved whichever button is pressed.
     */
    fun onTrialEnded() {
        MainActivity.securePreferences.edit().putBoolean(activity.getString(R.string.free_trial), false).apply()
        MainActivity.securePreferences.edit().putBoolean(activity.getString(R.string.free_trial_over), true).apply()
        val message = activity.getString(R.string.trial_ended_message)
        createAlertDialog(message, "Thanks for trying!")
                .setCancelable(false)
                .setNegativeButton("No Thanks") { di, _ ->
                    MainActivity.securePreferences.edit().putBoolean(activity.getString(R.string.firstProductId), false).apply()
                    di.dismiss()
                }
                .setPositiveButton("Buy") { di, _ ->
                    bp.purchase(activity, activity.getString(R.string.firstProductId))
                    di.dismiss()
                }.show()
    }

    fun onTrialStarted() {
        val message = activity.getString(R.string.trial_started_message)
        createAlertDialog(message, "Enjoy!")
                .setPositiveButton("Restart") { di, _ ->
                    (activity as MainActivity).findViewById<AdView>(R.id.adView).visibility = View.GONE
                    MainActivity.securePreferences.edit().putBoolean(activity.getString(R.string.free_trial), true).apply()
                    di.dismiss()
                    restart()
                }.show()
    }

    /**
     * Relaunches MainActivity in a new process. The alarm fires 100 ms after the current time.
     */
    fun restart() {
        val mStartActivity = Intent(activity, MainActivity::class.java)
        val mPendingIntentId = 123456
        // FLAG_CANCEL_CURRENT cancels any pending intent already registered under this request
        // code before creating the new one.
        val mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT)
        val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        // This must come after the alarm is set. Killing the process first would mean no relaunch
        // is ever scheduled.
        Process.killProcess(Process.myPid())
    }
}
