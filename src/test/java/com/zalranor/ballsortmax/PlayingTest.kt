/*
 * Plays levels through MainActivity's columns and buttons as a player would, then checks the
 * board, the level label and the stored progress. board() gives one list of colour numbers per
 * column, bottom first, so the last element is the top ball; a lifted ball is not in any list.
 * Each tap or click idles the main looper for 600 ms. Any test that changes level calls
 * awaitLevel, because dealing runs on its own thread.
 */
package com.zalranor.ballsortmax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Playing a level, through MainActivity as the launcher starts it and its columns and buttons. */
@RunWith(RobolectricTestRunner::class)
class PlayingTest {
    @Test
    fun movesLiftDropPutBackAndSwitch() {
        // Level 1-2 deals [[1,2,1,2],[2,1,2,1],[]], the board that Reset restores in
        // undoAndRestart.
        val game = startAt(1, 2).game!!
        val activity = game.parent as MainActivity
        activity.tapColumn(2)
        assertNull("an empty column with nothing lifted does nothing", game.selectedBall)
        activity.tapColumn(0)
        // The lift takes the top ball, colour 2, off column 0.
        assertEquals(2, game.selectedBall!!.colorNumber)
        activity.tapColumn(0)
        assertNull(game.selectedBall)
        // Tapping the column it came from puts the ball back.
        assertEquals(listOf(1, 2, 1, 2), activity.board()[0])
        activity.tapColumn(0)
        activity.tapColumn(1)
        // Column 1's top 1 can't take the lifted 2. The 2 goes back to column 0, and column 1's 1
        // is lifted instead, leaving [2,1,2].
        assertEquals("column 1 tops with colour 1: the selection switches", 1, game.selectedBall!!.colorNumber)
        assertEquals(listOf(listOf(1, 2, 1, 2), listOf(2, 1, 2), listOf()), activity.board())
        activity.tapColumn(2)
        // An empty column takes any ball.
        assertEquals(listOf(listOf(1, 2, 1, 2), listOf(2, 1, 2), listOf(1)), activity.board())
        activity.tapColumn(0)
        activity.tapColumn(1)
        assertNull("a ball drops onto its own colour", game.selectedBall)
        // Column 1's top is 2, so the lifted 2 lands there and column 1 reaches four balls.
        assertEquals(listOf(listOf(1, 2, 1), listOf(2, 1, 2, 2), listOf(1)), activity.board())
    }

    @Test
    fun undoAndRestart() {
        val activity = startAt(1, 2)
        activity.tapColumn(0)
        activity.tapColumn(2)
        activity.tapColumn(1)
        activity.tapColumn(0)
        // The 2 went into empty column 2, then column 1's top 1 went onto column 0's new top 1.
        assertEquals(listOf(listOf(1, 2, 1, 1), listOf(2, 1, 2), listOf(2)), activity.board())
        activity.click("Back")
        // Back undoes only the last move and returns the 1 to column 1.
        assertEquals(listOf(listOf(1, 2, 1), listOf(2, 1, 2, 1), listOf(2)), activity.board())
        activity.click("Reset")
        assertEquals(listOf(listOf(1, 2, 1, 2), listOf(2, 1, 2, 1), listOf()), activity.board())
        activity.click("Back")
        // A Back right after Reset leaves the dealt board unchanged.
        assertEquals(listOf(listOf(1, 2, 1, 2), listOf(2, 1, 2, 1), listOf()), activity.board())
    }

    @Test
    fun undoneMovesCountForTheFinish() {
        val activity = startAt(1, 3)
        assertEquals(listOf(listOf(1, 1, 2, 2), listOf(2, 1, 1, 2), listOf(), listOf()), activity.board())
        activity.tapColumn(0)
        activity.tapColumn(2)
        // Column 2 held a ball and is empty again after the undo.
        activity.click("Back")
        // The six moves are 0→3, 0→3, 1→3, 1→0, 1→0, 1→3. Column 0 ends as [1,1,1,1], column 3 as
        // [2,2,2,2] and column 1 empty, and column 2 is never touched.
        for (column in listOf(0, 3, 0, 3, 1, 3, 1, 0, 1, 0, 1, 3)) activity.tapColumn(column)
        assertTrue("column 2, emptied by the undo, counts as done", activity.afterLevelMenu.isOpen)
    }

