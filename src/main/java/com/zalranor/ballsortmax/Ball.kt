/*
 * A view for one ball that remembers its color number and shows the matching image at ballSize
 * width and ballSize + 1 height. The companion's getImage maps color numbers 1 to 18 to their own
 * drawables and any other number to ball19.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.RelativeLayout

class Ball(val colorNumber: Int, context: Context, ballSize: Int) : RelativeLayout(context) {

    /**
     * The same params object is assigned to the view, so code that reads this field sees the
     * view's live size and margins.
     */
    val ballLayoutParams: LayoutParams

    init {
        ballLayoutParams = LayoutParams(ballSize, ballSize + 1)

        layoutParams = ballLayoutParams

        val imageLayout = LayoutParams(ballSize, ballSize + 1)

        val imageView = ImageView(context)

        imageView.setImageDrawable(getImage(colorNumber, context))

        imageView.layoutParams = imageLayout
        // CENTER_INSIDE keeps the image's aspect ratio within the slightly taller box.
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.alpha = 0.97f

        this.addView(imageView)
    }

    companion object {
        fun getImage(number: Int, context: Context): Drawable? {
            // The result is nullable because Context.getDrawable is declared nullable.
            return context.getDrawable(when(number) {
                1 -> R.drawable.ball1
                2 -> R.drawable.ball2
                3 -> R.drawable.ball3
                4 -> R.drawable.ball4
                5 -> R.drawable.ball5
                6 -> R.drawable.ball6
                7 -> R.drawable.ball7
                8 -> R.drawable.ball8
                9 -> R.drawable.ball9
                10 -> R.drawable.ball10
                11 -> R.drawable.ball11
                12 -> R.drawable.ball12
                13 -> R.drawable.ball13
                14 -> R.drawable.ball14
                15 -> R.drawable.ball15
                16 -> R.drawable.ball16
                17 -> R.drawable.ball17
                18 -> R.drawable.ball18
                else -> R.drawable.ball19
            })
        }
    }
}
