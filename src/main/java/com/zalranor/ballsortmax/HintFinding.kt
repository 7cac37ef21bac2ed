/*
 * Shows the hint-search popup by inflating it into the given layout, and removes it from the game
 * view on close. isOpen is shared with the delayed reveal, so a popup closed within 500 of the
 * delay never becomes visible.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

class HintFinding(val parent: MainActivity, val layout: RelativeLayout, val context: Context) {
    var isOpen = false
    var popupLayout: ConstraintLayout? = null

    fun show() {
        isOpen = true
        parent.layoutInflater.inflate(R.layout.hint_finding, layout)
        // The popup is found by id across the whole activity after being attached to layout.
        popupLayout = parent.findViewById(R.id.hint_finding_view)
        // Only reveal the popup if the search is still running after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            if (isOpen) popupLayout!!.visibility = View.VISIBLE
        }, 500)
    }

    fun close() {
        isOpen = false
        popupLayout?.visibility = View.INVISIBLE
        parent.findViewById<RelativeLayout>(R.id.gameView).removeView(popupLayout)
    }
}
