/*
 * Pages images from a list of file paths, one zoomable PhotoView per page, and keeps each page's
 * PhotoView by position so its rotation can be set later. Long-pressing any image toggles between
 * the normal screen and a slideshow mode. In slideshow mode the floating button slides down, the
 * action bar hides, the window background fades to the slideshow colour and the window goes
 * fullscreen. Leaving slideshow mode reverses each of these steps, fading back to the dark or
 * normal background chosen by the "dark" preference.
 */
package com.valbevia.solophoto.view

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils

import com.github.chrisbanes.photoview.PhotoView
import com.valbevia.solophoto.MainActivity
import com.valbevia.solophoto.R
import com.valbevia.solophoto.inflate
import com.valbevia.solophoto.loadImage

/**
 * paths may be null, which the adapter treats as an empty list.
 */
class ImagePagerAdapter(private val activity: AppCompatActivity, var paths: ArrayList<String>?, private val fab: FloatingActionButton, private val rotateLeft: FloatingActionButton) : PagerAdapter() {

    /**
     * Indexed by page position and read by setImageViewOrientation.
     */
    var imageViews = arrayListOf<PhotoView>()

    private fun setFullscreen(fullscreen: Boolean) {
        // Sets or clears only the FLAG_FULLSCREEN bit, leaving other flags alone. The attributes
        // are assigned back to the window so the change is applied.
        val attributes = activity.window.attributes
        if (fullscreen)
            attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        else
            attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
        activity.window.attributes = attributes
    }

    /**
     * Enters slideshow mode only when the floating button is visible and rotateLeft is gone. It
     * leaves slideshow mode when the button is gone. If both buttons are visible, nothing changes.
     * It always returns true, so the long click counts as handled.
     */
    fun animation(): Boolean {
        if (fab.visibility == View.VISIBLE && rotateLeft.visibility == View.GONE) {
            val fabDown = AnimationUtils.loadAnimation(activity, R.anim.fab_down)
            fabDown.interpolator = LinearOutSlowInInterpolator()
            fab.startAnimation(fabDown)
            fab.visibility = View.GONE

            activity.supportActionBar?.hide()
            val colorFade = ValueAnimator.ofObject(ArgbEvaluator(),
                    if (MainActivity.securePreferences.getBoolean("dark", false)) ContextCompat.getColor(activity, R.color.darkBackground) else ContextCompat.getColor(activity, R.color.normalBackground),
                    ContextCompat.getColor(activity, R.color.slideshowBackground))
            // Both fades run for 250 ms. Each animation frame installs a new ColorDrawable with
            // the interpolated colour.
            colorFade.duration = 250
            colorFade.addUpdateListener { animator -> activity.window.setBackgroundDrawable(ColorDrawable(animator.animatedValue as Int)) }
            colorFade.start()
            setFullscreen(true)
        } else if (fab.visibility == View.GONE) {
            val fabUp = AnimationUtils.loadAnimation(activity, R.anim.fab_up)
            fabUp.interpolator = LinearOutSlowInInterpolator()
            fab.startAnimation(fabUp)
            fab.visibility = View.VISIBLE

            activity.supportActionBar!!.show()
            val colorFade = ValueAnimator.ofObject(ArgbEvaluator(), ContextCompat.getColor(activity, R.color.slideshowBackground),
                    if (MainActivity.securePreferences.getBoolean("dark", false)) ContextCompat.getColor(activity, R.color.darkBackground) else ContextCompat.getColor(activity, R.color.normalBackground))
            colorFade.duration = 250
            colorFade.addUpdateListener { animator -> activity.window.setBackgroundDrawable(ColorDrawable(animator.animatedValue as Int)) }
            colorFade.start()
            setFullscreen(false)
        }
        return true
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * A null path list gives 0 pages.
     */
    override fun getCount(): Int = paths?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageView = container.inflate(R.layout.image)
        val imageView = pageView.findViewById<PhotoView>(R.id.imageView)

        imageView.setOnLongClickListener {
            animation()
        }

        val path = paths?.get(position)
        imageView.loadImage(path)

        // Entries are kept by position: a page that the ViewPager creates again replaces its old,
        // detached view.
        if (position < imageViews.size) imageViews[position] = imageView else imageViews.add(imageView)

        // The inflated page is both added to the container and returned as the page key.
        // isViewFromObject matches it by identity, and destroyItem removes that same view.
        container.addView(pageView)
        return pageView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Empties the list in place, so getCount then returns 0. The entries in imageViews are left as
     * they are.
     */
    fun removeAllPaths() {
        paths?.clear()
    }

    /**
     * The position must already have an entry in imageViews, meaning that page has been
     * instantiated; otherwise indexing throws.
     */
    fun setImageViewOrientation(position: Int, rotation: Float) {
        imageViews[position].rotation = rotation
    }
}
