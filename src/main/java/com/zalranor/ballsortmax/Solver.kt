/*
 * Solves a ball-sort puzzle in which each column holds up to four balls, encoded as a string of
 * four characters per column, bottom first, with '.' for an empty slot. getString builds that
 * string from stacks made by colsToStack, and sortState sorts the column chunks so that column
 * order does not matter. getHint searches breadth first to a finished state and follows parent
 * links back to the first (source, target) move. isSolvable searches depth first and stores
 * verdicts in solvableMap, which getHint also reads to skip dead states. init must set columnCount
 * before either search runs.
 */
package com.zalranor.ballsortmax

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue
import java.util.Stack

class Solver {
    /**
     * This is the number of four-character chunks the searches read, so it must match the column
     * count of every string passed in, or indexing runs out of range.
     */
    var columnCount = 0
    val EMPTY = '.'
    /**
     * Holds the sorted forms of states queued by getHint, so states that differ only in column
     * order are expanded once.
     */
    val seen = HashSet<String>()
    /**
     * Maps each unsorted state that getHint reaches to its parent state and the (source, target)
     * move that produced it.
     */
    val discovered = HashMap<String, Pair<String, Pair<Int, Int>>>()
    /**
     * Caches the next move for every state on a path that getHint has traced back; it lasts until
     * init or cleaning.
     */
    val hint = HashMap<String, Pair<Int, Int>>()
    val queue: Queue<String> = LinkedList()

    val SOLVABLE = 1
    val UNSOLVABLE = 2
    val PROCESSING = 0
    /**
     * Maps sorted states to SOLVABLE, UNSOLVABLE or PROCESSING; neither init nor cleaning clears
     * it, so verdicts persist across calls.
     */
    val solvableMap = HashMap<String, Int>()
    var state: String = ""

    /**
     * Resets getHint's caches but leaves solvableMap intact.
     */
    fun init(columnCount: Int){
        hint.clear()
        seen.clear()
        queue.clear()
        discovered.clear()
        this.columnCount = columnCount
    }

    fun colsToStack(cols: Array<Column>): Array<Stack<Int>> {
        val colStack = ArrayList<Stack<Int>>(cols.size)
        for (column in cols) {
            val stack = Stack<Int>()
            // The first ball lands at stack index 0, which getString writes as the bottom
            // character.
            for (ball in column.balls) {
                stack.push(ball.colorNumber)
            }
            colStack.add(stack)
        }
        return colStack.toTypedArray()
    }

    fun colsToStack(cols: Array<Array<Int>>): Array<Stack<Int>> {
        val colStack = ArrayList<Stack<Int>>(cols.size)
        for (column in cols) {
            val stack = Stack<Int>()
            for (color in column) {
                stack.push(color)
            }
            colStack.add(stack)
        }
        return colStack.toTypedArray()
    }

    /**
     * Returns the first move on a path with the fewest moves to a finished state, or null if cols
     * is already finished or no finished state is reachable.
     */
    fun getHint(cols: Array<Stack<Int>>): Pair<Int, Int>?{
        val initial = getString(cols)
        val cachedHint = hint[initial]
        if(null!=cachedHint)
            return cachedHint
        if (isFinish(initial))
            return null

        seen.clear()
        queue.clear()
        discovered.clear()
        queue.add(initial)
        seen.add(sortState(initial))
        var last = ""
        while (true) {
            // no finished state reachable
            if (queue.isEmpty()) {
                last = ""
                break
            }
            last = queue.remove()
            if (isFinish(last))
                break
            val sortedLast = sortState(last)
            // States proven UNSOLVABLE are dequeued but never expanded.
            if (solvableMap[sortedLast] == UNSOLVABLE)
                continue
            seen.add(sortedLast)

            for(index0 in 0 until columnCount){
                // A column whose four slots all match, whether full of one color or empty, is
                // never a source.
                if(last[4*index0] == last[4*index0 + 1] &&
                        last[4*index0] == last[4*index0 + 2] &&
                        last[4*index0] == last[4*index0 + 3])
                    continue
                // get position of last ball
                var p0 = if(last[4*index0 + 1]!=EMPTY) 2 else 1
                p0 = if(last[4*index0 + 2]!=EMPTY) 3 else p0
                p0 = if(last[4*index0 + 3]!=EMPTY) 4 else p0
                val c0 = last[4 * index0 + p0 - 1]
                for(index1 in 0 until columnCount){
                    if(index0 == index1)
                        continue
                    // A target needs a free top slot; p1 counts its balls from 0 to 3, and a
                    // non-empty target must show c0 on top.
                    if(last[4*index1 + 3] != EMPTY)
                        continue

                    var p1 = if(last[4*index1 + 0]!=EMPTY) 1 else 0
                    p1 = if(last[4*index1 + 1]!=EMPTY) 2 else p1
                    p1 = if(last[4*index1 + 2]!=EMPTY) 3 else p1
                    if(p1 > 0 && c0!=last[4 * index1 + p1 - 1])
                        continue

                    var c0_ = c0
                    var c1 = EMPTY
                    // When the target lies to the right, the earlier slot k0 becomes EMPTY and the
                    // later slot k1 gets c0; otherwise the roles swap. For "ab..b..." moving from
                    // column 0 to column 1, k0 = 1, k1 = 5, and next is "a...bb..".
                    c1 = if(index1 > index0) c0.also { c0_ = c1 } else c1

                    val k0 = 4 * index0 + p0 - 1
                    val k1 = 4 * index1 + p1
                    val k0_ = k0.coerceAtMost(k1)
                    val k1_ = k0.coerceAtLeast(k1)
                    val next = last.substring(0, k0_) +
                            c0_ +
                            last.substring(k0_ + 1, k1_) +
                            c1+
                            last.substring(k1_ + 1)
                    val sortedNext = sortState(next)
                    // Deduplication uses the sorted form, while discovered keeps the unsorted
                    // string so that the stored column indices match the path.
                    if (!seen.contains(sortedNext)) {
                        queue.add(next)
                        seen.add(sortedNext)
                        discovered[next] = Pair(last, Pair(index0, index1))
                    }
                }
            }
        }

        if (last == "")
            return null
        var next: Pair<Int, Int>? = null
        // Walking back from the finished state stores each parent's outgoing move in hint, so the
        // last move stored is the one taken from initial.
        while(last!=initial){
            val pre = discovered[last] ?: return null
            next = pre.second
            last = pre.first
            hint[last] = next
        }
        return next
    }

