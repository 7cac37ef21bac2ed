/*
 * Shows and hides the end-of-level menu inside the given layout. show() clears the layout,
 * inflates level_finish_menu into it and keeps the inflated menu as menuLayout. close() removes
 * that menu from the gameView layout. The isOpen flag and the donate button's visibility follow
 * the same open and closed state, and show() must run before close() because close() reads the
 * lateinit menuLayout.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

class AfterLevelMenu (val parent: AppCompatActivity, val layout: RelativeLayout, val difficulty: Difficulty) {

    var isOpen: Boolean = false
    lateinit var menuLayout: ConstraintLayout

    private val donateButton = parent.findViewById<Button>(R.id.donateButton)

    fun show() {
        // The extra tutorial text appears only at level 10 of difficulty 1, and close() hides it
        // again under the same condition.
        if (difficulty.currentLevel == 10 && difficulty.currentDifficulty == 1) {
            parent.findViewById<TextView>(R.id.tutuorial_text3_1).visibility = View.VISIBLE
        }

        layout.removeAllViews()
        isOpen = true
        if (!donated()) {
            donateButton.visibility = View.VISIBLE
        }

        val root = parent.layoutInflater.inflate(R.layout.level_finish_menu, layout) as RelativeLayout
        // Inflating with a root attaches the menu and returns that root, so after the clear above
        // its first child is the menu itself.
        menuLayout = root.children.toList()[0] as ConstraintLayout

        if (!difficulty.canContinueToNextDifficulty()) {
            // Players who cannot continue to the next difficulty lose the next-difficulty button
            // entirely.
            menuLayout.removeViewInLayout(parent.findViewById(R.id.nextDiffButton))
        }

    }

    fun close() {
        isOpen = false
        donateButton.visibility = View.INVISIBLE
        val l = parent.findViewById<RelativeLayout>(R.id.gameView)

        l.removeView(menuLayout)


        if (difficulty.currentLevel == 10 && difficulty.currentDifficulty == 1) {
            parent.findViewById<TextView>(R.id.tutuorial_text3_1).visibility = View.INVISIBLE
        }
    }

    fun donated() : Boolean {
        val prefs = parent.getSharedPreferences(levelFileName, Context.MODE_PRIVATE)
        // A missing key reads as 0, so only a stored nonzero value counts as donated.
        return prefs.getInt("donate", 0) != 0
    }
}
