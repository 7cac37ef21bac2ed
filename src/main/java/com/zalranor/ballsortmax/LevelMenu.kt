/*
 * Builds and removes a stage-selection overlay. show() inflates level_menu into layout and adds
 * one button per stage from 1 to difficulty.maxDifficulty. Each button is labelled with the
 * reached level or as locked, and pressing an unlocked stage switches difficulty, runs startLevel
 * and closes the menu. close() removes menuView from gameView, so show() must have run first or
 * the lateinit menuView is unset. isOpen and the donate button's visibility follow the menu's
 * state, and click() toggles between show and close.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

class LevelMenu(
    val parent: MainActivity,
    val layout: RelativeLayout,
    val difficulty: Difficulty,
    val context: Context,
    val startLevel: () -> Unit
) {
    var isOpen = false
    lateinit var menuView: View
    /**
     * Resolved when the menu is constructed, so parent's content view must already hold
     * donateButton.
     */
    private val donateButton: Button = parent.findViewById(R.id.donateButton)

    fun show() {
        isOpen = true
        donateButton.visibility = View.VISIBLE
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.level_menu, layout)

        menuView = parent.findViewById<ConstraintLayout>(R.id.level_menu_view)

        val scrollLayout = parent.findViewById<LinearLayout>(R.id.level_scroll_layout)
        val stages = difficulty.getStages()
        // Stages are numbered from 1 to maxDifficulty inclusive. A null level marks a locked
        // stage.
        for (i in 1..difficulty.maxDifficulty) {
            val button = Button(context)
            val reachedLevel = stages[i]
            // Stage 3 reached at level 7 reads "Stage  3 - 7", with two spaces after "Stage".
            val text = "Stage  " + i + (
                if(reachedLevel != null)
                    " - $reachedLevel"
                else
                    " - Locked"
            )
            // Locked stages get no listener, so pressing their buttons does nothing.
            if(reachedLevel != null) {
                    button.setOnClickListener {
                        difficulty.goToDifficulty(i)
                        startLevel()
                        close()
                    }
            }
            button.text = text
            scrollLayout.addView(button)
        }
    }

    fun close() {
        isOpen = false
        donateButton.visibility = View.INVISIBLE
        val view = parent.findViewById<RelativeLayout>(R.id.gameView)
        view.removeView(menuView)
    }

    fun isMenuOpen(): Boolean {
        return isOpen
    }

    /**
     * Toggles by isOpen, so each call alternates between show() and close().
     */
    fun click() {
        if(isOpen)
            close()
        else
            show()
    }
}
