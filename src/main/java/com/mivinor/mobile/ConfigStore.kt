/*
 * Stores MiviNorConfig in the app's SharedPreferences. Until Save is pressed the server address
 * and token are empty, and the languages are "auto" to "en".
 */
package com.mivinor.mobile

import android.content.Context

object ConfigStore {
    private fun prefs(context: Context) = context.getSharedPreferences("mivinor", Context.MODE_PRIVATE)

    fun load(context: Context): MiviNorConfig = prefs(context).let {
        MiviNorConfig(
            apiBase = it.getString("api_base", "")!!,
            token = it.getString("token", "")!!,
            sourceLang = it.getString("source_lang", "auto")!!,
            targetLang = it.getString("target_lang", "en")!!,
            opacity = it.getInt("opacity", 100),
        )
    }

    fun save(context: Context, config: MiviNorConfig) {
        prefs(context).edit()
            .putString("api_base", config.apiBase)
            .putString("token", config.token)
            .putString("source_lang", config.sourceLang)
            .putString("target_lang", config.targetLang)
            .putInt("opacity", config.opacity)
            .apply()
    }
}
