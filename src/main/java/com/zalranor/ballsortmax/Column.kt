/*
 * A tube view that holds up to four balls as a stack in balls, with the last element on top.
 * addBall places a ball and records it, while receiveBall only records a ball whose position is
 * set elsewhere, using getBallTargetPosY for the next slot. selectBall pops the top ball,
 * canReceive checks color and capacity, and isOk reports whether the column is empty or full of
 * one color.
 */
package com.zalranor.ballsortmax

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout

class Column(val columnWidth: Int, val columnHeight: Int,
             val leftMargin: Int, val topMargin: Int, context: Context) : RelativeLayout(context) {

    val balls: MutableList<Ball> = mutableListOf()
    /**
     * Balls are 76% of the column width, for example 76 px in a 100 px column.
     */
    val ballSize = (columnWidth * 0.76).toInt()

    init {
        val layout = LayoutParams(columnWidth, columnHeight)
        layout.setMargins(leftMargin, topMargin, 0, 0)
        layoutParams = layout

        val imageLayout = LayoutParams(columnWidth, columnHeight)

        val imageView = ImageView(context)
        imageView.setImageDrawable(context.getDrawable(R.drawable.column))
        imageView.alpha = 0.8f

        imageView.layoutParams = imageLayout
        imageView.scaleType = ImageView.ScaleType.FIT_XY

        this.addView(imageView)
    }

    val ballPosX: Int
        get() {
            return leftMargin + (columnWidth * COLUMN_BORDER_WIDTH).toInt() + 2
        }

    val posY: Int
        get() {
            return topMargin
        }
    fun isEmpty(): Boolean {
        return balls.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return balls.isNotEmpty()
    }

    fun addBall(ball: Ball) {
        ball.x = leftMargin + (columnWidth * COLUMN_BORDER_WIDTH).toFloat()
        // Slots fill from the bottom: with topMargin 50 and ballSize 76, the first ball goes to y
        // 278 and the fourth to y 50.
        ball.y = (topMargin + (3 - balls.size) * ballSize).toFloat()
        balls.add(ball)
    }

    fun receiveBall(ball: Ball) {
        balls.add(ball)
    }

    fun getBallTargetPosY(): Float {
        // This gives the slot for the next ball, so it must be read before receiveBall grows the
        // list.
        return (topMargin + (3 - balls.size) * ballSize).toFloat()
    }

    fun isOk(): Boolean {
        if (balls.isEmpty()) {
            return true
        } else {
            val last = balls.last().colorNumber
            if (balls.size == 4) {
                return balls.all { it.colorNumber == last }
            } else {
                return false
            }
        }
    }

    fun selectBall(): Ball {
        // This throws on an empty column, so callers check isNotEmpty() first.
        return balls.removeLast()
    }

    fun canReceive(ball: Ball): Boolean {
        // An empty column accepts any color; otherwise the ball must match the top ball and there
        // must be room below four.
        return isEmpty() || (balls.last().colorNumber == ball.colorNumber && balls.size < 4)
    }


}
