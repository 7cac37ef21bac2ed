/*
 * A square arrow view of columnWidth size, placed by margins, that bobs up and down. The init
 * block starts animate(), and each finished leg starts the next leg toward the opposite end for as
 * long as moving stays true.
 */
package com.zalranor.ballsortmax

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout

class Arrow(val columnWidth: Int, leftMargin: Int,
            val topMargin: Int, context: Context) : RelativeLayout(context) {

    var moving: Boolean = true

    init {
        val layout = LayoutParams(columnWidth, columnWidth)
        layout.setMargins(leftMargin, topMargin, 0, 0)
        layoutParams = layout

        val imageLayout = LayoutParams(columnWidth, columnWidth)

        val imageView = ImageView(context)
        imageView.setImageDrawable(context.getDrawable(R.drawable.arrow))
        imageView.alpha = 0.8f

        imageView.layoutParams = imageLayout
        imageView.scaleType = ImageView.ScaleType.FIT_XY

        this.addView(imageView)

        // The first leg moves down by a third of the column width, for example 40 px when the
        // width is 120.
        animate(columnWidth / ANIMATION_POS)
    }

    /**
     * This does not cancel the running animation: the current leg finishes, and no further leg is
     * started.
     */
    fun stop() {
        moving = false
    }

    fun animate(toY: Float) {
        val a = ObjectAnimator.ofFloat(this, "translationY", toY)
        a.duration = ANIMATION_SPEED
        a.start()
        a.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {

            }

            // The target alternates: after reaching a positive offset it returns to 0, and after
            // reaching 0 it goes back down, so a 120 px width cycles 40, 0, 40.
            override fun onAnimationEnd(p0: Animator) {
                if (moving) {
                    animate(if(toY > 0) 0f else (columnWidth / ANIMATION_POS))
                }
            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationRepeat(p0: Animator) {

            }
        })
    }


}
