/*
 * Attaches an ImagePagerAdapter to a ViewPager and forwards page count, image lookup, rotation and
 * path changes to that adapter; purge detaches it.
 */
package com.valbevia.solophoto.viewmodel

import android.support.v4.view.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.valbevia.solophoto.view.ImagePagerAdapter

class MainActivityViewModel(
    private val imagePagerAdapter: ImagePagerAdapter,
    val viewPager: ViewPager,
    private val hasAds: Boolean
) {
    fun getCount(): Int {
        return imagePagerAdapter.getCount()
    }

    fun getImageView(position: Int): PhotoView {
        // Throws if position has no entry.
        return imagePagerAdapter.imageViews[position]
    }

    fun purge() {
        viewPager.setAdapter(null)
    }

    fun setImageRotation(rotation: Float) {
        // Rotation goes only to the page the ViewPager currently shows.
        imagePagerAdapter.setImageViewOrientation(viewPager.getCurrentItem(), rotation)
    }

    fun setPaths(paths: ArrayList<String>?) {
        // Old paths are cleared before the new list, which may be null, replaces them.
        imagePagerAdapter.removeAllPaths()
        imagePagerAdapter.paths = paths
        imagePagerAdapter.notifyDataSetChanged()
        // Reattaching makes the ViewPager rebuild its pages from the new paths.
        viewPager.setAdapter(imagePagerAdapter)
    }

    init {
        viewPager.setAdapter(imagePagerAdapter)
    }
}
