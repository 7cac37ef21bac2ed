/*
 * Tracks the player's current difficulty and level, how far each difficulty has been opened, and
 * per-difficulty skip and unsolvable counts, and persists them all in shared preferences under
 * per-difficulty keys. readState must run first to fill the maps, either migrating the older
 * single-level format or loading the current one. Each move between levels or difficulties writes
 * back through saveState. nextRandomLevel turns the current position into a seeded ball layout and
 * checks it with the solver.
 */
package com.zalranor.ballsortmax

import android.content.Context
import kotlin.math.min
import kotlin.random.Random

class Difficulty(context: Context, val solver: Solver) {
    /**
     * Maps a difficulty number to the furthest level reached in it; a key exists only once that
     * difficulty is opened, and 11 means its ten levels are passed.
     */
    val openDifficulties = mutableMapOf<Int, Int>()
    /**
     * Per-difficulty counts of skipped levels and of generated layouts the solver rejected; both
     * feed the level seed.
     */
    val skips = mutableMapOf<Int, Int>()
    val unsolvable = mutableMapOf<Int, Int>()

    val sp = context.getSharedPreferences(levelFileName, Context.MODE_PRIVATE)

    var currentLevel = 0
    var currentDifficulty = 0
    var maxDifficulty = totalMaxDifficulty

    var allSkips = 0

    fun readState() {
        // Old saves have no version key, so the default 1 together with a stored level selects the
        // migration.
        if (sp.getInt("version", 1) == 1 && sp.getInt("level", -1) != -1) {
            initFromOldState1()
        } else {
            initFromState()
        }
    }

    // Converts the version 1 format, which kept a single running level number, into per-difficulty progress
    fun initFromOldState1() {
        openDifficulties[1] = 1

        var level = sp.getInt("level", 1)

        // Example: level 25 gives 10 in difficulties 1 and 2, and 5 in difficulty 3.
        openDifficulties[1] = min(level, 10)

        if (level   > 10) openDifficulties[2] = min(level-10, 10)
        if (level   > 20) openDifficulties[3] = min(level-20, 10)
        if (level   > 30) openDifficulties[4] = min(level-30, 10)
        if (level   > 40) openDifficulties[5] = min(level-40, 10)
        if (level   > 50) openDifficulties[6] = min(level-50, 10)
        if (level   > 60) openDifficulties[7] = min(level-60, 10)
        if (level   > 70) openDifficulties[8] = min(level-70, 10)
        // Difficulty 9 is not capped at 10, so every level past 80 stays in it.
        if (level   > 80) openDifficulties[9] = level-80

        // A full difficulty whose successor is opened counts as finished, so for level 25
        // difficulties 1 and 2 become 11, while for level 20 difficulty 2 stays at 10.
        for (d in 1 until maxDifficulty) {
            val full = openDifficulties[d]
            if (full != null && full == 10 && openDifficulties[d+1] != null)
            openDifficulties[d] = 11
        }

        if (level <= 80) {
            // Example: level 25 gives level 5 of difficulty 3; level 20 gives 0, which becomes
            // level 10 of difficulty 2.
            currentLevel = level % 10
            if (currentLevel == 0) currentLevel += 10
            currentDifficulty = (level - 1) / 10 + 1
        } else {
            currentLevel = level - 80
            currentDifficulty = 9
        }

        allSkips = 0
        for (d in 1..maxDifficulty) { skips[d] = 0; unsolvable[d] = 0 }

        // Saving stores version 2, so this migration runs only once.
        saveState()
    }

    fun initFromState() {
        openDifficulties[1] = 1
        currentDifficulty = sp.getInt("currentDifficulty", 1)
        currentLevel = sp.getInt("currentLevel", 1)
        allSkips = sp.getInt("skips", 0)
        for (d in 1..maxDifficulty) {
            // -1 means the difficulty was never opened, so it stays out of the map.
            val lastLevel = sp.getInt("difficulty$d", -1)
            if (lastLevel != -1)
                openDifficulties[d] = lastLevel
            skips[d] = sp.getInt("skips$d", 0)
            unsolvable[d] = sp.getInt("unsolvable$d", 0)
        }
        for (x in totalMaxDifficulty+1..100) openDifficulties.remove(x)
        // A stored difficulty above the highest one is folded into it, and that difficulty's
        // reached level is added to the current level.
        if (currentDifficulty > totalMaxDifficulty) {
            currentDifficulty = totalMaxDifficulty
            currentLevel += openDifficulties[maxDifficulty] ?: 0
        }
    }

