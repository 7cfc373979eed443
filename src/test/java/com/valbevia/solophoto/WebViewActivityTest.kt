/*
 * Robolectric tests for the web view screen, reached from the main menu or through a text share.
 * They check what the URL bar loads, pull-to-refresh reloading, the password dialog on leaving
 * (including the fingerprint variant with a changed password), and that shared links load only
 * after the purchase. Loaded URLs are read from the WebView shadow's last loaded URL.
 */
package com.valbevia.solophoto

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the web view from the main screen's menu. */
    private fun open(): WebViewActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.web)
        // The web view starts with the intent the main screen issued.
        return start(shadowOf(main).nextStartedActivity)
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    /**
     * The last URL given to loadUrl, or null when nothing has loaded.
     */
    private fun loaded(activity: WebViewActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun enter(dialog: AlertDialog, field: EditText, text: String) {
        field.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun urlBarLoadsUrlsHostsAndSearches() {
        val activity = open()
        val url = activity.findViewById<EditText>(R.id.url)
        for ((typed, expected) in listOf(
                "https://example.com/page" to "https://example.com/page",
                "example.com" to "http://example.com",
                "red kittens" to "https://www.google.com/search?q=red%20kittens")) {
            url.setText(typed)
            // The Done editor action triggers the load.
            url.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals(expected, loaded(activity))
        }

        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val reloads = webView.reloadInvocations
        // The listener that a pull calls once the spinner has settled.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.findViewById(R.id.swipeContainer)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // One refresh call reloads the page exactly once.
        assertEquals(reloads + 1, webView.reloadInvocations)
    }

    @Test
    fun leavingAsksForThePassword() {
        val activity = open()
        // Back does not finish the activity; it opens the password dialog.
        activity.onBackPressed()
        val dialog = dialog()
        val field = dialog.findViewById<EditText>(R.id.password_alert)!!
        val layout = dialog.findViewById<TextInputLayout>(R.id.til_password_alert)!!

        // Empty and wrong entries show errors and keep the activity open; the correct password
        // finishes it.
        enter(dialog, field, "")
        assertEquals("This cannot be empty", layout.error)
        enter(dialog, field, "9999")
        assertEquals("Incorrect Password", layout.error)
        assertFalse(activity.isFinishing)
        enter(dialog, field, "1234")
        assertTrue(activity.isFinishing)

        val other = open()
        // The home button asks too, and a new activity shows its own new dialog.
        shadowOf(other).clickMenuItem(android.R.id.home)
        assertTrue(dialog().isShowing)
        assertTrue(dialog() !== dialog)
    }

    @Test
    fun fingerprintDialogTakesTheChangedPassword() {
        // Stored before launch: the "nexus" flag selects the fingerprint dialog, and the changed
        // password makes the default one fail.
        MainActivity.securePreferences.edit().putBoolean("nexus", true).putString("passwordKey", "4321").commit()
        val activity = open()
        activity.onBackPressed()
        val dialog = dialog()
        val field = dialog.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as EditText

        enter(dialog, field, "1234")
        assertFalse(activity.isFinishing)
        enter(dialog, field, "4321")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sharedLinkLoadsOnlyWhenBought() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " https://example.com/shared ")
        // single() requires exactly one activity in the manifest to accept a text share.
        val target = context.packageManager.queryIntentActivities(share, 0).single().activityInfo
        share.setClassName(target.packageName, target.name)

        // Without the purchase nothing loads and a dialog appears; its positive button keeps the
        // activity open and grants nothing, while the negative one finishes it.
        val unbought = start(share)
        assertNull(loaded(unbought))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(unbought.isFinishing)
        assertFalse(MainActivity.securePreferences.getBoolean(context.getString(R.string.firstProductId), false))
        val cancelled = start(share)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(cancelled.isFinishing)

        MainActivity.securePreferences.edit().putBoolean(context.getString(R.string.firstProductId), true).commit()
        // Once bought, the shared text loads with its surrounding spaces trimmed.
        assertEquals("https://example.com/shared", loaded(start(share)))
    }
}
