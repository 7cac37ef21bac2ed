/*
 * Key prefix for available hint counts; the difficulty number is appended to it.
 */
package com.zalranor.ballsortmax

const val AVAILABLE_HINTS_LABEL = "availableHints"
