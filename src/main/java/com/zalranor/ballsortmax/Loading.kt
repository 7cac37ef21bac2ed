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
        val inflater = parent.layoutInflater
        // With a root given, inflate returns that root, which is already a RelativeLayout, so the
        // cast holds.
        val popup = inflater.inflate(R.layout.loading, layout) as RelativeLayout
        // The nullable cast lets a missing loading_view leave popupLayout null, which close()
        // tolerates, instead of failing here.
        popupLayout = parent.findViewById<View>(R.id.loading_view) as ConstraintLayout?
    }

    fun close() {
        isOpen = false
        if (popupLayout != null)
            popupLayout!!.visibility = View.INVISIBLE
        val view = parent.findViewById<RelativeLayout>(R.id.gameView)
        view.removeView(popupLayout)
    }
}
