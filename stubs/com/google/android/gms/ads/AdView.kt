// Stand-in for the ad service's banner: a plain banner view that shows where the ad would be. It
// loads and shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.parseColor("#FFEB3B"))
    }
}
