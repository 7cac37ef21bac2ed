/*
 * Tests Solver on small hand-made boards without Android. Each column is a bottom-first list of
 * colour numbers, turned into a Stack<Int> array by colsToStack, and each solver is init with the
 * column count. The cases are: a finished board, the only move on a small board, a dead end with
 * no legal move, and a full run of hints that must keep the four-ball, same-colour rule.
 */
package com.zalranor.ballsortmax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Stack

/** The solver's rules, which dealing and hints rest on. */
class SolverTest {
    private fun board(vararg columns: List<Int>) = columns.map { it.toTypedArray() }.toTypedArray()

    private fun solver(columns: Array<Array<Int>>) = Solver().apply { init(columns.size) }

    @Test
    fun solvedBoardNeedsNoHint() {
        val solved = board(listOf(2, 2, 2, 2), listOf(), listOf(1, 1, 1, 1))
        val solver = solver(solved)
        assertTrue(solver.isFinish(solver.getString(solver.colsToStack(solved))))
        assertTrue(solver.isSolvable(solver.colsToStack(solved)))
        // A finished board has no move left, so getHint returns null.
        assertNull(solver.getHint(solver.colsToStack(solved)))
        // isFinish needs each colour in one column of four: four 1s split 3 + 1 don't count.
        assertFalse(solver.isFinish(solver.getString(solver.colsToStack(board(listOf(1, 1, 1), listOf(1))))))
    }

    @Test
    fun findsTheOnlyMoveOnASmallBoard() {
        val small = board(listOf(1, 1, 1, 2), listOf(2, 2, 2), listOf(1))
        // The only legal move is 0 → 1: column 0 is full, and column 2's top 1 matches no other
        // top.
        assertEquals(Pair(0, 1), solver(small).getHint(Solver().colsToStack(small)))
    }

    @Test
    fun deadEndIsUnsolvable() {
        // Columns 0 to 2 are full, and the tops 1, 2 and 3 of columns 3 to 5 match no other top,
        // so no move exists.
        val deadEnd = board(listOf(1, 2, 3, 4), listOf(1, 2, 3, 4), listOf(1, 2, 3, 4), listOf(4, 1), listOf(2), listOf(3))
        assertFalse(solver(deadEnd).isSolvable(Solver().colsToStack(deadEnd)))
        assertNull(solver(deadEnd).getHint(Solver().colsToStack(deadEnd)))
    }

    @Test
    fun followingHintsSolvesTheBoard() {
        val start = board(listOf(3, 1, 2, 1), listOf(2, 3, 3, 1), listOf(2, 1, 3, 2), listOf(), listOf())
        val solver = solver(start)
        assertTrue(solver.isSolvable(solver.colsToStack(start)))
        val stacks: Array<Stack<Int>> = solver.colsToStack(start)
        // Applies up to 50 hints to the same stacks. Once getHint returns null, the remaining
        // iterations do nothing, and each ball is checked against the receive rule before it is
        // pushed.
        repeat(50) {
            val (from, to) = solver.getHint(stacks) ?: return@repeat
            val ball = stacks[from].pop()
            assertTrue("hint $from -> $to breaks the rules", stacks[to].isEmpty() || stacks[to].size < 4 && stacks[to].peek() == ball)
            stacks[to].push(ball)
        }
        assertTrue(solver.isFinish(solver.getString(stacks)))
    }
}