    fun cleaning(){
        hint.clear()
        seen.clear()
        queue.clear()
        discovered.clear()
    }

    /**
     * After the search, PROCESSING marks are removed so later calls do not read them as failures;
     * toList copies the entries so removal during the loop is allowed.
     */
    fun isSolvable(cols: Array<Stack<Int>>): Boolean {
        state = sortState(getString(cols))
        val isSolvable = isSolvable()
        solvableMap.toList().forEach {
            if(it.second==PROCESSING)
                solvableMap.remove(it.first)
        }
        return isSolvable
    }

    /**
     * A state is solvable if it is finished or any legal move leads to a solvable state; reaching
     * a state still marked PROCESSING returns false, which breaks cycles.
     */
    fun isSolvable(): Boolean{
        if(isFinish(state)) {
            solvableMap[state] = SOLVABLE
            return true
        }
        val cachedSolvable = solvableMap[state]
        if (cachedSolvable!= null)
            return cachedSolvable==SOLVABLE
        solvableMap[state] = PROCESSING
        var createdCount = 0
        var unsolvableCount = 0
        for(index0 in 0 until columnCount){
            if(state[4*index0] == state[4*index0 + 1] &&
                state[4*index0] == state[4*index0 + 2] &&
                state[4*index0] == state[4*index0 + 3])
                continue
            // get position of last ball
            var p0 = if(state[4*index0 + 1]!=EMPTY) 2 else 1
            p0 = if(state[4*index0 + 2]!=EMPTY) 3 else p0
            p0 = if(state[4*index0 + 3]!=EMPTY) 4 else p0
            val c0 = state[4 * index0 + p0 - 1]
            for(index1 in 0 until columnCount){
                if(index0 == index1)
                    continue
                if(state[4*index1 + 3] != EMPTY)
                    continue
                var p1 = if(state[4*index1 + 0]!=EMPTY) 1 else 0
                p1 = if(state[4*index1 + 1]!=EMPTY) 2 else p1
                p1 = if(state[4*index1 + 2]!=EMPTY) 3 else p1
                if(p1 > 0 && c0!=state[4 * index1 + p1 - 1])
                    continue

                var c0_ = c0
                var c1 = EMPTY
                c1 = if(index1 > index0) c0.also { c0_ = c1 } else c1

                val k0 = 4 * index0 + p0 - 1
                val k1 = 4 * index1 + p1
                val k0_ = k0.coerceAtMost(k1)
                val k1_ = k0.coerceAtLeast(k1)
                val next = StringBuilder()
                    .append(state.substring(0, k0_)).append(c0_)
                    .append(state.substring(k0_+1, k1_)).append(c1)
                    .append(state.substring(k1_+1)).toString()
                val sortedNext = sortState(next)
                // createdCount counts every legal move, while unsolvableCount counts only those
                // whose result was already cached as UNSOLVABLE.
                createdCount++
                val cachedSortedNext = solvableMap[sortedNext]
                if(cachedSortedNext!=null){
                    // if can solve (child) -> can solve (parent)
                    if(cachedSortedNext==SOLVABLE) {
                        solvableMap[state] = SOLVABLE
                        return true
                    }
                    if(cachedSortedNext==UNSOLVABLE)
                        unsolvableCount++
                }else{
                    // state is a shared field, so it is saved and restored around the recursive call.
                    val backup = state
                    state = sortedNext
                    val solvable = isSolvable()
                    state = backup
                    // if can solve (child) -> can solve (parent)
                    if(solvable) {
                        solvableMap[state] = SOLVABLE
                        return true
                    }
                }
            }
        }
        // can not solve from here
        // if all step is unsolvable -> mark unsolvable
        if(createdCount==unsolvableCount){
            solvableMap[state] = UNSOLVABLE
        }
        return false
    }

    /**
     * Each column must have four equal characters, so it is either empty or full of one color.
     */
    fun isFinish(s: String): Boolean {
        for(idx in 0 until columnCount) {
            for (k in 1 until 4) {
                if (s[4 * idx + k] != s[4 * idx])
                    return false
            }
        }
        return true
    }

    /**
     * Color n becomes the letter n - 1 places after 'a', so 1 gives 'a'; missing slots get '.',
     * and balls past the fourth are not written.
     */
    fun getString(cols: Array<Stack<Int>>): String {
        val sb = StringBuilder()
        for (col in cols) {
            for (i in 0 until 4) {
                if (col.size<=i)
                    sb.append(EMPTY)
                else
                    sb.append('a' + col.elementAt(i) - 1)
            }
        }
        return sb.toString()
    }

    /**
     * For example, "b...a..." becomes "a...b...", and "...." sorts before any letter.
     */
    fun sortState(s: String): String {
        return s.chunked(4).sorted().joinToString("")
    }
}
