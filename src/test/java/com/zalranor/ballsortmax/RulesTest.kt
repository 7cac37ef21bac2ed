/*
 * Checks the game's rule classes directly, without launching the activity. It covers Column's
 * receive rule and done check, and Difficulty's level and stage steps, column counts and
 * conversion of old saved progress. Difficulty reads and writes the game's preferences file, so
 * difficulty() calls readState, and a second Difficulty shows what was saved.
 */
package com.zalranor.ballsortmax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that play rests on: Column's receive rule and solved check, Difficulty's steps. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a column with one ball per colour given, added bottom first with addBall.
     */
    private fun column(vararg colors: Int) =
        Column(100, 400, 0, 0, context).apply { colors.forEach { addBall(Ball(it, context, 76)) } }

    private fun difficulty() = Difficulty(context, Solver()).apply { readState() }

    @Test
    fun columnTakesABallOnEmptyOrOnItsColourWithRoom() {
        val ball = Ball(2, context, 76)
        // A column takes a ball when it is empty, or when its top matches and it holds fewer than
        // four: [1,2] takes a 2, [2,1] doesn't, and [2,2,2,2] is full.
        assertTrue(column().canReceive(ball))
        assertTrue(column(1, 2).canReceive(ball))
        assertFalse(column(2, 1).canReceive(ball))
        assertFalse(column(2, 2, 2, 2).canReceive(ball))
    }

    @Test
    fun columnIsDoneWhenEmptyOrFourOfOneColour() {
        // A column is done when it is empty or holds exactly four of one colour; three of a
        // colour, or a mixed four, is not done.
        assertTrue(column().isOk())
        assertTrue(column(3, 3, 3, 3).isOk())
        assertFalse(column(3, 3, 3).isOk())
        assertFalse(column(1, 3, 3, 3).isOk())
    }

    @Test
    fun levelAndStageSteps() {
        val d = difficulty()
        assertEquals(Pair(1, 1), d.getState())
        repeat(9) { d.goToNextLevel() }
        assertEquals(Pair(1, 10), d.getState())
        // Stage 2 stays unopened until level 10 of stage 1 is finished; finishing it stores stage
        // 1 as 11.
        assertNull(d.getStages()[2])
        assertTrue(d.canContinueToNextDifficulty())
        d.goToNextLevel()
        assertEquals(mapOf(1 to 11, 2 to 1), d.getStages())
        d.goToNextDifficulty()
        d.goToNextLevel()
        assertEquals(Pair(2, 2), d.getState())
        d.goToDifficulty(1)
        // Going back to stage 1 and stepping on records a level there but leaves stage 2's stored
        // level alone. goToNextDifficulty then resumes stage 2 at level 2, not 1.
        d.goToNextLevel()
        d.goToNextDifficulty()
        assertEquals("an open stage keeps its level", Pair(2, 2), d.getState())
        assertFalse(d.canContinueToNextDifficulty())
        // A new Difficulty read from the preferences sees 2-2, so every step is saved.
        assertEquals("saved", Pair(2, 2), difficulty().getState())

        d.currentDifficulty = totalMaxDifficulty
        d.currentLevel = 10
        assertFalse(d.canContinueToNextDifficulty())
        d.goToNextLevel()
        // At the last stage, finishing level 10 opens no further stage.
        assertNull(d.getStages()[totalMaxDifficulty + 1])
    }

    @Test
    fun columnCountsPerStage() {
        val d = difficulty()
        // In stage 1, level 1 has 2 columns and each level adds one, until the count reaches 9 at
        // level 8.
        assertEquals(listOf(2, 3, 4, 5, 6, 7, 8, 9, 9, 9), (1..10).map { d.currentLevel = it; d.getLevelColCount() })
        // currentLevel is left at 10 from the line above; stage s then gives s + 8 columns, from
        // 10 at stage 2 up to 21 at stage 13.
        assertEquals((10..21).toList(), (2..13).map { d.currentDifficulty = it; d.getLevelColCount() })
    }

    @Test
    fun oldProgressConversion() {
        fun convert(level: Int): Difficulty {
            // clear() also removes "version", so each call converts afresh.
            prefs().edit().clear().putInt("level", level).commit()
            return difficulty()
        }
        // The three cases fit ten levels per stage: 25 → 3-5, 20 → 2-10 and 85 → 9-5, with every
        // earlier stage stored as 11.
        convert(25).run {
            assertEquals(Pair(3, 5), getState())
            assertEquals(mapOf(1 to 11, 2 to 11, 3 to 5), getStages())
            skip()
            assertEquals(1, getNumberOfSkips())
        }
        convert(20).run {
            assertEquals(Pair(2, 10), getState())
            assertEquals(mapOf(1 to 11, 2 to 10), getStages())
        }
        convert(85).run {
            assertEquals(Pair(9, 5), getState())
            assertEquals((1..8).associateWith { 11 } + (9 to 5), getStages())
        }
        // After converting, version 2 is stored and a fresh Difficulty reads 9-5 directly.
        assertEquals(2, prefs().getInt("version", 1))
        assertEquals(Pair(9, 5), difficulty().getState())
    }
}
