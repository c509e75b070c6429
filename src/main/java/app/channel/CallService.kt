/*
 * Keeps a started service in the foreground and holds the priority and SIM strings taken from its
 * start intent. startInForeground is shared with WhatsAppService, which posts under notification
 * id 2 where this service uses 1.
 */
package app.channel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Keeps the app running in the foreground to receive calls, with the priority and SIM it was started with. */
class CallService : Service() {

    var priority = "5"
    var sim = "0"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra, or the null intent of a sticky restart, keeps the value already held,
        // so a new instance keeps "5" and "0".
        priority = intent?.getStringExtra("priority") ?: priority
        sim = intent?.getStringExtra("sim") ?: sim
        startInForeground(1, "Auto call receiver is running")
        return START_STICKY
    }
}

/** Calls startForeground at once with an ongoing notification, as a foreground start requires. */
fun Service.startInForeground(id: Int, title: String) {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists changes nothing, so this can safely repeat on
        // every start.
        manager.createNotificationChannel(
            NotificationChannel("services", "Services", NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(this, "services")
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
    }
    val notification = builder.setContentTitle(title)
        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setOngoing(true)
        .build()
    startForeground(id, notification)
}
