/*
 * Builds an about screen with the AboutPage library: a contact group first, then a credits group
 * where each library or font becomes a tappable item that opens its web page. Tapping the action
 * bar's Up arrow acts as Back. A separate helper sets AppCompat's default night mode from an
 * integer setting.
 */
package com.valbevia.solophoto

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.MenuItem
import mehdi.sakout.aboutpage.AboutPage
import mehdi.sakout.aboutpage.Element
import java.util.HashMap

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The night mode is set before any view is built, so the page is created in the dark or
        // light theme the system reports.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        val aboutPage = AboutPage(this)
        aboutPage.addGroup("Connect with us")
            .setDescription("Made with love by a young, passionate developer in Atlanta, GA")
            .addEmail("hello@studio.example")
            .addWebsite("http://studio.example/")
            .addPlayStore("com.example.solophoto")
            .addGroup("Special thanks to the developers of these libraries")

        // HashMap keeps no insertion order, so the credits may appear in a different order from
        // the one written here.
        val map = HashMap<String, String>()
        map["Glide - BumpTech"] = "https://github.com/bumptech/glide"
        map["PhotoView - Alex Doe"] = "https://github.com/chrisbanes/PhotoView"
        map["Android In-App Billing v3 Library - anjlab"] = "https://github.com/anjlab/android-inapp-billing-v3"
        map["Digitus - Jordan Lee"] = "https://github.com/garretyoder/digitus"
        map["PreferenceFragment - Sam Rivera"] = "https://github.com/Machinarius/PreferenceFragment-Compat"
        map["MultipleImageSelect - Casey Morgan"] = "https://github.com/darsh2/MultipleImageSelect"
        map["TourGuide - Taylor Reed"] = "https://github.com/worker8/TourGuide"
        map["AboutPage - robinpark"] = "https://github.com/medyo/android-about-page"
        map["Secure Preferences - Drew Collins"] = "https://github.com/scottyab/secure-preferences"
        map["Josefin Slab - Jamie Hart"] = "https://fonts.google.com/specimen/Josefin+Slab"

        // Each entry becomes an Element with an ACTION_VIEW intent on its parsed URL, so a tap
        // hands the address to whatever app handles web links.
        for ((key, value) in map) {
            val element = Element()
            element.setTitle(key)
            element.intent = Intent(Intent.ACTION_VIEW, Uri.parse(value))
            aboutPage.addItem(element)
        }

        // The content view is set only after every item has been added, from the view that
        // create() builds.
        setContentView(aboutPage.create())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // Returns true for any item, so every selection counts as handled even though only home
        // does anything.
        return true
    }

    /**
     * Maps 0 to forced day, 1 to forced night and 3 to follow-system; any other value changes
     * nothing.
     */
    internal fun simulateDayNight(currentSetting: Int) {
        val DAY = 0
        val NIGHT = 1
        val FOLLOW_SYSTEM = 3

        // The mask keeps only the night bits, so a setting of 1 while these bits already read
        // UI_MODE_NIGHT_YES leaves the mode untouched.
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        if (currentSetting == DAY && currentNightMode != Configuration.UI_MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (currentSetting == NIGHT && currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (currentSetting == FOLLOW_SYSTEM) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
