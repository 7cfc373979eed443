// Stand-in: PhotoView 2.x is not served. This class keeps its name and hands everything on to the
// served PhotoView 1.2.4 (uk.co.senab.photoview.PhotoView): zoom, pan and the image itself.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet

class PhotoView(context: Context, attrs: AttributeSet? = null) : uk.co.senab.photoview.PhotoView(context, attrs)
