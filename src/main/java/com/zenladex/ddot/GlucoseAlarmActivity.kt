/*
 * Shows a full-screen glucose alarm that can appear over the lock screen and wake the display.
 * onCreate reads an AlarmPayload from the launch intent, renders GlucoseAlarmContent and then
 * starts sound and vibration through startAlarm. The snooze and dismiss buttons make the same
 * manager calls as GlucoseAlarmActionReceiver and then finish the activity. The ringtone field is
 * shared between startAlarm and stopAlarm, and onStop ends the alarm whenever the screen stops
 * being visible.
 */
package com.zenladex.ddot

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GlucoseAlarmActivity : ComponentActivity() {
    /**
     * Holds the playing tone so stopAlarm can stop it; it stays null when the payload is silent or
     * vibrate-only, or when getRingtone returns null.
     */
    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with setTurnScreenOn, this lets the alarm show and light the screen without the
        // user unlocking first.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // The callback is null, so whether the keyguard is actually dismissed is not observed.
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        // The payload is read once here, and the button callbacks below capture this same
        // instance.
        val payload = AlarmPayload.fromIntent(intent)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Both callbacks call finish(), which leads to onStop and so to stopAlarm
                    // silencing the tone and vibration.
                    GlucoseAlarmContent(
                        title = payload.title,
                        body = payload.body,
                        glucoseMgdl = payload.glucoseMgdl,
                        recordedAt = AppDateTime.formatApiUtc(
                            payload.recordedAt,
                            "d MMM, h:mm a",
                            payload.recordedAt
                        ),
                        onSnooze = {
                            val mgr = GlucoseAlertManager.get(applicationContext)
                            mgr.snoozeCurrentAlarm(
                                payload.zone,
                                payload.readingKey,
                                payload.notificationId,
                                payload.snoozeMinutes
                            )
                            finish()
                        },
                        onDismiss = {
                            val mgr = GlucoseAlertManager.get(applicationContext)
                            mgr.dismissCurrentAlarm(payload.readingKey, payload.notificationId)
                            finish()
                        }
                    )
                }
            }
        }
        // Sound starts after the content is set and continues until onStop.
        startAlarm(payload)
    }

    /**
     * Stopping here rather than in onDestroy silences the alarm as soon as the activity leaves
     * view, not only when it is destroyed.
     */
    override fun onStop() {
        super.onStop()
        stopAlarm()
    }

    private fun startAlarm(payload: AlarmPayload) {
        // silenceAll skips both sound and vibration, while vibrateOnly skips only the ringtone.
        if (payload.silenceAll) return
        if (!payload.vibrateOnly) {
            val alarmUri = GlucoseAlertManager.get(applicationContext).alertSoundUri()
            ringtone = RingtoneManager.getRingtone(this, alarmUri)?.also { tone ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    tone.isLooping = true
                }
                tone.play()
            }
        }
        vibrate()
    }

    private fun stopAlarm() {
        ringtone?.stop()
        // Clearing the reference makes a second stopAlarm call do nothing to the tone.
        ringtone = null
        vibrator()?.cancel()
    }

    private fun vibrate() {
        val vibrator = vibrator() ?: return
        // Timings in milliseconds: wait 0, buzz 400, pause 250, buzz 400, giving a 1050 ms cycle.
        val pattern = longArrayOf(0, 400, 250, 400)
        // Repeat index 0: the pattern loops until the vibrator is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, 0)
        }
    }

    /**
     * Returns null when no vibrator service is available, and vibrate then does nothing.
     */
    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }

    companion object {
        fun createIntent(
            context: Context,
            zone: String,
            readingKey: String,
            notificationId: Int,
            title: String,
            body: String,
            glucoseMgdl: Int,
            recordedAt: String,
            vibrateOnly: Boolean,
            silenceAll: Boolean,
            snoozeMinutes: Int
        ): Intent =
            Intent(context, GlucoseAlarmActivity::class.java).apply {
                // NEW_TASK allows launching from a context that is not an activity, such as a
                // receiver. CLEAR_TOP removes activities stacked above an existing instance in the
                // task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The zone, reading_key, notification_id and snooze_minutes keys use the same
                // strings as GlucoseAlarmActionReceiver.
                putExtra("zone", zone)
                putExtra("reading_key", readingKey)
                putExtra("notification_id", notificationId)
                putExtra("title", title)
                putExtra("body", body)
                putExtra("glucose_mgdl", glucoseMgdl)
                putExtra("recorded_at", recordedAt)
                putExtra("vibrate_only", vibrateOnly)
                putExtra("silence_all", silenceAll)
                putExtra("snooze_minutes", snoozeMinutes)
            }
    }
}

/** What the alarm shows and acts on, read back from the extras that createIntent puts. */
internal data class AlarmPayload(
    val zone: String,
    val readingKey: String,
    val notificationId: Int,
    val title: String,
    val body: String,
    val glucoseMgdl: Int,
    val recordedAt: String,
    val vibrateOnly: Boolean,
    val silenceAll: Boolean,
    val snoozeMinutes: Int
) {
    companion object {
        fun fromIntent(intent: Intent): AlarmPayload = AlarmPayload(
            zone = intent.getStringExtra("zone").orEmpty(),
            readingKey = intent.getStringExtra("reading_key").orEmpty(),
            notificationId = intent.getIntExtra("notification_id", -1),
            title = intent.getStringExtra("title").orEmpty(),
            body = intent.getStringExtra("body").orEmpty(),
            glucoseMgdl = intent.getIntExtra("glucose_mgdl", 0),
            recordedAt = intent.getStringExtra("recorded_at").orEmpty(),
            vibrateOnly = intent.getBooleanExtra("vibrate_only", false),
            silenceAll = intent.getBooleanExtra("silence_all", false),
            snoozeMinutes = intent.getIntExtra("snooze_minutes", 15)
        )
    }
}

@Composable
internal fun GlucoseAlarmContent(
    title: String,
    body: String,
    glucoseMgdl: Int,
    recordedAt: String,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD13B2C))
        Text("$glucoseMgdl mg/dL", fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text(recordedAt, fontSize = 16.sp, color = Color(0xFF737B8C))
        Text(body, fontSize = 16.sp, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OutlinedButton(onClick = onSnooze, content = glucoseAlarmSnoozeButtonLabel)
            Button(onClick = onDismiss, content = glucoseAlarmTurnOffButtonLabel)
        }
    }
}
