/*
 * Runs a foreground service that keeps a main-thread tick going every 45 seconds. Each tick asks
 * the BLE session manager to reconnect if needed, refreshes the live activity from local readings
 * and reposts the ongoing notification. The companion start checks BLE runtime permissions before
 * asking for a foreground start, and stop sends a stop action and then stops the service. onCreate
 * calls startForeground before any start command is handled. onStartCommand then schedules the one
 * recurring runnable. Whenever no reconnectable sensor is stored, the service stops itself, which
 * also cancels the tick.
 */
package com.zenladex.ddot

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenladex.ddot.logging.DDotAuditLogger

/**
 * Keeps the D3 connection manager alive while the phone is locked, periodically
 * checking the BLE reconnect state and refreshing the ongoing notification.
 */
class D3ConnectionForegroundService : Service() {
    private val tag = "D3ConnectionService"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so applicationContext is not read while the service is being constructed, before its
     * context is attached.
     */
    private val bleSessionManager by lazy { D3BleSessionManager.get(applicationContext) }
    private val sensorStatusStore by lazy { SensorStatusStore.get(applicationContext) }
    private val liveActivityManager by lazy { GlucoseLiveActivityManager.get(applicationContext) }

    /**
     * Each tick reschedules itself at the end, so the early return when no sensor is stored ends
     * the chain. Missing permissions skip only the reconnect check; the refresh and notification
     * still run.
     */
    private val ensureReconnectRunnable = object : Runnable {
        override fun run() {
            if (!hasStoredSensor()) {
                Log.d(tag, "Stopping foreground service: no stored sensor")
                stopForegroundService()
                return
            }
            if (hasBleReconnectPermissions()) {
                Log.d(tag, "Foreground service tick: checking BLE reconnect state")
                bleSessionManager.ensureReconnectIfNeeded()
            } else {
                Log.w(tag, "Foreground service tick skipped: missing BLE reconnect permissions")
            }
            liveActivityManager.refreshFromLocalReadings()
            publishNotification()
            // With 45_000 ms, ticks fall at roughly 0, 45 and 90 seconds after a start command,
            // plus the time the work itself takes.
            mainHandler.postDelayed(this, RECONNECT_RECHECK_MS)
        }
    }

    companion object {
        private const val ACTION_START = "com.zenladex.ddot.action.D3_CONNECTION_SERVICE_START"
        private const val ACTION_STOP = "com.zenladex.ddot.action.D3_CONNECTION_SERVICE_STOP"
        private const val CHANNEL_ID = "d3_connection_service"
        /**
         * The same id is passed to startForeground and notify, so publishNotification replaces the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 4107
        private const val RECONNECT_RECHECK_MS = 45_000L

        /**
         * Uses the same split as hasBleReconnectPermissions. On API 31 and above both scan and
         * connect must be granted; below that, fine location alone decides.
         */
        fun canStart(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= 31) {
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            }

        fun start(context: Context) {
            if (!canStart(context)) {
                Log.w(CHANNEL_ID, "Skipping D3 foreground service start: missing BLE runtime permissions")
                return
            }
            val intent = Intent(context, D3ConnectionForegroundService::class.java).apply {
                action = ACTION_START
            }
            // A SecurityException is logged and swallowed, so the caller does not crash and the
            // service simply does not start.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: SecurityException) {
                Log.e(CHANNEL_ID, "Unable to start D3 foreground service", e)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, D3ConnectionForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            // startService can throw when background starts are not allowed. The failure is
            // ignored, and stopService below stops the service either way.
            runCatching { context.startService(intent) }
            context.stopService(Intent(context, D3ConnectionForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
        Log.d(tag, "onCreate starting foreground notification")
        // Runs even when the following start command will stop the service at once, so the
        // foreground promise made by startForegroundService is still kept.
        startForeground(NOTIFICATION_ID, buildNotification())
        liveActivityManager.refreshFromLocalReadings()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "onStartCommand action=${intent?.action} hasSensor=${hasStoredSensor()}")
        when (intent?.action) {
            ACTION_STOP -> {
                Log.d(tag, "Received stop action")
                stopForegroundService()
                return START_NOT_STICKY
            }
            // A null intent, which is how a sticky restart is delivered, is handled like an
            // explicit start.
            ACTION_START, null -> {
                if (!hasStoredSensor()) {
                    Log.d(tag, "Start ignored: no stored sensor")
                    stopForegroundService()
                    return START_NOT_STICKY
                }
                DDotAuditLogger.backgroundSync("ble_foreground_reconnect")
                liveActivityManager.refreshFromLocalReadings()
                publishNotification()
                // Removing before posting keeps at most one chain of ticks queued, even after
                // repeated start commands.
                mainHandler.removeCallbacks(ensureReconnectRunnable)
                mainHandler.post(ensureReconnectRunnable)
                return START_STICKY
            }
        }
        // Any other action keeps the service running without scheduling a tick.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy")
        // Drops any pending tick so the handler does not run the runnable after the service is
        // destroyed.
        mainHandler.removeCallbacks(ensureReconnectRunnable)
        super.onDestroy()
    }

    private fun stopForegroundService() {
        Log.d(tag, "stopForegroundService")
        mainHandler.removeCallbacks(ensureReconnectRunnable)
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification before stopSelf.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun publishNotification() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val session = bleSessionManager.session.value
        // Connected and the three in-progress states share one title. Any other state shows
        // "Monitoring D3 sensor".
        val title = when (session.state) {
            BleConnectionState.Connected -> "Keeping D3 connected"
            BleConnectionState.Discovering,
            BleConnectionState.Connecting,
            BleConnectionState.Reconnecting -> "Keeping D3 connected"
            else -> "Monitoring D3 sensor"
        }
        val body = buildString {
            // A handshake step takes precedence over the state name. For example, with no step,
            // state Connected and a reading of 123.6, the body is "Connected  123 mg/dL", because
            // toInt drops the fraction.
            append(session.handshakeStep ?: session.state.name)
            session.lastGlucoseMgdl?.let { mgdl ->
                append("  ")
                append(mgdl.toInt())
                append(" mg/dL")
            }
        }
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front and clears activities above it, instead
            // of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, which each
        // rebuild updates.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Silent, only-alert-once and ongoing, so the reposts every 45 seconds update the text
        // without sounding or being swiped away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun ensureNotificationChannel() {
        // Notification channels exist only on API 26 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so any changes the user made to it are kept.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Sensor connection",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps the D3 sensor connection active while the phone is locked."
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    private fun hasStoredSensor(): Boolean =
        sensorStatusStore.hasReconnectableStoredSensor()

    private fun hasBleReconnectPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Binding is not supported; a bind request gets no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
