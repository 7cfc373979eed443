/*
 * Starts the app in Robolectric with NATIVE graphics, so the captured image is actually rendered.
 * The activity class is looked up from the package manager's launch intent instead of being named,
 * so a different launcher in the manifest is picked up. setup() drives the lifecycle, the looper
 * runs the posted work, and the view tree is then walked for output and drawn into a bitmap the
 * size of the decor view.
 */
package com.valbevia.solophoto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the manifest's launcher activity as Android's launcher does, lets
 * the main looper run, prints the texts the window shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The class name comes from the launch intent's component; the unchecked cast assumes it
        // is an Activity.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        texts(root)
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist; the quality argument has no effect on lossless PNG.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun texts(view: View) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // A text view with text prints that text; any other view with a content description prints
        // it in brackets.
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        else if (view.contentDescription != null) println("[" + view.contentDescription + "]")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
