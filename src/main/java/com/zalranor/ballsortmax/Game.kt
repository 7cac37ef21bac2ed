/*
 * Runs one level of a ball-sorting puzzle inside a RelativeLayout. After the first layout pass,
 * draw sizes the columns and balls from the view's width and height, adds clickable Column views
 * and fills them from columnsColors. Clicks go through onColumnClick, which lifts a ball, drops it
 * into a column that accepts it, or returns it, and records each completed move in history so back
 * can undo it. updateColumn tracks which columns report isOk and fires onLevelFinish once all of
 * them do. Hints run the solver on a background thread and replay its move through the same click
 * path on the main thread, while hintProcessing blocks user clicks.
 */
package com.zalranor.ballsortmax

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Stack
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class Game(
    val view: RelativeLayout,
    val columnsColors: Array<Array<Int>>,
    val context: Context,
    val parent: AppCompatActivity,
    val solver: Solver,
    val hintFinding: HintFinding,
    val hintNoSolution: HintNoSolution,
    val hints: Hints,
    val onLevelFinish: () -> Unit
) {

    var width = 0
    var height = 0
    var columnWidth = 0
    var columnHeight = 0
    var columnTopPadding = 0
    var sidePadding = 0
    var rows = 0
    /**
     * Number of columns in each row; draw always puts the largest count in row 0, and the other
     * rows are centred against it.
     */
    var columnsInRow = arrayOf<Int>()
    var columnPadding = 0
    var bottomPadding = 0
    var topPadding = 0
    var ballSize = 0
    /**
     * Fixed at construction and used by updateColumn as the number of solved columns that
     * completes the level.
     */
    var columnCount = columnsColors.size
    var columns = arrayOf<Column>()
    /**
     * Set at the end of every onColumnClick, and read only while a ball is selected, which needs
     * an earlier click.
     */
    lateinit var lastClickedColumn: Column
    var selectedBall: Ball? = null
    /**
     * Each entry is (source, destination) of a finished move; back moves the top ball of the
     * destination back to the source.
     */
    val history: Stack<Pair<Column, Column>> = Stack()
    var solvedColumns = hashSetOf<Column>()
    var isSolved = false
    var hintProcessing = false
    /**
     * Stays -1 unless one of the startTutorial methods runs, and the tutorial methods compare it
     * against 1, 2 and 4.
     */
    var tutorial = -1
    var arrow: Arrow? = null
    var firstPickup = false

    init {
        val observer = view.viewTreeObserver
        // Before layout the view's width and height are zero, so drawing waits for the first
        // global layout, and the listener removes itself so draw runs only once from here.
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    draw()
                    if (columnsColors.size == 2) startTutorial1()
                    if (columnsColors.size == 3) startTutorial2()
                    if (columnsColors.size == 4) startTutorial4()
                }
            })
        }
    }

    fun onColumnClick(column: Column, inHint: Boolean = false) {
        // Hint replay passes inHint = true, so it can click while hintProcessing blocks the user.
        if (!inHint && hintProcessing) return

        if (selectedBall != null) {
            if (column != lastClickedColumn) {
                if (column.canReceive(selectedBall!!)) {
                    putBall(selectedBall!!, column)
                    history.push(Pair(lastClickedColumn, column))
                    selectedBall = null
                } else {
                    // The target refuses the ball, so the ball drops back into its own column and
                    // the clicked column's top ball is lifted instead.
                    putBall(selectedBall!!, lastClickedColumn, true)
                    selectBall(column)
                }
            } else {
                putBall(selectedBall!!, lastClickedColumn, true)
                selectedBall = null
            }
        } else {
            if (column.isNotEmpty()) {
                selectBall(column)
            }
        }
        // Updated on every click, even on an empty column with nothing selected.
        lastClickedColumn = column
        tutorialListener(column)
    }

    fun putBackSelectedBall() {
        if (selectedBall != null) {
            putBall(selectedBall!!, lastClickedColumn, true, false)
            selectedBall = null
        }
    }

    fun backButtonClick() {
        if (hintProcessing) return
        back()
    }

    /**
     * Any lifted ball is put back first, so the undo moves the real top ball of the destination.
     * The undo itself is not pushed to history.
     */
    fun back() {
        if (history.isNotEmpty()) {
            putBackSelectedBall()
            val move = history.pop()
            move.first.addBall(move.second.selectBall())
            updateColumn(move.second)
            updateColumn(move.first)
        }
    }

    /**
     * Each column has columnPadding on both sides; for example col 2 starts at the row offset + 5
     * × columnPadding + 2 × columnWidth. Rows narrower than row 0 are shifted right by half a
     * column plus one padding.
     */
    fun createColumn(row: Int, col: Int): Column {
        val colsPosXPadding = sidePadding +
                if (columnsInRow[row] < columnsInRow[0]) (columnWidth / 2) + columnPadding else 0
        val c = Column(
            columnWidth,
            columnHeight,
            colsPosXPadding + (columnPadding * (1 + (col * 2))) + (col * columnWidth),
            topPadding + (row * (columnHeight + columnTopPadding)),
            context
        )
        c.setOnClickListener { onColumnClick(c) }
        view.addView(c)
        return c
    }

    fun draw() {
        view.removeAllViews()
        width = view.width
        height = view.height
        // Up to 4 columns fit in one row; 5 to 12 use two rows (7 gives [4, 3]); more use three
        // (14 gives c1 = 4, c2 = 5, so [5, 5, 4]).
        columnsInRow = if (columnsColors.size < 5) {
            arrayOf(columnsColors.size)
        } else if (columnsColors.size in 5..12) {
            val c1 = columnsColors.size / 2
            arrayOf(columnsColors.size - c1, c1)
        } else {
            val c1 = columnsColors.size / 3
            val c2 = ((columnsColors.size - c1) / 2)
            arrayOf(columnsColors.size - c2 - c1, c2, c1)
        }

        rows = columnsInRow.size

        // Later checks override earlier ones, so a first row of 1 or 2 columns ends with
        // SIDE_PADDING_BIG2.
        sidePadding = (width * SIDE_PADDING).toInt()
        if (columnsInRow[0] > 6) sidePadding = (width * SIDE_PADDING_SMALL).toInt()
        if (columnsInRow[0] < 4) sidePadding = (width * SIDE_PADDING_BIG).toInt()
        if (columnsInRow[0] < 3) sidePadding = (width * SIDE_PADDING_BIG2).toInt()

        columnPadding = (width * COLUMN_PADDING).toInt()

        topPadding = (height * if (rows < 3) TOP_PADDING2 else TOP_PADDING3).toInt()
        bottomPadding = (height * BOTTOM_PADDING).toInt()

        // The width-based size gives each column of row 0 an equal share of the inner width, minus
        // its two paddings.
        var ballsSize = ((width - (sidePadding * 2)) / columnsInRow[0]) - (columnPadding * 2)
        val ballSizeFromHeight = ((height - topPadding - bottomPadding) / rows / 4.050000000000001).toInt()

        // When height is the tighter limit, the spare width is spread again. For example, width
        // 1000, side 100, 4 columns and height size 150 give columnPadding (1000 − 200 − 600) / 10
        // = 20, then sidePadding (1000 − 160 − 600) / 2 = 120.
        if (ballsSize >= ballSizeFromHeight) {
            columnPadding = ((width - (sidePadding * 2) - (columnsInRow[0] * ballSizeFromHeight)) / ((columnsInRow[0] * 2) + 2))
            sidePadding = (width - (2 * columnsInRow[0] * (columnPadding)) - (columnsInRow[0] * ballSizeFromHeight)) / 2
            ballsSize = ballSizeFromHeight
        }

        columnWidth = ballsSize
        ballSize = (columnWidth * 0.76).toInt()
        // Column height holds four balls plus a border share, so each column is sized for four
        // balls.
        columnHeight = (columnWidth * COLUMN_BORDER_WIDTH + (ballSize * 4)).toInt()
        columnTopPadding = (columnHeight * COLUMN_TOP_PADDING).toInt()

        for (row in 0 until rows) {
            val currentRowCols = columnsInRow[row]
            for (col in 0 until currentRowCols) {
                // Columns are appended in row order, so columns[i] lines up with columnsColors[i];
                // columns must be emptied before draw runs again, as restart does.
                columns += createColumn(row, col)
            }
        }

        columns.forEachIndexed { i, col ->
            columnsColors[i].forEach {
                val ball = Ball(it, context, ballSize)
                view.addView(ball)
                col.addBall(ball)
            }
            updateColumn(col)
        }
    }

    /**
     * Removes the top ball from the column and raises it to 1.2 ball sizes above the column's top
     * edge.
     */
    fun selectBall(column: Column) {
        selectedBall = column.selectBall()
        animate(
            ball = selectedBall!!,
            toY = column.posY - (ballSize * 1.2),
            duration = ANIMATION_DURATION
        )
        updateColumn(column)
    }

    /**
     * A move to another column first slides the ball over the target at lift height, then drops it
     * after one ANIMATION_DURATION. With animate = false the ball is placed at once.
     */
    fun putBall(ball: Ball, column: Column, sameColumn: Boolean = false, animate: Boolean = true) {
        if (!sameColumn) {
            animate(ball, column.ballPosX.toDouble(), column.posY - (ballSize * 1.2), duration = ANIMATION_DURATION)
        }
        if (animate) {
            animate(ball, toY = column.getBallTargetPosY().toDouble(), duration = ANIMATION_DURATION, delay = if (sameColumn) 0 else ANIMATION_DURATION)
        } else {
            ball.y = column.getBallTargetPosY()
        }
        column.receiveBall(ball)
        // On the two-column level, the solved check waits 500 ms, which also delays onLevelFinish
        // there.
        if (columnsColors.size == 2) {
            Handler(Looper.getMainLooper()).postDelayed({ updateColumn(column) }, 500)
        } else {
            updateColumn(column)
        }
    }

    /**
     * The targets are translation values. A zero target means that axis is left as it is, so a
     * real target of exactly 0 is not animated.
     */
    fun animate(
        ball: Ball,
        toX: Double = 0.0, toY: Double = 0.0,
        duration: Long,
        delay: Long = 0,
        ) {
        if (toX != 0.0) {
            val animX = ObjectAnimator.ofFloat(ball, "translationX", toX.toFloat())
            animX.duration = duration
            animX.startDelay = delay
            animX.start()
        }
        if (toY != 0.0) {
            val animY = ObjectAnimator.ofFloat(ball, "translationY", toY.toFloat())
            animY.duration = duration
            animY.startDelay = delay
            animY.start()
        }
    }

    fun updateColumn(column: Column) {
        if (column.isOk()) {
            solvedColumns.add(column)
        } else {
            solvedColumns.remove(column)
        }
        // This runs on every update while all columns are solved, so each later update of a solved
        // board calls onLevelFinish again.
        if (solvedColumns.size == columnCount) {
            isSolved = true
            finishTutorial()
            onLevelFinish()
        } else {
            isSolved = false
        }
    }

    fun close() {
        solver.cleaning()
        if (hintFinding.isOpen) hintFinding.close()
        if (hintNoSolution.isOpen) hintNoSolution.close()
        view.removeAllViews()
    }

    /**
     * Ignored while a hint runs. Otherwise it clears the moves, selection and solved state, then
     * draw rebuilds every view from columnsColors.
     */
    fun restart() {
        if (hintProcessing) return
        columnsInRow = arrayOf()
        columns = arrayOf()
        selectedBall = null
        arrow = null
        history.clear()
        solvedColumns.clear()
        hintProcessing = false
        hintFinding.close()
        hintNoSolution.close()
        draw()
    }

    /**
     * The first tutorial hides the hint button and points an arrow at column 0.
     */
    fun startTutorial1() {
        parent.findViewById<Button>(R.id.hintButton).visibility = Button.INVISIBLE
        tutorial = 1
        addArrow(0)
        parent.findViewById<TextView>(R.id.tutuorial_text1_1).visibility = TextView.VISIBLE
    }

    fun startTutorial2() {
        parent.findViewById<Button>(R.id.hintButton).visibility = Button.INVISIBLE
        tutorial = 2
        parent.findViewById<TextView>(R.id.tutuorial_text2_1).visibility = TextView.VISIBLE
    }

    fun startTutorial4() {
        tutorial = 4
        parent.findViewById<TextView>(R.id.tutuorial_text4_1).visibility = TextView.VISIBLE
    }

    fun tutorialListener(column: Column) {
        if (tutorial == 1) {
            // After the first ball is lifted from column 0, the arrow moves to column 1 and the
            // second instruction replaces the first.
            if (column == columns[0] && !firstPickup && selectedBall != null) {
                firstPickup = true
                removeArrow()
                addArrow(1)
                parent.findViewById<TextView>(R.id.tutuorial_text1_1).visibility = TextView.INVISIBLE
                parent.findViewById<TextView>(R.id.tutuorial_text1_2).visibility = TextView.VISIBLE
            }
        }
    }

    /**
     * Uses the x formula for row 0 from createColumn, without the shift, and places the arrow just
     * below the first row's columns.
     */
    fun addArrow(col: Int) {
        val colsPosXPadding = sidePadding
        arrow = Arrow(
            columnWidth,
            colsPosXPadding + (columnPadding * (1 + (col * 2))) + (col * columnWidth),
            topPadding + columnHeight,
            context
        )
        view.addView(arrow)
    }

    fun removeArrow() {
        arrow?.stop()
        view.removeView(arrow)
        arrow = null
    }

    fun finishTutorial() {
        if (tutorial == 1) parent.findViewById<TextView>(R.id.tutuorial_text1_2).visibility = TextView.INVISIBLE
        if (tutorial == 2) parent.findViewById<TextView>(R.id.tutuorial_text2_1).visibility = TextView.INVISIBLE
        if (tutorial == 4) parent.findViewById<TextView>(R.id.tutuorial_text4_1).visibility = TextView.INVISIBLE
    }

    fun hintClick() {
        // A hint is consumed before the solver runs, so it is spent even when no solution is
        // found.
        if (hintProcessing || isSolved) return
        hintProcessing = true
        putBackSelectedBall()
        hintFinding.show()
        hints.consume()
        if (tutorial == 4) parent.findViewById<TextView>(R.id.tutuorial_text4_1).visibility = TextView.INVISIBLE
        // The solver runs off the main thread. Its result is posted back with runOnUiThread,
        // because columns and views are changed only on the main thread.
        thread {
            val hint = solver.getHint(solver.colsToStack(columns))
            if (hint == null) {
                parent.runOnUiThread {
                    hintFinding.close()
                    hintNoSolution.show()
                }
            } else {
                parent.runOnUiThread {
                    hintFinding.close()
                    doHint(hint.first, hint.second)
                }
            }
        }
    }

    fun onHintNoSolutionBackToSolutionButton() {
        hintNoSolution.close()
        hintFinding.show()
        // Undoes moves one by one until the position is solvable again or no history is left. The
        // solver runs off the main thread, as in hintClick; each undo is posted back to it.
        thread {
            while (history.isNotEmpty()) {
                if (solver.isSolvable(solver.colsToStack(columns))) {
                    break
                }
                // The latch makes this thread wait until back has run on the main thread, so the
                // next solvability check sees the position after the undo.
                val undone = CountDownLatch(1)
                parent.runOnUiThread {
                    back()
                    undone.countDown()
                }
                undone.await()
            }
            parent.runOnUiThread {
                hintFinding.close()
                // hintProcessing has stayed set since hintClick, so user clicks remain blocked
                // until the search ends.
                hintProcessing = false
            }
        }
    }

    fun onHintNoSolutionCancelButton() {
        if (hintNoSolution.isOpen) hintNoSolution.close()
        // Clearing the flag gives control back to the player on the unsolvable position.
        hintProcessing = false
    }

    /**
     * The first click lifts the source ball. The second, one animation later, drops it on the
     * target, and only then is user input allowed again.
     */
    fun doHint(from: Int, to: Int) {
        onColumnClick(columns[from], true)
        Handler(Looper.getMainLooper()).postDelayed({
            this.onColumnClick(columns[to], true)
            hintProcessing = false
        }, ANIMATION_DURATION)

    }

}
