/*
 * Runs an in-app browser that the user can leave only after passing a fingerprint or password
 * check. onCreate connects the WebView to the progress bar, toolbar title, URL field, favicon and
 * swipe-to-refresh, and turns typed text into a page address or a search. A shared text link is
 * opened only when a purchase or free-trial flag is set in MainActivity.securePreferences;
 * otherwise the buy dialog appears. The BillingProcessor callback stores the purchase flags and
 * offers restart(), which schedules MainActivity and ends the process. onCreate must run first,
 * because it sets fingerprintManager and bp, which authenticate() and promptPurchase() read.
 */
package com.valbevia.solophoto

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.support.annotation.RequiresApi
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.afollestad.digitus.FingerprintDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdView

import java.util.regex.Pattern

class WebViewActivity : AppCompatActivity(), FingerprintDialog.Callback
{
    // Set in onCreate only on API 23 and later, so it stays null on older devices; authenticate()
    // allows for that with a safe call.
    private var fingerprintManager : FingerprintManager? = null
    // Alias for the activity, used inside listeners and anonymous objects where a bare this would
    // mean the inner object.
    private val context = this
    // Created in onCreate; promptPurchase() and the purchase callback both read it through null
    // checks.
    internal var bp : BillingProcessor? = null

    fun authenticate()
    {
        val preferences = MainActivity.securePreferences

        // True only on API 23 and later with at least one enrolled fingerprint; it is false
        // whenever fingerprintManager is null.
        val hasSensor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (fingerprintManager?.hasEnrolledFingerprints() ?: false)

        // A stored "nexus" value overrides the sensor check, and the sensor check is used only
        // when no value is stored.
        val nexus = preferences.getBoolean("nexus", hasSensor)

        if(nexus)
            FingerprintDialog.show(this, getString(R.string.app_name), 123)
        else
            createPasswordAlertDialog()
    }


    // Shows a password prompt; a matching entry runs the default back action, which leaves the
    // screen.
    fun createPasswordAlertDialog()
    {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        // Vibrator pattern values: wait 30 ms, vibrate 90 ms, pause 35 ms, vibrate 90 ms; the -1
        // passed to vibrate() plays it once.
        val pattern = longArrayOf(30, 90, 35, 90)

        val preferences = MainActivity.securePreferences
        // Falls back to "1234" when no password has been stored under "passwordKey".
        val password = preferences.getString("passwordKey", "1234")

        val dialogBuilder : AlertDialog.Builder
        val dialog : AlertDialog
        val dialogView : View


        val li = LayoutInflater.from(context)
        val contentView = findViewById(android.R.id.content) as ViewGroup

        //Adds dialog layout
        dialogView = li.inflate(R.layout.password_alert, contentView, false)

        //Adds dialog layout to dialog
        dialogBuilder = AlertDialog.Builder(context).setTitle("Enter Password").setView(dialogView).setPositiveButton("Enter", null).setNegativeButton("Cancel", null)
        dialog = dialogBuilder.create()

        // Opens the keyboard as soon as the dialog appears, so the user can type without tapping
        // the field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

        val tilPassword = dialogView.findViewById(R.id.til_password_alert) as TextInputLayout

        // The buttons exist only after show(). Attaching click listeners here, rather than through
        // the builder, keeps the dialog open after an empty or wrong entry.
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        btnPositive.setOnClickListener{

            val editText = dialogView.findViewById(R.id.password_alert) as EditText
            val text = editText.text.toString()

            // An empty entry is rejected before any comparison, so it never counts as a wrong
            // password.
            if(TextUtils.isEmpty(text))
            {
                vibrator.vibrate(pattern, -1)
                tilPassword.error = "This cannot be empty"

            }
            else if(text == password)
            {
                // Calls AppCompatActivity's back handling directly, which skips the override below
                // and its authentication loop.
                super.onBackPressed()
                val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(dialogView.windowToken, 0)
                dialog.dismiss()
            }
            else
            {
                vibrator.vibrate(pattern, -1)
                tilPassword.error = "Incorrect Password"
                // Clears the field after a wrong password so the next try starts empty.
                editText.setText("")
            }
        }

        btnNegative.setOnClickListener{
            val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(dialogView.windowToken, 0)
            dialog.dismiss()

        }
    }

    override fun onBackPressed()
    {
        // Back first steps through the page history. Only when there is no earlier page does it
        // ask for authentication before leaving.
        if((findViewById(R.id.webView) as WebView?)?.canGoBack() ?: false)
        {
            (findViewById(R.id.webView) as WebView?)?.goBack()
        }
        else
            authenticate()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        //Adds a darker color to the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        //Show back button in toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Boolean for IAB
        val preferences = MainActivity.securePreferences
        // Either a completed purchase or an active free trial unlocks opening shared links.
        val purchased = preferences.getBoolean(getString(R.string.firstProductId), false) or preferences.getBoolean(getString(R.string.free_trial), false)

        val progress = findViewById(R.id.progressBar) as ProgressBar
        progress.visibility = View.VISIBLE


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Cast to FingerprintManager, which exists only on API 23 and later; the version check
            // guards this.
            fingerprintManager = this.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        }



