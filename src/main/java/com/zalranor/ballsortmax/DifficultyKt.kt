/*
 * Holds the highest difficulty number the game offers, which is thirteen.
 */
package com.zalranor.ballsortmax

const val totalMaxDifficulty = 13
