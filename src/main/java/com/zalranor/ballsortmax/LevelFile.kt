/*
 * Holds the shared-preferences file name; PurchaseActivity stores its donation count in that file.
 */
package com.zalranor.ballsortmax

val levelFileName = "ballsortmax"
