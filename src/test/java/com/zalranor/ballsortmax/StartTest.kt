/*
 * Launches with no stored progress and checks level 1-1: its label, the columns [1] and [1,1,1]
 * bottom first, and the first tutorial text being shown.
 */
package com.zalranor.ballsortmax

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsLevelOneOne() {
        val activity = launch().get().awaitLevel()
        assertEquals("1-1", activity.findViewById<TextView>(R.id.currentLevelText).text.toString())
        // One move, column 0 onto column 1, finishes this level.
        assertEquals(listOf(listOf(1), listOf(1, 1, 1)), activity.game!!.columns.map { c -> c.balls.map { it.colorNumber } })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutuorial_text1_1).visibility)
    }
}
