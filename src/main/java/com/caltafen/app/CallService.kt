package com.caltafen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service kept alive for the duration of a meeting. Started/stopped by
 * the website over the "CaltafenApp" JS bridge (MainActivity). It posts the persistent
 * "call in progress" notification and declares microphone|camera so
 * the process can survive the screen going off / the app being backgrounded.
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from O. Re-creating the same id on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Meetings", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // FLAG_IMMUTABLE is required from API 31. SINGLE_TOP reuses MainActivity when it is
        // already on top, instead of stacking a second copy over the meeting.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setContentTitle("Meetlane meeting in progress")
            .setContentText("Tap to return to your meeting")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setContentIntent(tap)
            .build()
        // On R and later, the microphone|camera types are passed explicitly. Older releases take
        // the two-argument form.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                // The fixed id 1 means repeated start commands replace one notification rather
                // than adding more.
                startForeground(1, notif, t)
            } else {
                startForeground(1, notif)
            }
        } catch (_: Exception) {
            // FGS can't start here (missing permission / background restriction) – fail soft.
            stopSelf()
        }
        // The service is not restarted after the process is killed. Only the page's meeting(true)
        // call starts it again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "meeting"
        /** Start the keep-alive service; ignored if the OS refuses to start a FGS. */
        fun start(ctx: Context) {
            try {
                val i = Intent(ctx, CallService::class.java)
                // From O, startForegroundService requires onStartCommand to call startForeground
                // promptly, and it does so on every start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (_: Exception) { /* don't crash the app over a service failure */ }
        }
        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, CallService::class.java)) } catch (_: Exception) { }
        }
    }
}
