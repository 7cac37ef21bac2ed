/*
 * Size ratios for board padding, column borders, column padding and the ball pick-up margin, plus
 * an animation duration of 80.
 */
package com.zalranor.ballsortmax

const val COLUMN_TOP_PADDING = 0.35
const val TOP_PADDING2 = 0.30
const val TOP_PADDING3 = 0.20
const val SIDE_PADDING = 0.10
const val SIDE_PADDING_BIG = 0.20
const val SIDE_PADDING_BIG2 = 0.30
const val SIDE_PADDING_SMALL = 0.07
const val COLUMN_BORDER_WIDTH = 0.12
const val COLUMN_PADDING = 0.01
const val BOTTOM_PADDING = 0.10
const val BALL_PICK_UP_MARGIN = 0.20
const val ANIMATION_DURATION : Long = 80
