/*
 * Robolectric tests for TranslateActivity against a running StubServer, whose address and a valid
 * token are saved into ConfigStore when each test instance is created. Each launch first checks
 * that the system routes the intent to TranslateActivity. It then builds the activity and idles
 * the main looper until the status no longer starts with "Translating", because the request runs
 * on a worker thread and posts its result back. Results are read by view position: index 2 is the
 * source editor and index 4 the translation text. The tests cover process-text, share, direct
 * input, the clipboard, editing, copying and the error statuses.
 */
package com.mivinor.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mivinor.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(0).start()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    /**
     * init runs after the property initialisers above it, so the server has already started and
     * its port is known when settings saves the config.
     */
    init { settings() }

    @After fun stop() = server.stop()

    private fun settings(token: String = TOKEN, target: String = "de") =
        ConfigStore.save(app, MiviNorConfig("http://127.0.0.1:${server.port}", token, "auto", target, 100))

    /** Starts the activity that the system would route the intent to, and waits for its request. */
    private fun launch(intent: Intent): TranslateActivity {
        assertEquals(TranslateActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(TranslateActivity::class.java, intent).setup().get().also(::await)
    }

    /** Idles the main looper until the worker thread's result has been posted, for 10 s at most. */
    private fun await(activity: Activity) {
        val deadline = System.currentTimeMillis() + 10_000
        // When the deadline passes, the loop simply stops and the later assertions fail on
        // whatever the screen shows.
        while (activity.status().startsWith("Translating") && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Position 4 in the shared views() order is the translation output.
     */
    private fun TranslateActivity.result() = (views()[4] as TextView).text.toString()

    @Test fun processText() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "hello big world")
        // A writable selection: Replace is expected to be enabled and to return the translation to
        // the caller.
        val activity = launch(Intent(intent).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        assertEquals("[de] world big hello", activity.result())
        assertEquals("Translated from the text you selected.", activity.status())
        assertTrue(activity.button("Copy translation").isEnabled && activity.button("Replace selected text").isEnabled)
        activity.button("Replace selected text").performClick()
        // Replace sets RESULT_OK with the translation in EXTRA_PROCESS_TEXT and finishes the
        // activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("[de] world big hello", shadowOf(activity).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        assertTrue(activity.isFinishing)
        val readonly = launch(Intent(intent).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true))
        // For a read-only selection, the Replace button is hidden with GONE.
        assertEquals(View.GONE, readonly.button("Replace selected text").visibility)
    }

    @Test fun sharedText() {
        val activity = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"))
        assertEquals("[de] words shared", activity.result())
    }

    @Test fun inputTextAndClipboard() {
        val direct = Intent(app, TranslateActivity::class.java)
        assertEquals("[de] text own", launch(Intent(direct).putExtra(TranslateActivity.EXTRA_INPUT_TEXT, "own text")).result())
        val fromClipboard = Intent(direct).putExtra(TranslateActivity.EXTRA_READ_CLIPBOARD, true)
        // The clipboard is still empty here, so no translation runs, the hint is shown and the
        // result stays empty.
        val empty = launch(fromClipboard)
        assertEquals("No text was supplied. Copy a comment and try again.", empty.status())
        assertEquals("", empty.result())
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "copied comment"))
        assertEquals("[de] comment copied", launch(fromClipboard).result())
    }

    @Test fun editTranslateCopyAndChecks() {
        val activity = launch(Intent(app, TranslateActivity::class.java))
        val source = activity.views()[2] as EditText
        fun translate(text: String) { source.setText(text); activity.button("Translate").performClick(); await(activity) }
        // The stub trims the text and splits it on runs of whitespace, so "  one \n\n two " comes
        // back as "[de] two one".
        translate("  one \n\n two ")
        assertEquals("[de] two one", activity.result())
        activity.button("Copy translation").performClick()
        assertEquals("[de] two one", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Translation copied.", activity.status())
        translate(" \n ")
        assertEquals("Select, share, or paste some text first.", activity.status())
        // Settings are changed while the activity is open, and the expectations below show that
        // each Translate reads the new config. The token failure keeps the earlier result on
        // screen.
        settings(token = "tln_ext_short")
        translate("three")
        assertEquals("Connect MiviNor and save a valid device token in Settings first.", activity.status())
        assertEquals("[de] two one", activity.result())
        settings(target = "DE")
        translate("three")
        assertEquals("Unsupported target language: DE", activity.status())
        // After the unsupported-language failure, Copy is expected to be disabled.
        assertFalse(activity.button("Copy translation").isEnabled)
        activity.button("MiviNor settings").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