    fun saveState() {
        val edit = sp.edit()

        edit.putInt("version", 2)
        edit.putInt("currentDifficulty", currentDifficulty)
        edit.putInt("currentLevel", currentLevel)
        edit.putInt("skips", allSkips)

        // Clearing first drops stored entries for difficulties no longer in the map; apply writes
        // asynchronously.
        for (d in 1..totalMaxDifficulty) edit.remove("difficulty${d}")
        for (e in openDifficulties)
            edit.putInt("difficulty${e.key}", e.value)
        for (e in skips)
            edit.putInt("skips${e.key}", e.value)
        for (e in unsolvable)
            edit.putInt("unsolvable${e.key}", e.value)

        edit.apply()
    }

    fun getState(): Pair<Int, Int> {
        return Pair(currentDifficulty, currentLevel)
    }

    fun canContinueToNextDifficulty(): Boolean {
        return currentLevel >= 10 && currentDifficulty < maxDifficulty
    }

    fun goToNextDifficulty() {
        // Resumes at the furthest level stored for the next difficulty, or at 1 if it was never
        // opened, and records it as opened.
        currentDifficulty++
        currentLevel = openDifficulties[currentDifficulty] ?: 1
        openDifficulties[currentDifficulty] = currentLevel
        saveState()
    }

    fun goToDifficulty(d: Int) {
        currentDifficulty = d
        // The difficulty must already be opened, or the !! throws.
        currentLevel = openDifficulties[d]!!
        saveState()
    }

    fun goToNextLevel() {
        currentLevel++
        openDifficulties[currentDifficulty] = currentLevel
        // Passing level 10 makes currentLevel 11, which opens the next difficulty at level 1
        // unless it is already open.
        if (currentLevel > 10 && currentDifficulty < maxDifficulty)
            if (openDifficulties[currentDifficulty+1] == null)
                openDifficulties[currentDifficulty+1] = 1
        saveState()
    }

    fun getLevelColCount(): Int {
        // Difficulty 1 ramps from 2 columns at level 1 to 9 columns from level 8 on; later
        // difficulties use the difficulty plus 8, up to 21.
        if (currentDifficulty == 1) {
            return when (currentLevel) {
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                6 -> 7
                7 -> 8
                else -> 9
            }
        } else {
            return when (currentDifficulty) {
                2 -> 10
                3 -> 11
                4 -> 12
                5 -> 13
                6 -> 14
                7 -> 15
                8 -> 16
                9 -> 17
                10 -> 18
                11 -> 19
                12 -> 20
                else -> 21
            }
        }
    }

    fun skip() {
        // readState fills skips for every difficulty, from either stored format.
        allSkips++
        skips[currentDifficulty] = skips[currentDifficulty]!! + 1
        saveState()
    }

    fun getStages(): Map<Int, Int> {
        return openDifficulties.toMap()
    }

    fun nextRandomLevel(): Array<Array<Int>> {
        var returnVal = Array(1) { Array(0) {0} }
        if (currentDifficulty == 1 && currentLevel == 1) {
            returnVal = firstLevel()
        }
        else if (currentDifficulty == 1 && currentLevel == 2) {
            returnVal = secondLevel()
        }
        else {
            val colCount = getLevelColCount()
            // Seed changes with skips and unsolvable rerolls so each retry yields a different layout
            val seed = currentLevel + skips[currentDifficulty]!! + unsolvable[currentDifficulty]!!
            // A fixed seed means the same level and counts always rebuild the same layout.
            val rng = Random(seed)

            val values: MutableList<Int> = arrayListOf()
            // Two columns stay empty and each other column gets four balls of one color;
            // difficulty 2 has 10 columns, so 8 colors give 32 balls.
            for (color in 0 until (colCount - 2) * 4) {
                values.add(color / 4 + 1)
            }
            values.shuffle(rng)
            // The groups of four become the full columns, followed by the two empty ones.
            val chunked = values.chunked(4).plus(listOf(listOf(), listOf()))
            returnVal = chunked.map { it.toTypedArray() }.toTypedArray()

            solver.init(colCount)
            // A rejected layout bumps unsolvable, which changes the seed, and the method recurses
            // until the solver accepts a layout; the new count is stored at the next saveState.
            if (!solver.isSolvable(solver.colsToStack(returnVal))) {
                unsolvable[currentDifficulty] = unsolvable[currentDifficulty]!! + 1
                returnVal = nextRandomLevel()
            }
        }
        return returnVal
    }

    fun firstLevel(): Array<Array<Int>> {
        // Two columns of one color, with one ball in the first and three in the second.
        return arrayOf(
            arrayOf(1),
            arrayOf(1, 1, 1)
        )
    }

    fun secondLevel(): Array<Array<Int>> {
        // Two colors alternate in two full columns, with one empty column to move balls into.
        return arrayOf(
            arrayOf(1, 2, 1, 2),
            arrayOf(2, 1, 2, 1),
            arrayOf()
        )
    }

    fun getNumberOfSkips(): Int {
        return allSkips
    }
}
