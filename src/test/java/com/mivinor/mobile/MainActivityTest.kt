/*
 * Robolectric tests that drive MainActivity through its views, taken in the order buildUi added
 * them. The top-level helpers views, button and status unwrap the content view's ScrollView to its
 * inner layout. TranslateActivityTest reuses them, so both screens must keep that nesting with the
 * status text last. One test fills the four fields, saves, and checks the result both in
 * ConfigStore and in a freshly launched activity. The other checks the overlay-permission detour
 * and the show and hide service intents.
 */
package com.mivinor.mobile

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The views of a screen built like TranslateActivity.buildUi, in the order they were added. */
fun Activity.views(): List<View> {
    val root = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
    return (0 until root.childCount).map(root::getChildAt)
}
/**
 * Matches the exact button text and throws NoSuchElementException when no button has it.
 */
fun Activity.button(text: String) = views().first { it is Button && it.text == text } as Button
fun Activity.status() = (views().last() as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // Checks that the launcher intent of the package resolves to MainActivity before building
        // the activity with that intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test fun savesSettingsAndShowsThemAgain() {
        val activity = launch()
        assertEquals(R.style.Theme_MiviNor, activity.applicationInfo.theme)
        val values = listOf("http://127.0.0.1:8787", TOKEN, "fr", "de")
        // zip pairs the EditTexts in screen order (address, token, source, target) with the four
        // values.
        activity.views().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        activity.button("Save").performClick()
        assertEquals("Settings saved.", activity.status())
        // Nothing had stored an opacity before this, so the saved config carries the default of
        // 100.
        assertEquals(MiviNorConfig(values[0], values[1], values[2], values[3], 100), ConfigStore.load(app))
        assertEquals(values, launch().views().filterIsInstance<EditText>().map { it.text.toString() })
    }

    @Test fun bubbleButtons() {
        val activity = launch()
        activity.button("Show translation bubble").performClick()
        // The first click comes before overlay permission is granted, so it must open the system
        // permission screen for this package instead of starting the service.
        val permission = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.action)
        assertEquals("package:com.mivinor.mobile", permission.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        activity.button("Show translation bubble").performClick()
        assertEquals(TranslationBubbleService.ACTION_SHOW, shadowOf(activity).nextStartedService.action)
        activity.button("Hide translation bubble").performClick()
        assertEquals(TranslationBubbleService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }
}