        //Initializes In App Billing
        bp = BillingProcessor(this, getString(R.string.sfkey), getString(R.string.merchantId), object : BillingProcessor.IBillingHandler
        {

            override fun onProductPurchased(productId: String, details: TransactionDetails?)
            {
                var message: String? = null
                var positiveButton: String? = null
                var positiveClick: DialogInterface.OnClickListener? = null
                var title: String? = null

                // Only the first product ID sets the dialog text, the Restart button and the
                // stored flags.
                if (productId == getString(R.string.firstProductId))
                {
                    message = "Thank you for your purchase. You now have full access to Solo Photo. You'll need to restart the app to enable. Enjoy!"
                    positiveButton = "Restart"

                    positiveClick = DialogInterface.OnClickListener { di, i ->
                        restart()
                    }

                    // Every flag is set from the same validity check on the transaction details;
                    // it is false if bp is null or the details are invalid.
                    MainActivity.securePreferences.edit().putBoolean(getString(R.string.firstProductId), bp?.isValidTransactionDetails(details) ?: false).apply()
                    MainActivity.securePreferences.edit().putBoolean(getString(R.string.secondProductId), bp?.isValidTransactionDetails(details) ?: false).apply()
                    MainActivity.securePreferences.edit().putBoolean(getString(R.string.free_trial_over), bp?.isValidTransactionDetails(details) ?: false).apply()
                    // Ends the trial flag, since full access now replaces it.
                    MainActivity.securePreferences.edit().putBoolean(getString(R.string.free_trial), false).apply()

                    (findViewById(R.id.adView) as AdView).visibility = View.GONE

                    title = "Congratulations"
                }

                // Not cancelable, so the user must press the button, which restarts the app for
                // the first product.
                AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(positiveButton, positiveClick).show()
            }

            override fun onPurchaseHistoryRestored()
            {
            }

            override fun onBillingError(errorCode: Int, error: Throwable?)
            {
            }

            override fun onBillingInitialized()
            {
                // Called when BillingProcessor was initialized and it's ready to purchase
            }
        })

        //Focus the web view
        val webView = findViewById(R.id.webView) as WebView
        // Gives the WebView focus instead of the URL field, so the keyboard does not open when the
        // screen starts.
        webView.requestFocus()


        //Progress for url loading
        webView.webChromeClient = object : WebChromeClient()
        {
            override fun onProgressChanged(view: WebView, newProgress: Int)
            {
                // Checks that the progress bar exists before casting, because a null cast would
                // throw.
                if (findViewById<View>(R.id.progressBar) != null)
                    (findViewById(R.id.progressBar) as ProgressBar).progress = newProgress

                super.onProgressChanged(view, newProgress)
            }

            //Toolbar title changer
            override fun onReceivedTitle(view: WebView, title: String)
            {
                // Updates the toolbar with the page title and syncs the URL field with the
                // WebView's current address.
                toolbar.title = title
                (findViewById(R.id.url) as AppCompatEditText).setText(view.url)
            }

            //Favicon Loader
            override fun onReceivedIcon(view: WebView, icon: Bitmap)
            {
                (findViewById(R.id.favicon) as ImageView?)?.setImageBitmap(icon)
                super.onReceivedIcon(view, icon)
            }

        }

