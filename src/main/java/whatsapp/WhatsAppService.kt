/*
 * Keeps the process in the foreground under notification id 2, apart from CallService's 1, and
 * asks Android to restart the service after it is killed.
 */
package whatsapp

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.channel.startInForeground

/** Keeps the app running in the foreground while WhatsApp messages are answered. */
class WhatsAppService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(2, "WhatsApp auto reply is running")
        return START_STICKY
    }
}
