/*
 * Shows the no-solution popup by inflating it into the given layout and removes it from the game
 * view on close. isOpen records whether it is showing.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

class HintNoSolution(val parent: MainActivity, val layout: RelativeLayout, val context: Context) {
    var isOpen = false
    var popupLayout: ConstraintLayout? = null

    fun show() {
        isOpen = true
        parent.layoutInflater.inflate(R.layout.hint_no_solution, layout)
        popupLayout = parent.findViewById(R.id.hint_no_solution_view)
    }

    fun close() {
        isOpen = false
        parent.findViewById<RelativeLayout>(R.id.gameView).removeView(popupLayout)
    }
}
