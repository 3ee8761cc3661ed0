/*
 * Tests TranslationBubbleService through Robolectric's window manager shadow, whose views list
 * holds the overlay windows the service added. Without overlay permission a start adds no window.
 * With permission, a second start command still leaves one bubble, and a short tap opens
 * TranslateActivity in a new task, set to read the clipboard. A drag moves the window without
 * opening anything, and destroy removes the window.
 */
package com.mivinor.mobile

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TranslationBubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun start() = Robolectric.buildService(TranslationBubbleService::class.java, Intent(TranslationBubbleService.ACTION_SHOW)).create().startCommand(0, 1)

    /**
     * Only x and the action vary; y is fixed at 500 and both event times are the current uptime.
     */
    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 500f, 0))

    @Test fun needsOverlayPermission() {
        start()
        assertEquals(0, windows.size)
    }

    @Test fun showsOnceTapsDragsAndHides() {
        ShadowSettings.setCanDrawOverlays(true)
        // A second start command on the same service must not add a second window.
        val service = start().startCommand(0, 2)
        assertEquals(1, windows.size)
        val bubble = windows[0]
        // A 6 px move between down and up still counts as a tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 500f); touch(bubble, MotionEvent.ACTION_UP, 506f)
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(TranslateActivity::class.java.name, tap.component!!.className)
        assertTrue((tap.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && tap.getBooleanExtra(TranslateActivity.EXTRA_READ_CLIPBOARD, false))
        val x = (bubble.layoutParams as WindowManager.LayoutParams).x
        touch(bubble, MotionEvent.ACTION_DOWN, 500f); touch(bubble, MotionEvent.ACTION_MOVE, 530f); touch(bubble, MotionEvent.ACTION_UP, 530f)
        // Moving the finger 30 px right lowers layoutParams.x by 30, and the drag starts no
        // activity.
        assertEquals(x - 30, (bubble.layoutParams as WindowManager.LayoutParams).x)
        assertNull(shadowOf(app).nextStartedActivity)
        service.destroy()
        assertEquals(0, windows.size)
    }
}
