package com.zalranor.ballsortmax

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the game in its host, Robolectric, as a phone's launcher
 * does, and lets a player use it from the terminal. After each step it prints the screen's texts
 * and buttons and the board, and draws the screen into target/screen.png. Commands: a column's
 * number taps that column; a button's text (e.g. "back", "next level", "stage 2") taps that
 * button; "quit" ends. Not part of the test run (not named *Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class Play {
    @Test
    fun play() {
        val main = launch().get().awaitLevel()
        var current: Activity = main
        val input = System.`in`.bufferedReader()
        while (true) {
            show(current, main)
            print("> ")
            System.out.flush()
            val command = input.readLine()?.trim()?.lowercase() ?: break
            if (command == "quit") break
            val column = command.toIntOrNull()
            if (column != null) {
                main.game?.columns?.getOrNull(column)?.let { tap(current, it) } ?: println("no column $column")
            } else {
                buttons(current.window.decorView).firstOrNull { matches(it, command) }?.let { tap(current, it) }
                    ?: println("no button \"$command\" on the screen")
            }
            idle(1000)
            waitUntil { !main.loading.isOpen && (main.game?.hintProcessing != true || main.hintNoSolution.isOpen) }
            current = startedActivity(current) ?: current
            if (current.isFinishing) current = main
            // In steps, so that a board drawn in a layout pass gets its own layout pass before the next tap.
            repeat(10) { idle(100) }
        }
    }

    /** Touches the middle of [view] on the screen, so whatever lies on top of it gets the touch. */
    private fun tap(activity: Activity, view: View) {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    private fun matches(button: Button, command: String): Boolean {
        val text = button.text.toString().replace(Regex("\\s+"), " ").lowercase()
        return text == command || text.startsWith("$command -")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is Button -> listOf("[${view.text}]")
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    private fun show(current: Activity, main: MainActivity) {
        println(texts(current.window.decorView).filter { it.isNotBlank() }.joinToString("  "))
        val game = main.game
        if (current == main && game != null && !main.afterLevelMenu.isOpen && !main.levelMenu.isOpen) {
            game.columns.forEachIndexed { i, column ->
                val lifted = if (game.selectedBall != null && game.lastClickedColumn == column)
                    "   lifted: ${game.selectedBall!!.colorNumber}" else ""
                println("  column $i: ${column.balls.joinToString(" ") { it.colorNumber.toString() }}$lifted")
            }
        }
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screen drawn in target/screen.png)")
    }
}
