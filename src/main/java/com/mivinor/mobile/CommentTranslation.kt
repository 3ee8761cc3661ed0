package com.mivinor.mobile

/** The text that was sent and its translation. */
data class CommentTranslation(val source: String, val translation: String)
