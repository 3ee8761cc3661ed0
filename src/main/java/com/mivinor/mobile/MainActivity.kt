/*
 * The settings screen: server address, device token and language pair, filled from ConfigStore
 * and stored back by Save. It also shows and hides the translation bubble; showing it first needs
 * the overlay permission, whose system screen opens when it is missing.
 */
package com.mivinor.mobile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The four fields are lateinit and assigned only in buildUi, so onCreate must call buildUi before
 * loading the config into them, or reading them would throw.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var apiBase: EditText
    private lateinit var token: EditText
    private lateinit var sourceLang: EditText
    private lateinit var targetLang: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        // Only four of the loaded values are shown; opacity has no field on this screen.
        val config = ConfigStore.load(this)
        apiBase.setText(config.apiBase); token.setText(config.token)
        sourceLang.setText(config.sourceLang); targetLang.setText(config.targetLang)
    }

    private fun buildUi() {
        // The 20 dp padding is turned into pixels with the screen density, so a density of 2.0
        // gives 40 px on every side.
        val p = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p, p, p)
            setBackgroundColor(Color.rgb(14, 19, 27))
        }
        root.addView(TextView(this).apply {
            text = "MiviNor settings"; textSize = 26f; setTextColor(Color.WHITE)
        })
        // Each call adds a grey label and then its single-line EditText to root, so the children
        // alternate label and field in call order. The tests find the fields by this order.
        fun field(label: String): EditText {
            root.addView(TextView(this).apply { text = label; setTextColor(Color.LTGRAY); setPadding(0, (12*resources.displayMetrics.density).toInt(), 0, 0) })
            return EditText(this).apply { setTextColor(Color.WHITE); setHintTextColor(Color.GRAY); hint = label; isSingleLine = true }.also { root.addView(it, matchWidth()) }
        }
        apiBase = field("Server address")
        token = field("Device token")
        sourceLang = field("Source language")
        targetLang = field("Target language")
        root.addView(Button(this).apply { text = "Save"; setOnClickListener { save() } }, matchWidth())
        root.addView(Button(this).apply { text = "Show translation bubble"; setOnClickListener { showBubble() } }, matchWidth())
        // Hide stops the service directly, with no permission check, even when no bubble is
        // showing.
        root.addView(Button(this).apply { text = "Hide translation bubble"; setOnClickListener { stopService(Intent(this@MainActivity, TranslationBubbleService::class.java)) } }, matchWidth())
        status = TextView(this).apply { setTextColor(Color.LTGRAY); setPadding(0, (12*resources.displayMetrics.density).toInt(), 0, 0) }
        // The status text is added last, and the shared test helper status() reads whichever view
        // is last in root.
        root.addView(status, matchWidth())
        // The tests' views() helper relies on this nesting: the content view holds a ScrollView,
        // which holds root.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    private fun save() {
        // Opacity has no field here, so the stored value (100 by default) is read back and passed
        // through. Without this, Save would overwrite it.
        val opacity = ConfigStore.load(this).opacity
        // Each field is trimmed and stored as is, without validation, so an empty field is saved
        // as an empty string.
        ConfigStore.save(this, MiviNorConfig(apiBase.text.toString().trim(), token.text.toString().trim(), sourceLang.text.toString().trim(), targetLang.text.toString().trim(), opacity))
        status.text = "Settings saved."
    }

    private fun showBubble() {
        // When the permission is missing, only the system screen for this package opens and no
        // bubble starts; Show must be pressed again after granting.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } else {
            startService(Intent(this, TranslationBubbleService::class.java).setAction(TranslationBubbleService.ACTION_SHOW))
        }
    }

    /**
     * Each added view fills the width of its parent and is as tall as its content.
     */
    private fun matchWidth() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
