package com.mivinor.mobile

/** One recognised segment of a live session and its translation. */
data class Caption(val source: String, val target: String)
