package com.zalranor.ballsortmax

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    var game: Game? = null
    lateinit var loading: Loading
    lateinit var solver: Solver
    lateinit var hintFinding: HintFinding
    lateinit var hintNoSolution: HintNoSolution
    lateinit var hints : Hints
    lateinit var levelMenu: LevelMenu
    lateinit var afterLevelMenu: AfterLevelMenu
    lateinit var sp: SharedPreferences
    lateinit var difficulty: Difficulty

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sp = getSharedPreferences(levelFileName, MODE_PRIVATE)

        supportActionBar?.hide()

        setContentView(R.layout.activity_main)

        hints = Hints(applicationContext, this)

        solver = Solver()
        difficulty = Difficulty(applicationContext, solver)
        // The saved state is restored before the first startLevel reads difficulty.state.
        difficulty.readState()

        levelMenu = LevelMenu(this, findViewById(R.id.gameView), difficulty, applicationContext) {
            startLevel()
        }
        afterLevelMenu = AfterLevelMenu(this, findViewById(R.id.gameView), difficulty)
        hintFinding = HintFinding(this, findViewById(R.id.gameView), applicationContext)
        hintNoSolution = HintNoSolution(
            this,
            findViewById(R.id.gameView),
            applicationContext
        )
        loading = Loading(this, findViewById(R.id.gameView), applicationContext)

        startLevel()

        hideSystemUI()

        // Re-hide the system bars a short while after they were shown
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                Handler().postDelayed({ hideSystemUI() }, 2000)
            }
        }
    }

    fun hideSystemUI() = window.decorView.let { decorView ->
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    private fun startLevel() {
        // The previous game is closed before a new one replaces it.
        if (game != null) {
            game!!.close()
        }
        val state = difficulty.getState()
        val levelText : TextView = findViewById(R.id.currentLevelText)
        // The label shows the state pair, for example (2, 5) as "2-5".
        levelText.text = "${state.first}-${state.second}"
        val skipsCount : TextView = findViewById(R.id.skipsCountText)
        skipsCount.text = difficulty.getNumberOfSkips().toString()
        loading.show()
        // Level generation runs off the UI thread, and every view change waits for runOnUiThread.
        // The loading overlay stays up meanwhile, and the button handlers return while it is open.
        thread {
            val arr = this.level
            runOnUiThread {
                loading.close()
                hints.updateText(difficulty.currentDifficulty)
                val hintButton: Button = findViewById(R.id.hintButton)
                hintButton.visibility = View.VISIBLE
                val layout: RelativeLayout = findViewById(R.id.gameView)
                // The old game's views are cleared before the new Game is built into the same
                // layout.
                layout.removeAllViews()
                game = Game(
                    findViewById(R.id.gameView),
                    arr,
                    applicationContext,
                    this,
                    solver,
                    hintFinding,
                    hintNoSolution,
                    hints
                ) {
                    finishedLevel()
                }
                findViewById<View>(R.id.skipsCountText).visibility = View.INVISIBLE
                findViewById<View>(R.id.skipLabel).visibility = View.INVISIBLE
                findViewById<View>(R.id.hintButton).visibility = View.VISIBLE
            }
        }
    }

    fun nextLevel() {
        // Hints are reset for the current difficulty both before and after advancing, so if the
        // step moves to another difficulty, both the old and the new one are reset.
        hints.reset(difficulty.currentDifficulty)
        difficulty.goToNextLevel()
        hints.reset(difficulty.currentDifficulty)
        startLevel()
    }

    fun finishedLevel() {
        afterLevelMenu.show()
    }

    /**
     * While loading is open, game may still be null on the first start. The early return keeps the
     * game!! below from being reached then.
     */
    fun onResetButton(view : View) {
        if (loading.isOpen) {
            return
        }
        if (levelMenu.isMenuOpen()) {
            levelMenu.close()
        }
        if (afterLevelMenu.isOpen) {
            afterLevelMenu.close()
        }
        game!!.restart()
    }

    fun onBackButton(view: View) {
        if (loading.isOpen) {
            return
        }
        if (levelMenu.isMenuOpen()) {
            levelMenu.close()
        } else if (afterLevelMenu.isOpen) {
            // Do nothing
        } else {
            game!!.backButtonClick()
        }
    }
    fun onSkipButton(view: View) {
        if (loading.isOpen) {
            return
        }
        // Skipping is blocked while a hint is still being worked out.
        if (game?.hintProcessing == true) {
            return
        }
        if (afterLevelMenu.isOpen) {
            return
        } else {
            if (levelMenu.isMenuOpen()) {
                levelMenu.close()
            }
            difficulty.skip()
            hints.reset(difficulty.currentDifficulty)
            startLevel()
        }
    }

    fun onNextLevel(view: View) {
        if (loading.isOpen) {
            return
        }
        if (levelMenu.isOpen) {
            levelMenu.close()
        }
        if (afterLevelMenu.isOpen) {
            afterLevelMenu.close()
        }
        nextLevel()
    }
    
    fun onNextDiff(view: View) {
        if (loading.isOpen) {
            return
        }
        if (levelMenu.isOpen) {
            levelMenu.close()
        }
        if (afterLevelMenu.isOpen) {
            afterLevelMenu.close()
        }
        // This uses the same reset-advance-reset order as nextLevel before changing difficulty.
        hints.reset(difficulty.currentDifficulty)
        difficulty.goToNextLevel()
        hints.reset(difficulty.currentDifficulty)
        difficulty.goToNextDifficulty()
        startLevel()
    }

    fun onMenu(view: View) {
        if (loading.isOpen) {
            return
        }
        if (afterLevelMenu.isOpen) {
            return;
        }
        if (game?.hintProcessing == true) {
            return;
        }
        levelMenu.click()
    }

    fun onDonateButton(view: View) {
        if (loading.isOpen) {
            return
        }
        val intent = Intent(this, PurchaseActivity::class.java)
        startActivity(intent)
    }

    fun onHintButton(view: View) {
        if (loading.isOpen) {
            return
        }
        // The hint click goes through only if hints remain for the current difficulty.
        if (hints.nonEmpty(difficulty.currentDifficulty)) {
            game!!.hintClick()
        }
    }

    /**
     * Each read builds a new random level, so startLevel reads it only once per start.
     */
    val level: Array<Array<Int>>
        get() = difficulty.nextRandomLevel()

    fun onHintNoSolutionBackToSolutionButton(view: View) {
        game!!.onHintNoSolutionBackToSolutionButton()
    }

    fun onHintNoSolutionCancelButton(view: View) {
        game!!.onHintNoSolutionCancelButton()
    }
}