    @Test
    fun finishingOpensMenuAndNextLevelGoesOn() {
        val activity = startAt(1, 1)
        activity.tapColumn(0)
        activity.tapColumn(1)
        assertTrue(activity.afterLevelMenu.isOpen)
        // The after-level menu takes the board's place: it is the game view's only child.
        assertTrue(activity.game!!.view.getChildAt(0) == activity.afterLevelMenu.menuLayout)
        assertEquals(1, activity.game!!.view.childCount)
        // After stage 1's first level, no shown button has the nextDiffButton id.
        assertTrue(buttons(activity.window.decorView).none { it.id == R.id.nextDiffButton })
        activity.click("Next level")
        activity.awaitLevel()
        assertFalse(activity.afterLevelMenu.isOpen)
        assertEquals("1-2", activity.label())
        assertEquals(3, activity.board().size)
    }

    @Test
    fun afterLevelTenNextStageOpensTheNextStage() {
        val activity = startAt(1, 10)
        activity.solveLevel()
        // Level 10 is stage 1's last level; finishing it shows this tutorial text and a Next stage
        // button.
        assertTrue(activity.shows(R.id.tutuorial_text3_1))
        activity.click("Next stage")
        activity.awaitLevel()
        assertEquals("2-1", activity.label())
        // Stage 2 deals 10 columns, matching the counts in RulesTest.columnCountsPerStage.
        assertEquals(10, activity.board().size)
        assertFalse(activity.shows(R.id.tutuorial_text3_1))
        // Stage 1 is stored as 11, one past its last level, and stage 2 opens at level 1.
        assertEquals(mapOf(1 to 11, 2 to 1), activity.difficulty.getStages())
    }

    @Test
    fun skipCountsAndDealsAnew() {
        val activity = startAt(1, 5)
        val before = activity.board()
        // Skip deals level 1-5 again instead of going on. It counts the skip in both the total
        // "skips" and the per-stage "skips1" preferences.
        activity.click("Skip")
        activity.awaitLevel()
        assertEquals("1-5", activity.label())
        assertEquals(1, prefs().getInt("skips", 0))
        assertEquals(1, prefs().getInt("skips1", 0))
        assertNotEquals(before, activity.board())
    }

    @Test
    fun tutorialsShowAndHide() {
        val first = startAt(1, 1)
        assertTrue(first.shows(R.id.tutuorial_text1_1))
        // Keeps the first arrow to check that the second tutorial step shows a different arrow
        // object.
        val arrow = first.game!!.arrow!!
        first.tapColumn(0)
        assertFalse(first.shows(R.id.tutuorial_text1_1))
        assertTrue(first.shows(R.id.tutuorial_text1_2))
        assertNotNull(first.game!!.arrow)
        assertNotEquals(arrow, first.game!!.arrow)
        first.tapColumn(1)
        assertFalse(first.shows(R.id.tutuorial_text1_2))

        first.click("Next level")
        first.awaitLevel()
        // Level 1-2 shows tutorial text2_1 until it is solved, and level 1-3 shows text4_1.
        assertTrue(first.shows(R.id.tutuorial_text2_1))
        first.solveLevel()
        assertFalse(first.shows(R.id.tutuorial_text2_1))

        first.click("Next level")
        first.awaitLevel()
        assertTrue(first.shows(R.id.tutuorial_text4_1))
        first.solveLevel()
        assertFalse(first.shows(R.id.tutuorial_text4_1))
    }

    @Test
    fun progressIsRestoredAtTheNextStart() {
        val first = startAt(1, 1)
        first.tapColumn(0)
        first.tapColumn(1)
        first.click("Next level")
        first.awaitLevel()
        first.click("Skip")
        first.awaitLevel()
        // A second launch reads what the first one stored: level 1-2, one skip, and stage 1 at
        // level 2.
        val again = launch().get().awaitLevel()
        assertEquals("1-2", again.label())
        assertEquals(1, again.difficulty.getNumberOfSkips())
        assertEquals(mapOf(1 to 2), again.difficulty.getStages())
    }

    @Test
    fun oldProgressIsConverted() {
        // Only the old "level" key is stored, with no "version" key, so the start converts it.
        prefs().edit().putInt("level", 25).commit()
        val activity = launch().get().awaitLevel()
        assertEquals("3-5", activity.label())
        // Stage 3 has 11 columns, since from stage 2 on the count is the stage plus 8.
        assertEquals(11, activity.board().size)
        assertEquals(mapOf(1 to 11, 2 to 11, 3 to 5), activity.difficulty.getStages())
    }
}
