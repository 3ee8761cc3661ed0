/*
 * Shows a single screen that takes text from an intent extra or the clipboard, lets the user edit
 * it, and shows its translation. onCreate builds the views first, then reads the launching intent,
 * then starts a translation at once if any text arrived. translate() loads the saved config,
 * checks the token format, and calls MiviNorApi on a worker thread. Results come back through
 * runOnUiThread into translatedText, which the copy and replace buttons share. The replace button
 * is used only for a writable ACTION_PROCESS_TEXT request, and it hands the translation back to
 * the calling app as the activity result.
 */
package com.mivinor.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.concurrent.thread

class TranslateActivity : AppCompatActivity() {
    private lateinit var source: EditText
    private lateinit var result: TextView
    private lateinit var status: TextView
    private lateinit var translateButton: Button
    private lateinit var replaceButton: Button
    private lateinit var copyButton: Button
    /**
     * Holds the last successful translation, which the copy and replace buttons return. It stays
     * empty until the first success.
     */
    private var translatedText = ""
    /**
     * Defaults to true, so a caller that omits the extra never gets the replace button.
     */
    private var processTextReadonly = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before any other step, because the lateinit views used below are created
        // here.
        buildUi()
        processTextReadonly = intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
        // The button stays hidden unless the caller asked for a writable text-processing result.
        replaceButton.visibility = if (intent.action == Intent.ACTION_PROCESS_TEXT && !processTextReadonly) View.VISIBLE else View.GONE
        val text = incomingText(intent)
        source.setText(text)
        if (text.isNotBlank()) translate() else status.text = "No text was supplied. Copy a comment and try again."
    }

    /**
     * The three extras are tried in order and the first non-null one wins. An INPUT_TEXT extra
     * that is present but blank is still chosen, so PROCESS_TEXT and TEXT are then skipped, and
     * only the clipboard path remains. Every path trims the text and cuts it to 600 characters.
     */
    private fun incomingText(intent: Intent): String {
        val direct = intent.getStringExtra(EXTRA_INPUT_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        if (!direct.isNullOrBlank()) return direct.trim().take(600)
        // The clipboard is read only when the launcher asked for it, as the bubble's tap does.
        if (!intent.getBooleanExtra(EXTRA_READ_CLIPBOARD, false)) return ""
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return ""
        return item.coerceToText(this)?.toString()?.trim()?.take(600) ?: ""
    }

    private fun buildUi() {
        // Converts 20 dp to pixels. At a density of 2.0 this gives 40 px of padding on every side.
        val p = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p, p, p)
            setBackgroundColor(Color.rgb(14, 19, 27))
        }
        root.addView(TextView(this).apply {
            text = "Translate with MiviNor"; textSize = 26f; setTextColor(Color.WHITE)
        })
        root.addView(TextView(this).apply {
            text = "Only this selected or shared text is sent for translation."; setTextColor(Color.LTGRAY); setPadding(0, (6*resources.displayMetrics.density).toInt(), 0, (12*resources.displayMetrics.density).toInt())
        })
        source = EditText(this).apply {
            minLines = 3; maxLines = 8; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
            hint = "Selected comment"; gravity = Gravity.TOP; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        root.addView(source, matchWidth())
        translateButton = Button(this).apply { text = "Translate"; setOnClickListener { translate() } }
        root.addView(translateButton, matchWidth())
        result = TextView(this).apply { textSize = 21f; setTextColor(Color.rgb(255, 210, 104)); setPadding(0, (18*resources.displayMetrics.density).toInt(), 0, (18*resources.displayMetrics.density).toInt()) }
        root.addView(result, matchWidth())
        copyButton = Button(this).apply { text = "Copy translation"; isEnabled = false; setOnClickListener { (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("MiviNor translation", translatedText)); status.text = "Translation copied." } }
        root.addView(copyButton, matchWidth())
        replaceButton = Button(this).apply { text = "Replace selected text"; isEnabled = false; setOnClickListener { setResult(Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, translatedText)); finish() } }
        root.addView(replaceButton, matchWidth())
        root.addView(Button(this).apply { text = "MiviNor settings"; setOnClickListener { startActivity(Intent(this@TranslateActivity, MainActivity::class.java)) } }, matchWidth())
        status = TextView(this).apply { setTextColor(Color.LTGRAY); setPadding(0, (12*resources.displayMetrics.density).toInt(), 0, 0) }
        root.addView(status, matchWidth())
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Runs of whitespace collapse to one space, so "a\n\n  b" becomes "a b". The 600-character cap
     * is applied after that collapse.
     */
    private fun translate() {
        val text = source.text.toString().replace(Regex("\\s+"), " ").trim().take(600)
        if (text.isEmpty()) { status.text = "Select, share, or paste some text first."; return }
        val config = ConfigStore.load(this)
        // The token must be the prefix followed by 20 to 512 letters, digits, underscores or
        // hyphens. Anything else stops the call here, with no request made.
        if (!Regex("^tln_ext_[A-Za-z0-9_-]{20,512}$").matches(config.token)) {
            status.text = "Connect MiviNor and save a valid device token in Settings first."; return
        }
        // All actions are disabled while a request runs. The old result is cleared, so a failure
        // leaves copy and replace disabled instead of offering a stale translation.
        translateButton.isEnabled = false; copyButton.isEnabled = false; replaceButton.isEnabled = false; result.text = ""
        status.text = "Translating to ${config.targetLang.uppercase(Locale.ROOT)}…"
        // The API call blocks, so it runs off the main thread. Each view update is posted back
        // with runOnUiThread.
        thread {
            runCatching { MiviNorApi(config).translateText(text) }.onSuccess { translation ->
                runOnUiThread {
                    translatedText = translation.translation
                    result.text = translation.translation
                    status.text = "Translated from the text you selected."
                    copyButton.isEnabled = true
                    // Enabling only matters where onCreate made the button visible. Otherwise it
                    // stays GONE.
                    replaceButton.isEnabled = !processTextReadonly
                    translateButton.isEnabled = true
                }
            }.onFailure { problem -> runOnUiThread { status.text = problem.message ?: "Translation failed."; translateButton.isEnabled = true } }
        }
    }

    private fun matchWidth() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    companion object { const val EXTRA_INPUT_TEXT = "com.mivinor.mobile.extra.INPUT_TEXT"; const val EXTRA_READ_CLIPBOARD = "com.mivinor.mobile.extra.READ_CLIPBOARD" }
}
