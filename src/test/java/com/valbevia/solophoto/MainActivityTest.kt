/*
 * Robolectric tests that drive MainActivity the way a user does: a launcher start, fab clicks
 * answered with a fake picker result, menu clicks, and touch-event long presses with the main
 * looper's clock advanced. They check pager contents, view visibility, window flags, background
 * colours and the flags stored in MainActivity.securePreferences. Billing state comes from direct
 * callback calls or from an entry written into the billing library's cache before launch. Flags
 * that onCreate reads are stored before launch(), since they are read once per creation.
 */
package com.valbevia.solophoto

import android.app.Activity
import android.app.AlarmManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // The same action and category the home screen uses to start the app.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    /**
     * idleFor moves the main looper's clock forward by millis and runs every task due by then;
     * with 0 only tasks already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The key is a string resource id; commit writes synchronously, so the next launch reads the
     * value.
     */
    private fun store(key: Int, value: Boolean) = MainActivity.securePreferences.edit().putBoolean(context.getString(key), value).commit()

    /** Picks [count] image files that the test writes, through the picker that the fab opens. */
    private fun pick(activity: MainActivity, count: Int): ViewPager {
        activity.findViewById<View>(R.id.fab).performClick()
        // The fab starts a chooser, and the real picker intent sits inside it under EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Writes count files named photo1.png up to photo<count>.png into the cache directory;
        // count 2 gives two files and two file URIs.
        val uris = (1..count).map { Uri.fromFile(File(context.cacheDir, "photo$it.png").apply { writeBytes(PNG) }) }
        // Even a single pick goes through the clip-data path; count must be at least 1, or uris[0]
        // throws.
        val clip = ClipData.newRawUri(null, uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        // Delivers the answer as though the picker returned it, which runs
        // MainActivity.onActivityResult.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
        return activity.findViewById(R.id.viewPager)
    }

    private fun longPress(view: View) {
        val now = SystemClock.uptimeMillis()
        // The down event, then one second of looper time so the long-press timeout fires, then an
        // up event with the same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(1000)
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        // The extra 300 ms lets work posted after the release run.
        idle(300)
    }

    /**
     * The cast holds because onCreate sets a colour resource as the window background.
     */
    private fun background(activity: Activity) = (activity.window.decorView.background as ColorDrawable).color

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun startsWithItsViewsAndAnEmptyPager() {
        val activity = launch()
        // The adapter exists from the start but holds no pages.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rotateLeft).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rotateRight).visibility)
        // Nothing bought and no trial stored, so the banner shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
        assertEquals(color(R.color.normalBackground), background(activity))
    }

    @Test
    fun pickedImagesBecomePagesShownWithThePlaceholder() {
        val pager = pick(launch(), 2)
        assertEquals(2, pager.adapter!!.count)
        val photo = pager.getChildAt(0) as PhotoView
        // Right after the pick, the first page shows the placeholder drawable.
        assertEquals(R.drawable.empty_photo, shadowOf(photo.drawable).createdFromResId)
    }

    @Test
    fun longPressOnTheFabClearsThePages() {
        val activity = launch()
        val pager = pick(activity, 2)
        activity.findViewById<View>(R.id.fab).performLongClick()
        // Checks the pager's children, not the adapter count.
        assertEquals(0, pager.childCount)
    }

    @Test
    fun rotateButtonsShowFromTheMenuAndTurnTheShownPage() {
        val activity = launch()
        val photo = pick(activity, 2).getChildAt(0)
        val left = activity.findViewById<View>(R.id.rotateLeft)
        val right = activity.findViewById<View>(R.id.rotateRight)
        shadowOf(activity).clickMenuItem(R.id.rotate)
        assertEquals(View.VISIBLE, left.visibility)
        assertEquals(View.VISIBLE, right.visibility)

        // Left from 0 wraps to 270, right from 270 wraps to 0, right from 0 gives 90.
        left.performClick()
        // The view's own rotation property carries the angle.
        assertEquals(270f, photo.rotation)
        right.performClick()
        assertEquals(0f, photo.rotation)
        right.performClick()
        assertEquals(90f, photo.rotation)

        // No slideshow while the rotate buttons show.
        longPress(photo)
        // The fab still showing means the slideshow did not start.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)

        shadowOf(activity).clickMenuItem(R.id.rotate)
        assertEquals(View.GONE, left.visibility)
        assertEquals(View.GONE, right.visibility)
    }

    @Test
    fun longPressOnAPhotoTogglesTheSlideshow() {
        val activity = launch()
        val photo = pick(activity, 2).getChildAt(0)
        val fab = activity.findViewById<View>(R.id.fab)
        // AND-ing the window flags with this mask isolates the fullscreen bit: the mask value when
        // set, 0 when clear.
        val fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN

        longPress(photo)
        assertEquals(View.GONE, fab.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(fullscreen, activity.window.attributes.flags and fullscreen)
        assertEquals(color(R.color.slideshowBackground), background(activity))

        longPress(photo)
        assertEquals(View.VISIBLE, fab.visibility)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(0, activity.window.attributes.flags and fullscreen)
        assertEquals(color(R.color.normalBackground), background(activity))
    }

    @Test
    fun darkPreferenceDarkensTheBackground() {
        // Stored before launch, because onCreate reads the flag only once.
        MainActivity.securePreferences.edit().putBoolean("dark", true).commit()
        assertEquals(color(R.color.darkBackground), background(launch()))
    }

    @Test
    fun noAdBannerOnceBoughtOrOnTrial() {
        store(R.string.firstProductId, true)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.adView).visibility)
        // Cleared again so the second launch tests the trial flag on its own.
        store(R.string.firstProductId, false)
        store(R.string.free_trial, true)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun trialPurchaseStartsTheTrialAndRestarts() {
        val activity = launch()
        // Called directly, without a billing flow; null details are enough, since only the product
        // id is read.
        activity.onProductPurchased(context.getString(R.string.secondProductId), null)
        // The positive button of the dialog that follows the trial purchase.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(MainActivity.securePreferences.getBoolean(context.getString(R.string.free_trial), false))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        // An alarm aimed at MainActivity together with the killed process amounts to a restart of
        // the app.
        assertEquals(MainActivity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun refundedTrialSubscriptionEndsTheTrialAtBillingStart() {
        store(R.string.free_trial, true)
        // With the subscription cached as purchased, billing start leaves the trial running.
        storeTrialSubscription(PURCHASED)
        launch().onBillingInitialized()
        assertTrue(MainActivity.securePreferences.getBoolean(context.getString(R.string.free_trial), false))

        // Refunded now; firstProductId is set true so the later check shows that the dialog's
        // negative button clears it.
        storeTrialSubscription(REFUNDED)
        store(R.string.firstProductId, true)
        launch().onBillingInitialized()
        assertFalse(MainActivity.securePreferences.getBoolean(context.getString(R.string.free_trial), true))
        // Ending the trial sets free_trial false and free_trial_over true.
        assertTrue(MainActivity.securePreferences.getBoolean(context.getString(R.string.free_trial_over), false))
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(MainActivity.securePreferences.getBoolean(context.getString(R.string.firstProductId), true))
    }

    /** Puts the trial subscription in the billing library's own cache, as a purchase would. */
    private fun storeTrialSubscription(state: Int) {
        val id = context.getString(R.string.secondProductId)
        // A JSON purchase record carrying the product id, the given purchaseState and a token.
        val data = "{\"productId\":\"$id\",\"purchaseState\":$state,\"purchaseToken\":\"token\"}"
        // The key combines the package's default preferences name with the cache name; the value
        // joins id, data and signature with ">>>>>".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("${context.packageName}_preferences.subscriptions.cache.v2_6", "$id>>>>>$data>>>>>signature").commit()
    }

    companion object {
        /**
         * purchaseState values written into the cached record.
         */
        const val PURCHASED = 0
        const val REFUNDED = 2
        /**
         * Bytes written into each picked file.
         */
        val PNG = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    }
}
