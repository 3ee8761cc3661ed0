/*
 * Keeps a draggable round "T" button floating over other apps, and opens TranslateActivity on the
 * current clipboard when the button is tapped. showBubble adds the view once, through
 * WindowManager, and only when overlay permission is granted. handleTouch shares the down
 * coordinates and the starting offsets across one gesture, so it can tell a drag from a tap.
 * onDestroy removes the view and clears both references, so a later start can add it again.
 */
package com.mivinor.mobile

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import kotlin.math.abs

class TranslationBubbleService : Service() {
    private var bubble: TextView? = null
    private var params: WindowManager.LayoutParams? = null
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * A null intent means the system restarted the sticky service, so the bubble is shown again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { if (intent == null || intent.action == ACTION_SHOW) showBubble(); return START_STICKY }

    private fun showBubble() {
        // This guard makes repeated start commands harmless, and without overlay permission
        // nothing is added.
        if (bubble != null || !Settings.canDrawOverlays(this)) return
        val size = (56 * resources.displayMetrics.density).toInt()
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(231, 176, 75))
            setStroke((2 * resources.displayMetrics.density).toInt(), Color.WHITE)
        }
        bubble = TextView(this).apply {
            text = "T"; textSize = 24f; gravity = Gravity.CENTER; setTextColor(Color.rgb(14, 19, 27))
            background = drawable; elevation = 12 * resources.displayMetrics.density
            setOnTouchListener { _, event -> handleTouch(event) }
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath. The x of 12 dp is an inset
        // from the right edge, and y is an offset from the vertical center.
        params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END; x = (12 * resources.displayMetrics.density).toInt()
        }
        getSystemService(WindowManager::class.java).addView(bubble, params)
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        val manager = getSystemService(WindowManager::class.java)
        val layout = params ?: return false
        when (event.action) {
            // Records where the finger landed and where the bubble was, as the base for every
            // following move.
            MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; startX = layout.x; startY = layout.y; return true }
            // x is measured from the right edge because of the END gravity
            MotionEvent.ACTION_MOVE -> { layout.x = startX + (downX - event.rawX).toInt(); layout.y = startY + (event.rawY - downY).toInt(); bubble?.let { manager.updateViewLayout(it, layout) }; return true }
            // Movement under 12 px on both axes counts as a tap. Going from 500 to 506 launches
            // the activity, while going to 530 is a drag. NEW_TASK is needed because a Service
            // starts the activity.
            MotionEvent.ACTION_UP -> { if (abs(event.rawX - downX) < 12f && abs(event.rawY - downY) < 12f) startActivity(Intent(this, TranslateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(TranslateActivity.EXTRA_READ_CLIPBOARD, true)); return true }
        }
        // Other actions, such as cancel, are not consumed.
        return false
    }

    /**
     * removeView is wrapped in runCatching, so a failure there does not skip clearing the fields
     * or calling super.
     */
    override fun onDestroy() { bubble?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }; bubble = null; params = null; super.onDestroy() }
    companion object { const val ACTION_SHOW = "com.mivinor.mobile.SHOW_TRANSLATION_BUBBLE" }
}
