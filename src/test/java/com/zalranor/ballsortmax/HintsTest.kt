/*
 * Drives hints end to end. Each test starts MainActivity at a stored stage and level with startAt,
 * taps the hint button or a popup button, and then checks three things: the board, the button's
 * count text and which popups are shown. The expected hint move comes from a separate Solver run
 * on the same starting board, so the test only passes when that solver and the game's solver give
 * the same first move. Two tests re-lay the dealt balls of level 1-5 and make one bad move to
 * reach the no-solution popup.
 */
package com.zalranor.ballsortmax

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hints, through MainActivity and its hint and popup buttons. */
@RunWith(RobolectricTestRunner::class)
class HintsTest {
    private fun MainActivity.hintButton() = findViewById<Button>(R.id.hintButton)

    /**
     * The wait ends when hintProcessing is false or when the no-solution popup is open, so it also
     * ends on a dead end.
     */
    private fun MainActivity.awaitHint() = waitUntil("the hint") { !game!!.hintProcessing || hintNoSolution.isOpen }

    @Test
    fun hintPlaysTheSolversMoveAndCountsDown() {
        // Level 1-3 deals [[1,1,2,2],[2,1,1,2],[],[]], and its stage starts with one hint.
        val activity = startAt(1, 3)
        assertTrue(activity.shows(R.id.hintButton))
        assertEquals("1 Hint", activity.hintButton().text.toString())
        val start = activity.board()
        val solver = Solver().apply { init(start.size) }
        // colsToStack takes the board as bottom-first colour arrays, so the last element of each
        // column is its top ball.
        val (from, to) = solver.getHint(solver.colsToStack(start.map { it.toTypedArray() }.toTypedArray()))!!
        // Lifts a ball before asking for a hint, so the hint starts with a selection; the expected
        // board below shows that this lift moves nothing.
        activity.tapColumn(start.indexOfFirst { it.isNotEmpty() })

        activity.hintButton().performClick()
        // The finding popup only appears after a 500 ms delay, so right after the click it is not
        // yet shown.
        assertFalse("the finding popup waits 500 ms", activity.shows(R.id.hint_finding_view))
        activity.game!!.columns.first { it.isNotEmpty() }.performClick()
        // While the hint search runs, a tap on a non-empty column selects nothing.
        assertNull("clicks wait for the hint", activity.game!!.selectedBall)
        activity.awaitHint()
        idle(600)
        val expected = start.map { it.toMutableList() }
        // The last (top) ball of column from goes on top of column to. For example, 0 to 2 on
        // [[1,1,2,2],[2,1,1,2],[],[]] gives [[1,1,2],[2,1,1,2],[2],[]].
        expected[to].add(expected[from].removeAt(expected[from].size - 1))
        assertEquals(expected, activity.board())
        assertEquals("0 Hints", activity.hintButton().text.toString())
        assertNull(activity.findViewById(R.id.hint_finding_view))

        // With zero hints left, a click starts no search and the board stays as it was.
        activity.hintButton().performClick()
        idle(600)
        assertFalse(activity.game!!.hintProcessing)
        assertEquals(expected, activity.board())

        // Finishing the level and moving on refills the count, as the assertion below checks.
        activity.solveLevel()
        activity.click("Next level")
        activity.awaitLevel()
        assertEquals("refilled at the next level", "1 Hint", activity.hintButton().text.toString())
    }

    @Test
    fun findingPopupShowsAfterHalfASecond() {
        val activity = startAt(1, 3)
        // show() only schedules the popup: 400 ms is before the 500 ms delay, and 600 ms in total
        // is after it; close() takes the view out, so findViewById returns null.
        activity.hintFinding.show()
        idle(400)
        assertFalse(activity.shows(R.id.hint_finding_view))
        idle(200)
        assertTrue(activity.shows(R.id.hint_finding_view))
        activity.hintFinding.close()
        assertNull(activity.findViewById(R.id.hint_finding_view))
    }

    /** Lays the dealt balls of level 1-5 out as a solvable position, then makes the move into a dead end. */
    private fun MainActivity.playIntoDeadEnd() {
        val game = game!!
        // Calls selectBall once per ball on each column and groups the balls by colour, so they
        // can be put back in any order.
        val balls = game.columns.flatMap { column -> List(column.balls.size) { column.selectBall() } }
            .groupBy { it.colorNumber }.mapValues { it.value.toMutableList() }
        // Puts the balls back bottom first in the solvable layout: four balls each of colours 1 to
        // 4 over six columns. If the deal holds any other colour, balls[it]!! throws.
        solvable.forEachIndexed { i, colors -> colors.forEach { game.columns[i].addBall(balls[it]!!.removeAt(0)) } }
        // Moving the top 3 of column 3 onto empty column 5 leaves [4, 1] and [3]. That is the
        // position SolverTest's deadEnd checks as unsolvable.
        tapColumn(3)
        tapColumn(5)
        hintButton().performClick()
        awaitHint()
        assertTrue(hintNoSolution.isOpen)
        assertTrue(shows(R.id.hint_no_solution_view))
    }

    /**
     * One move before the dead end; Back to solution is expected to return exactly here.
     */
    private val solvable = listOf(listOf(1, 2, 3, 4), listOf(1, 2, 3, 4), listOf(1, 2, 3, 4), listOf(4, 1, 3), listOf(2), listOf())

    @Test
    fun noSolutionBackToSolutionUndoesUntilSolvable() {
        val activity = startAt(1, 5)
        activity.playIntoDeadEnd()
        buttons(activity.window.decorView).single { it.text.toString() == "Back to solution" }.performClick()
        // The assertion runs right after the click, so it shows the click returns while the search
        // is still going.
        assertTrue("the solver runs off the UI thread", activity.game!!.hintProcessing)
        waitUntil("back to solution") { !activity.game!!.hintProcessing }
        assertEquals(solvable, activity.board())
        assertFalse(activity.hintNoSolution.isOpen)
        assertNull(activity.findViewById(R.id.hint_no_solution_view))
        activity.tapColumn(3)
        assertNotNull("the player goes on", activity.game!!.selectedBall)
    }

    @Test
    fun noSolutionCancelCloses() {
        val activity = startAt(1, 5)
        activity.playIntoDeadEnd()
        // Cancel closes the popup but keeps the dead-end position, so column 3 stays [4, 1].
        activity.click("Cancel")
        assertFalse(activity.hintNoSolution.isOpen)
        assertNull(activity.findViewById(R.id.hint_no_solution_view))
        assertEquals(listOf(4, 1), activity.board()[3])
        activity.tapColumn(3)
        assertNotNull("the player goes on", activity.game!!.selectedBall)
    }

    @Test
    fun dealtLevelsAreSolvableUpToTheLastStage() {
        // The last stage's first level has 21 columns holding colours 1 to 19.
        val activity = startAt(totalMaxDifficulty, 1)
        val board = activity.board()
        assertEquals(21, board.size)
        assertEquals((1..19).toSet(), board.flatten().toSet())
        // difficulty.unsolvable maps a stage to how many deals were rejected there as unsolvable;
        // a count above zero shows a deal was thrown away and dealt again.
        assertTrue("unsolvable deals were dealt again", activity.difficulty.unsolvable[totalMaxDifficulty]!! > 0)
        val solver = Solver().apply { init(board.size) }
        assertTrue(solver.isSolvable(solver.colsToStack(board.map { it.toTypedArray() }.toTypedArray())))
        assertEquals("13 Hints", activity.hintButton().text.toString())
    }
}
