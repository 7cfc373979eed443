/*
 * Main screen of the photo viewer. onCreate reads the shared securePreferences for the background
 * and ad flags, then builds the BillingProcessor, the view model around the pager and the
 * presenter, which takes both. Picked images flow from the fab's picker through onActivityResult
 * into the view model as URI strings. Billing callbacks start or end the trial through the
 * presenter. The settings menu entry goes through FingerprintDialog when locked, with this
 * activity as callback. securePreferences must be assigned before onCreate runs, or the first read
 * throws.
 */
package com.valbevia.solophoto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.afollestad.digitus.FingerprintDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdView
import com.securepreferences.SecurePreferences
import com.valbevia.solophoto.presenter.MainActivityPresenter
import com.valbevia.solophoto.view.ImagePagerAdapter
import com.valbevia.solophoto.viewmodel.MainActivityViewModel

class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler, FingerprintDialog.Callback {

    companion object {
        /** Opened by SoloPhotoApplication before any activity starts. */
        lateinit var securePreferences: SecurePreferences
        /**
         * Request code that onActivityResult matches to recognise the picker's answer;
         * SETTINGS_LOCK is passed to FingerprintDialog.show.
         */
        private const val PICK_IMAGES = 1
        private const val SETTINGS_LOCK = 2
    }

    private lateinit var bp: BillingProcessor
    private lateinit var viewModel: MainActivityViewModel
    private lateinit var presenter: MainActivityPresenter
    private lateinit var rotateLeft: FloatingActionButton
    private lateinit var rotateRight: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // An unset "dark" flag reads as false, so a fresh install gets the normal background.
        val dark = securePreferences.getBoolean("dark", false)
        window.setBackgroundDrawableResource(if (dark) R.color.darkBackground else R.color.normalBackground)

        // Buying full access or running the free trial removes the ads.
        val hasAds = !(securePreferences.getBoolean(getString(R.string.firstProductId), false) || securePreferences.getBoolean(getString(R.string.free_trial), false))
        // Example: firstProductId false and free_trial true gives hasAds false, so the banner is
        // GONE; the same value is handed to the view model below.
        findViewById<AdView>(R.id.adView).visibility = if (hasAds) View.VISIBLE else View.GONE

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        rotateLeft = findViewById(R.id.rotateLeft)
        rotateRight = findViewById(R.id.rotateRight)

        // Built before the presenter because the presenter takes it; `this` is both the context
        // and the IBillingHandler that receives onProductPurchased and onBillingInitialized.
        bp = BillingProcessor(this, getString(R.string.sfkey), getString(R.string.merchantId), this)
        viewModel = MainActivityViewModel(ImagePagerAdapter(this, null, fab, rotateLeft), findViewById(R.id.viewPager), hasAds)
        presenter = MainActivityPresenter(this, viewModel, bp)

        fab.setOnClickListener {
            // EXTRA_ALLOW_MULTIPLE lets the picker return several images, which arrive as clip
            // data and are read in onActivityResult.
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGES)
        }
        fab.setOnLongClickListener {
            // Returning true consumes the long press, so no ordinary click (and no picker) follows
            // it.
            presenter.onNewPhotoLongClicked(it)
            true
        }
        // Bound method references on this presenter instance, converted to View.OnClickListener.
        rotateLeft.setOnClickListener(presenter::onRotateLeftClicked)
        rotateRight.setOnClickListener(presenter::onRotateRightClicked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // BillingProcessor gets the result first; a result it consumes ends here, before the
        // request code is checked.
        if (bp.handleActivityResult(requestCode, resultCode, data))
            return
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code or a missing intent leaves the pager untouched.
        if (requestCode != PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null)
            return

        // Several images come back as clip data, a single one as the intent's data.
        val paths = ArrayList<String>()
        val clip = data.clipData
        if (clip != null)
            // One string per clip item, in the order the picker returned them; two picked images
            // give two entries.
            for (i in 0 until clip.itemCount) paths.add(clip.getItemAt(i).uri.toString())
        else
            data.data?.let { paths.add(it.toString()) }
        // Called even with an empty list when the intent carries neither clip data nor a data URI.
        viewModel.setPaths(paths)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.web -> startActivity(Intent(this, WebViewActivity::class.java))
            // With the lock flag set, Settings opens only later, from
            // onFingerprintDialogAuthenticated after a fingerprint or password passes.
            R.id.settings ->
                if (securePreferences.getBoolean("access_settings", false))
                    FingerprintDialog.show(this, getString(R.string.app_name), SETTINGS_LOCK)
                else
                    startActivity(Intent(this, Settings::class.java))
            R.id.about -> startActivity(Intent(this, AboutActivity::class.java))
            R.id.rotate -> {
                // Both buttons take the next state of the left one, so they stay in step: the
                // first tap shows both, the next hides both.
                val visibility = if (rotateLeft.visibility == View.GONE) View.VISIBLE else View.GONE
                rotateLeft.visibility = visibility
                rotateRight.visibility = visibility
            }
            // Starts the subscription flow for the trial product; its outcome comes back through
            // onActivityResult and then onProductPurchased.
            R.id.freeTrial -> bp.subscribe(this, getString(R.string.secondProductId))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        // The BillingProcessor is released before super.onDestroy, while the activity is still
        // valid.
        bp.release()
        viewModel.purge()
        super.onDestroy()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Only the trial product starts the trial here; any other product id is ignored.
        if (productId == getString(R.string.secondProductId))
            presenter.onTrialStarted()
    }

    override fun onBillingInitialized() {
        // Runs once billing is ready; the trial ends only when the stored free_trial flag is set
        // and the BillingProcessor's isFreeTrial check for the trial product also returns true.
        if (securePreferences.getBoolean(getString(R.string.free_trial), false) && bp.isFreeTrial(getString(R.string.secondProductId)))
            presenter.onTrialEnded()
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onFingerprintDialogAuthenticated() {
        startActivity(Intent(this, Settings::class.java))
    }

    override fun onFingerprintDialogVerifyPassword(dialog: FingerprintDialog, password: String) {
        // Compares against the stored password, falling back to a built-in default when none has
        // been saved; the dialog is told the result either way.
        val correct = password == securePreferences.getString("passwordKey", "1234")
        dialog.notifyPasswordValidation(correct)
        if (correct)
            // A correct password has the same effect as a fingerprint match and opens Settings.
            onFingerprintDialogAuthenticated()
    }

    override fun onFingerprintDialogStageUpdated(dialog: FingerprintDialog, stage: FingerprintDialog.Stage) {
    }

    override fun onFingerprintDialogCancelled() {
    }
}
