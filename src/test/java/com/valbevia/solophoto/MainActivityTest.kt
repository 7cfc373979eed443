package com.valbevia.solophoto

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.valbevia.solophoto", MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun startsWithItsViewsAndAnEmptyPager() {
        val activity = launch()
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rotateLeft).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rotateRight).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
    }
}
