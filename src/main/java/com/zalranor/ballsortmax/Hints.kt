/*
 * Keeps per-difficulty hint counts in the shared level preferences and shows the current count on
 * the hint button. A count is created on first use at the difficulty's own number, and reset
 * restores that number. consume lowers the count and raises a used-hints tally for whichever
 * difficulty reset or updateText last set.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.widget.Button

class Hints(context: Context, parent: MainActivity) {
    val sp = context.getSharedPreferences(levelFileName, Context.MODE_PRIVATE)
    val hintButton = parent.findViewById<Button>(R.id.hintButton)
    var currentDifficulty = 0

    fun nonEmpty(difficulty: Int): Boolean {
        addIfNotExists(difficulty)

        // Because addIfNotExists has just stored a value, zero here means the hints are used up.
        return sp.getInt("${AVAILABLE_HINTS_LABEL}${difficulty}", 0) != 0
    }

    fun reset(difficulty: Int) {
        val edit = sp.edit()

        edit.putInt("${AVAILABLE_HINTS_LABEL}${difficulty}", difficulty)
        currentDifficulty = difficulty

        edit.apply()

        updateText(difficulty)
    }

    fun consume() {
        val edit = sp.edit()

        edit.putInt("${AVAILABLE_HINTS_LABEL}${currentDifficulty}", sp.getInt("${AVAILABLE_HINTS_LABEL}${currentDifficulty}", 0)-1)
        edit.putInt("usedHints${currentDifficulty}", sp.getInt("usedHints${currentDifficulty}", 0)+1)

        edit.apply()

        updateText(currentDifficulty)
    }

    fun updateText(difficulty: Int) {
        currentDifficulty = difficulty

        addIfNotExists(difficulty)

        val hints = sp.getInt("${AVAILABLE_HINTS_LABEL}${difficulty}", 0)
        // Example: 1 shows "1 Hint", while 0 or 3 show "0 Hints" or "3 Hints".
        hintButton.text = if (hints == 1) "1 Hint" else "$hints Hints"
    }

    // A difficulty starts with as many hints as its number
    fun addIfNotExists(difficulty: Int) {
        // The -1 default tells a missing key apart from a stored zero.
        if (sp.getInt("${AVAILABLE_HINTS_LABEL}${difficulty}", -1) == -1) {
            val edit = sp.edit()
            edit.putInt("${AVAILABLE_HINTS_LABEL}${difficulty}", difficulty)
            edit.apply()
        }
    }
}
