/*
 * Robolectric test that opens About from the main menu as a user would, then checks its visible
 * texts, the Glide credit's link and the home button. Views are gathered by flattening the
 * window's decor view tree, and the started activities are read back from the shadows.
 */
package com.valbevia.solophoto

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Pre-order walk: the view itself, then each child's subtree. A group with two text children
     * gives [group, text1, text2].
     */
    private fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun opensFromTheMenuWithContactsAndCredits() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.about)
        // About is started with the exact intent that the main screen issued.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        val texts = views(about.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Connect with us", "Contact us", "Visit our website", "Rate us on the Play Store",
                "Special thanks to the developers of these libraries", "Glide - BumpTech", "Josefin Slab - Jamie Hart")))

        // In pre-order this finds the outermost group that contains the Glide text and has a click
        // listener; enclosing groups without a listener are skipped.
        val glide = views(about.window.decorView).first { it is ViewGroup && views(it).any { v -> v is TextView && v.text.toString() == "Glide - BumpTech" } && it.hasOnClickListeners() }
        glide.performClick()
        val opened = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://github.com/bumptech/glide"), opened.data)

        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }
}