        (findViewById(R.id.webView) as WebView?)?.webViewClient = object : WebViewClient()
        {
            //Hides Progress Bar
            override fun onPageFinished(view: WebView, url: String)
            {
                // Hides the bar and stops the swipe spinner, so a pull-to-refresh reload ends here
                // as well.
                if (findViewById<View>(R.id.progressBar) != null)
                    (findViewById(R.id.progressBar) as ProgressBar).visibility = View.GONE

                (findViewById(R.id.swipeContainer) as SwipeRefreshLayout).isRefreshing = false

                super.onPageFinished(view, url)
            }

            //Shows Progress Bar
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
            {
                // Shows the bar again for each new load, including link clicks after the first
                // page.
                if (findViewById<View>(R.id.progressBar) != null)
                    (findViewById(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE
            }

            //Keeps links inside the WebView
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean
            {
                // Links load in this same WebView instead of being handed to another app. Returning
                // true tells the WebView that the load is already handled, so it doesn't load again.
                view.loadUrl(request.url.toString())
                return true
            }
        }

        //Gets intent link
        val action = intent.action
        val type = intent.type

        // Only handles ACTION_SEND intents with a text MIME type; other intents open the screen
        // empty.
        if (Intent.ACTION_SEND == action && type.startsWith("text/"))
        {
            if (purchased)
            {
                val sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
                // Trims the text and loads it only if its scheme is http or https, so plain text
                // is ignored.
                if (sharedUrl != null && isWebUrl(sharedUrl))
                    (findViewById(R.id.webView) as WebView?)?.loadUrl(sharedUrl)
            }
            else
            {
                // Without a purchase or trial, the buy dialog appears instead of the shared page.
                promptPurchase()
            }
        }

        //Initializes the custom url bar with select all on focus
        (findViewById(R.id.url) as AppCompatEditText).setSelectAllOnFocus(true)

        //Loads the link on done click in url bar
        (findViewById(R.id.url) as AppCompatEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener
        {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean
            {
                // Handles only the Done key; the method still returns true for every action, so no
                // editor action reaches other handlers.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    val url = v.text.toString()

                    // Text that is already a full http or https address loads as typed.
                    if (Patterns.WEB_URL.matcher(url).matches() && url.startsWith("http"))
                        (findViewById(R.id.webView) as WebView?)?.loadUrl(url)
                    else
                    {
                        val expression = "[^.]*\\.[^.]{2,3}(?:\\.[^.]{2,3})?$"
                        val pattern = Pattern.compile(expression)
                        val matcher = pattern.matcher(url)
                        if (matcher.find())
                            (findViewById(R.id.webView) as WebView?)?.loadUrl(String.format("http://%s", url))
                        else
                            (findViewById(R.id.webView) as WebView?)?.loadUrl(String.format("https://www.google.com/search?q=%s", Uri.encode(url)))
                    }
                    (findViewById(R.id.webView) as WebView?)?.requestFocus()
                    // Hides the keyboard using the content view's window token, since the editor
                    // may no longer have focus.
                    val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow((findViewById(android.R.id.content) as View).windowToken, 0)
                }
                return true
            }
        })

        (findViewById(R.id.swipeContainer) as SwipeRefreshLayout).setOnRefreshListener { (findViewById(R.id.webView) as WebView?)?.reload() }
    }

    private fun isWebUrl(url: String): Boolean
    {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    // The toolbar up arrow goes through the same authentication as back. Every item returns true,
    // so none is passed on.
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            android.R.id.home -> authenticate()
        }
        return true
    }

    // A fingerprint match leaves the screen through the default back handling.
    override fun onFingerprintDialogAuthenticated()
    {
        super.onBackPressed()
    }

    override fun onFingerprintDialogVerifyPassword(dialog: FingerprintDialog, password: String)
    {
        // Compares with the same stored password and "1234" default that the password dialog uses.
        val correct = (password == MainActivity.securePreferences.getString("passwordKey","1234"))
        // Tells the dialog the result, so it can show success or an error.
        dialog.notifyPasswordValidation(correct)

        if(correct)
            super.onBackPressed()
    }

    override fun onFingerprintDialogCancelled()
    {
    }

    override fun onFingerprintDialogStageUpdated(dialog: FingerprintDialog, stage: FingerprintDialog.Stage)
    {

    }

    // Shows the full-access dialog; it cannot be dismissed by touching outside, so the user must
    // buy or cancel.
    fun promptPurchase()
    {
        val li = LayoutInflater.from(context)
        val contentView = findViewById(android.R.id.content) as ViewGroup

        //Adds dialog layout
        val view = li.inflate(R.layout.full_access_dialog, contentView, false)

        //Adds dialog layout to dialog
        AlertDialog.Builder(context).setView(view).setCancelable(false).setPositiveButton(getString(R.string.buy)) { dialog, which ->
            if (BillingProcessor.isIabServiceAvailable(context))
            {
                // Starts the purchase only when the billing service is available and one-time
                // purchases are supported; otherwise the button just closes the dialog.
                if (bp != null && bp!!.isOneTimePurchaseSupported)
                {
                    if (bp != null)
                    {
                        bp!!.purchase(this@WebViewActivity, "full")

                    }
                }
            }
        }.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            finish()
            // Cancel ends this activity as well as closing the dialog, so the user cannot stay on
            // the locked link.
            dialog.cancel()
        }.show()
    }

    // Relaunches the app from MainActivity so the stored purchase flags are read again.
    fun restart()
    {
        val mStartActivity = Intent(context, MainActivity::class.java)
        val mPendingIntentId = 123456
        // Request code 123456 with FLAG_CANCEL_CURRENT replaces any earlier pending intent that
        // matches it.
        val mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT)
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Schedules the relaunch 100 ms ahead on the wall clock; it must be queued before the
        // process is killed on the next line.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
