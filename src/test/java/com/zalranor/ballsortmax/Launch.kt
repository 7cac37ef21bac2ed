package com.zalranor.ballsortmax

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Starts the manifest's launcher activity as Android does; tutorial arrows need a paused Choreographer. */
fun launch(): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(name) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent.setClassName(app, name)).setup()
}

/** Runs the main looper, letting threads post back, until [done] holds. */
fun waitUntil(what: String = "the game", done: () -> Boolean) {
    repeat(500) {
        idle(20)
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Waits until the level thread has dealt the level and the board is drawn and laid out. */
fun MainActivity.awaitLevel(): MainActivity {
    waitUntil("the level") { !loading.isOpen && game?.columns?.isNotEmpty() == true }
    idle(100)
    return this
}

/** Builds the activity that [from] asked Android to start, if any, as Android would. */
fun startedActivity(from: Activity): Activity? {
    val intent = shadowOf(from).nextStartedActivity ?: return null
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** The game's preferences file, to set up stored progress before a start. */
fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(levelFileName, 0)

/** Starts the game with progress stored at this stage and level. */
fun startAt(stage: Int, level: Int): MainActivity {
    prefs().edit().putInt("version", 2).putInt("currentDifficulty", stage).putInt("currentLevel", level)
        .putInt("difficulty$stage", level).commit()
    return launch().get().awaitLevel()
}

fun MainActivity.label() = findViewById<TextView>(R.id.currentLevelText).text.toString()

fun Activity.shows(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The buttons shown on the screen below [view]. */
fun buttons(view: View): List<Button> = when {
    !view.isShown -> listOf()
    view is Button -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
    else -> listOf()
}

/** Clicks the shown button with this text, as its layout or code wires it, and lets the click run. */
fun Activity.click(text: String) {
    buttons(window.decorView).single { it.text.toString() == text }.performClick()
    idle(600)
}

fun MainActivity.tapColumn(index: Int) {
    game!!.columns[index].performClick()
    idle(600)
}

/** Colours of each column's balls, bottom first. */
fun MainActivity.board() = game!!.columns.map { column -> column.balls.map { it.colorNumber } }

/** Plays the level to its end with the game's own solver, tapping columns as a player would. */
fun MainActivity.solveLevel() {
    val solver = Solver()
    solver.init(game!!.columns.size)
    while (!afterLevelMenu.isOpen) {
        val (from, to) = solver.getHint(solver.colsToStack(game!!.columns))!!
        tapColumn(from)
        tapColumn(to)
    }
}
