/*
 * Holds the server address, bearer token and language pair that MiviNorApi reads.
 */
package com.mivinor.mobile

data class MiviNorConfig(
  val apiBase: String,
  val token: String,
  val sourceLang: String,
  val targetLang: String,
  val opacity: Int,
)
