/*
 * Plays the Dart side from the test. call() delivers a MethodCall through the messenger and
 * records which Result callback fired, and plain() turns parsed JSON into the maps and lists the
 * handlers read. started() drains what Robolectric recorded for the activity. notify() posts a
 * message whose reply action is a broadcast PendingIntent, so a reply shows up as a recorded
 * broadcast that repliesSent() reads back. Both started() and notify() clear broadcasts first, so
 * each reply is reported once.
 */
package okakit.autocallreceiver

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import whatsapp.WhatsAppReplyService
import java.io.File
import java.util.Base64

/**
 * The start: plays the Dart side against MainActivity as Android starts it, with Robolectric as the host.
 * `mvn -q test -Dtest=DartSide -Dcalls=FILE` (example.calls when none is given) reads FILE a line at a time:
 * `CHANNEL METHOD {json}` sends a call and prints the reply and what it started, `file PATH` writes a small
 * image, and `notify PACKAGE TEXT` hands WhatsAppReplyService a message; `${cache}` is the app's cache folder.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun play() {
        // setup() runs create, start and resume, so configureFlutterEngine has registered every
        // channel before the first line is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(System.getProperty("calls") ?: "example.calls").forEachLine { raw ->
            val line = raw.replace("\${cache}", activity.cacheDir.path)
            // Skips blank lines and lines that start with #.
            if (line.isBlank() || line.startsWith("#")) return@forEachLine
            println("> $line")
            // limit = 3 keeps the JSON, or a notify text, whole even when it contains spaces:
            // `share sendImage {"a": 1}` splits into share, sendImage and the JSON.
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "file" -> File(words[1]).writeBytes(Base64.getDecoder().decode(PNG))
                "notify" -> println(notify(words[1], words[2])?.let { "reply sent: $it" } ?: "no reply sent")
                else -> {
                    // With no third word, the call carries null arguments.
                    val arguments = words.getOrNull(2)?.let { plain(JSONObject(it)) }
                    println(activity.call(words[0], words[1], arguments))
                    started(activity).forEach { println("  $it") }
                }
            }
        }
    }
}

/** A 1x1 PNG. */
private const val PNG =
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

/** Sends a call over a channel that MainActivity registered, and returns the reply as the Dart side sees it. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): String {
    // This stays "no reply" when the handler answers later or never, because only a reply given
    // before send() returns is caught.
    var reply = "no reply"
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}

/** JSON as Flutter's codec hands it over: objects as maps, arrays as lists. */
fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}

/**
 * What the last call started: activities (a permission request among them) and services, which are brought
 * up as Android would; then each reply that went out through a notification's reply action.
 */
fun started(activity: MainActivity): List<String> {
    val shadow = shadowOf(activity)
    val application = shadowOf(activity.application)
    val lines = mutableListOf<String>()
    // nextStartedActivityForResult removes each entry it returns, so the sequence ends at null and
    // a later started() sees none of them again.
    generateSequence { shadow.nextStartedActivityForResult }
        .forEach { lines += "activity ${describe(it.intent)} requestCode=${it.requestCode}" }
    // Cleared after the activities are read and before the services start, so the replies
    // collected at the end are only those sent while these services run.
    application.clearBroadcastIntents()
    generateSequence { shadow.nextStartedService }.forEach { intent ->
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        // The service is really created and given its start intent, so its onStartCommand runs and
        // may post a foreground notification or send a reply.
        val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
        val title = shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)
        lines += "service ${describe(intent)}" + (title?.let { " foreground: $it" } ?: "")
    }
    repliesSent().mapTo(lines) { "reply sent: $it" }
    return lines
}

/**
 * Prints the action (or the class name), the package, the data, the sorted extras and the new-task
 * flag, skipping absent or empty parts and comma-joining array extras. Example:
 * "android.settings.action.MANAGE_OVERLAY_PERMISSION data=package:okakit.autocallreceiver".
 */
@Suppress("DEPRECATION")
private fun describe(intent: Intent): String = listOfNotNull(
    intent.action ?: intent.component?.className,
    intent.`package`?.let { "package=$it" },
    intent.data?.let { "data=$it" },
    intent.extras?.let { extras ->
        extras.keySet().sorted().joinToString(" ") { key ->
            "$key=" + extras.get(key).let { if (it is Array<*>) it.joinToString() else it }
        }
    },
    "new task".takeIf { intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 }
).filter { it.isNotEmpty() }.joinToString(" ")

/**
 * Hands WhatsAppReplyService a message notification from the package, carrying a reply action, as Android
 * does; returns the reply that went out, or null.
 */
fun notify(packageName: String, text: String): String? {
    val context = RuntimeEnvironment.getApplication()
    // The PendingIntent is mutable so that the fill-in intent built by addResultsToIntent can
    // carry the reply text into the broadcast.
    val replyIntent = PendingIntent.getBroadcast(context, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
    val action = Notification.Action.Builder(null, "Reply", replyIntent)
        .addRemoteInput(RemoteInput.Builder("text").build())
        .build()
    val notification = Notification.Builder(context, "messages").setContentText(text).addAction(action).build()
    // A fresh service on each call, so onCreate's restore runs whenever QA_MAP is empty.
    val service = Robolectric.setupService(WhatsAppReplyService::class.java)
    // Cleared right before posting, so the first recorded broadcast is this message's reply.
    shadowOf(context).clearBroadcastIntents()
    service.onNotificationPosted(
        StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0)
    )
    // Null when the service sent nothing, for example for the wrong package or an empty answer.
    return repliesSent().firstOrNull()
}

/** The texts sent through the reply actions of the notify() messages since the broadcasts were cleared. */
private fun repliesSent() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.mapNotNull {
    // Broadcasts without remote-input results drop out here. "text" is the result key notify()
    // gives its RemoteInput.
    RemoteInput.getResultsFromIntent(it)?.getCharSequence("text")?.toString()
}
