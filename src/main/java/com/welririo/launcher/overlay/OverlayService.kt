/*
 * Runs a foreground service that puts a small invisible touch window in one screen corner, drawn
 * over other apps, and opens OverlayActivity when clickCounter calls back after taps on it.
 * onCreate makes the service foreground with a notification from LauncherService. onStartCommand
 * either stops the service on the stop action or builds and adds the window once, reading the
 * corner from the "overlay_position" extra. Touch-down events pass through handleTouch to
 * clickCounter, and onDestroy removes the window if one was added.
 */
package com.welririo.launcher.overlay

import android.annotation.TargetApi
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import f8.LauncherService
import f8.OverlayPosition
import g8.Logger
import z7.ClickCounter

@TargetApi(28)
class OverlayService : Service() {
    private var overlayView: View? = null
    private val clickCounter = ClickCounter()
    private var position = OverlayPosition.TOP_LEFT

    private fun onTapTresholdMet() {
        Logger.debug(TAG, "Overlay click treshold met.")
        val intent = Intent(this, OverlayActivity::class.java)
        // The service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind to this service; it only runs through start
        // commands.
        return null
    }

    override fun onCreate() {
        Logger.info(TAG, "onCreate()")
        super.onCreate()

        // On Android 14 and later a foreground service type has to be passed to startForeground().
        val foregroundServiceTypeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        val notification = LauncherService.getInstance().createNotification()
        if (foregroundServiceTypeSupported) {
            // API 34 and later get the system-exempted type; older releases use the two-argument
            // overload.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        Logger.info(TAG, "onDestroy()")
        super.onDestroy()
        // overlayView is set only in onStartCommand, so a service stopped before any start has no
        // window to remove.
        if (overlayView != null) {
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            windowManager.removeView(overlayView!!)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug(TAG, "onStartCommand()")
        super.onStartCommand(intent, flags, startId)
        // The stop action is checked first, so it works even when no window exists; onDestroy then
        // removes any window.
        if (intent?.action == INTENT_STOP_SERVICE) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands return here while the window exists, so a new position extra is
        // ignored and no second window is added.
        if (overlayView != null) {
            return START_STICKY
        }
        if (intent != null) {
            // A null intent keeps the current position, which is TOP_LEFT in a fresh instance.
            position = OverlayPosition.fromValue(intent.getIntExtra("overlay_position", 1))
        }
        overlayView = LinearLayout(this)
        (overlayView as LinearLayout).setBackgroundColor(TRANSPARENT_COLOR)
        (overlayView as LinearLayout).setOnTouchListener { view, event -> handleTouch(this@OverlayService, view, event) }
        // The window is a fixed 150 by 150 pixels. FLAG_NOT_FOCUSABLE leaves key input with the
        // app underneath.
        val layoutParams = WindowManager.LayoutParams(
            OVERLAY_SIZE_WIDTH,
            OVERLAY_SIZE_HEIGHT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParams.x = 0
        layoutParams.y = 0
        // For example, BOTTOM_RIGHT with x and y at 0 puts the window flush in the bottom-right
        // corner; every other value falls to top-left.
        layoutParams.gravity = when (position) {
            OverlayPosition.TOP_RIGHT -> Gravity.TOP or Gravity.RIGHT
            OverlayPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.LEFT
            OverlayPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.RIGHT
            else -> Gravity.TOP or Gravity.LEFT
        }
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager.addView(overlayView!!, layoutParams)
        return START_STICKY
    }

    companion object {
        private const val TAG = "OverlayService"
        private const val INTENT_STOP_SERVICE = "INTENT_STOP_SERVICE"
        private const val NOTIFICATION_ID = 610
        private const val OVERLAY_SIZE_HEIGHT = 150
        private const val OVERLAY_SIZE_WIDTH = 150
        private val OVERLAY_COLOR = Color.argb(100, 0, 255, 0)
        private val TRANSPARENT_COLOR = Color.argb(0, 0, 0, 0)

        /**
         * Only ACTION_DOWN is counted, so each touch registers once. Returning false means the
         * rest of that gesture is not delivered to this listener.
         */
        private fun handleTouch(service: OverlayService, view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                Logger.verbose(TAG, "Overlay clicked.")
                service.clickCounter.registerClick(service::onTapTresholdMet)
                return false
            }
            return false
        }
    }
}
