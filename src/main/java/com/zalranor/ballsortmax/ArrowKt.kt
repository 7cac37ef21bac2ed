/*
 * Arrow animation constants: the duration of one leg in milliseconds and the column-width divisor
 * for its travel.
 */
@file:JvmName("ArrowKt")

package com.zalranor.ballsortmax

const val ANIMATION_SPEED: Long = 400
const val ANIMATION_POS = 3F
