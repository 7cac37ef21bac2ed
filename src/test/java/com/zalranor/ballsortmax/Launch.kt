package com.zalranor.ballsortmax

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Waits until the level thread has dealt the level and the board is drawn and laid out. */
fun MainActivity.awaitLevel(): MainActivity {
    waitUntil("the level") { !loading.isOpen && game?.columns?.isNotEmpty() == true }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return this
}

/** Builds the activity that [from] asked Android to start, if any, as Android would. */
fun startedActivity(from: Activity): Activity? {
    val intent = shadowOf(from).nextStartedActivity ?: return null
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}
