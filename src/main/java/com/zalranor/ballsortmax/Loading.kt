/*
 * Shows and hides a loading overlay. show() inflates the loading layout into layout and keeps the
 * loading_view it finds. close() hides that view and removes it from gameView; popupLayout stays
 * null until show() has run.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

class Loading(val parent: MainActivity, val layout: RelativeLayout, val context: Context) {
    var isOpen = false
    var popupLayout: ConstraintLayout? = null

    fun show() {
        isOpen = true
        parent.layoutInflater.inflate(R.layout.loading, layout)
        // A missing loading_view leaves popupLayout null, which close() tolerates, instead of
        // failing here.
        popupLayout = parent.findViewById(R.id.loading_view)
    }

    fun close() {
        isOpen = false
        if (popupLayout != null)
            popupLayout!!.visibility = View.INVISIBLE
        val view = parent.findViewById<RelativeLayout>(R.id.gameView)
        view.removeView(popupLayout)
    }
}
