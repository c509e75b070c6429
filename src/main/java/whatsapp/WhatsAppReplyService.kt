/*
 * Listens for posted notifications from the WhatsApp package that ACTIVE_WA selects and answers
 * each message by firing its reply action with the text from QA_MAP, or else DEFAULT_MESSAGE. The
 * companion fields are process-wide and are written by the whatsapp channel's setQAMap. onCreate
 * reloads them from shared preferences when the map is empty. onStartCommand sends a manual reply
 * through the last action recorded.
 */
package whatsapp

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import org.json.JSONArray

/** Answers WhatsApp messages through their notifications' reply actions. */
class WhatsAppReplyService : NotificationListenerService() {

    companion object {
        /** Lowercased, trimmed question -> answer. */
        val QA_MAP = HashMap<String, String>()
        /**
         * Empty means there is no fallback, so an unmatched message gets no reply.
         */
        var DEFAULT_MESSAGE = ""
        /** 1 answers WhatsApp, 2 WhatsApp Business. */
        var ACTIVE_WA = 1
        /** The reply action of the last message seen, for a manual reply. */
        var LAST_REPLY_ACTION: Notification.Action? = null
    }

    override fun onCreate() {
        super.onCreate()
        // After the app's process was restarted, the map is back to empty: restore what setQAMap saved.
        if (QA_MAP.isEmpty()) restoreQA()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra("manual_reply")
        if (text != null) {
            val action = LAST_REPLY_ACTION
            if (action != null) reply(action, text) else Log.d("WAListener", "No reply action seen yet")
        }
        // Not sticky, because a restart with a null intent would have no text to send.
        return START_NOT_STICKY
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val activePackage = if (ACTIVE_WA == 2) "com.whatsapp.w4b" else "com.whatsapp"
        if (sbn.packageName != activePackage) return
        val notification = sbn.notification
        val action = notification.actions
            ?.firstOrNull { !it.remoteInputs.isNullOrEmpty() } ?: return
        LAST_REPLY_ACTION = action

        val message = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
            ?.toString()?.lowercase()?.trim() ?: return
        // For example, " PRICE? " becomes "price?" and matches a question saved as " Price? ". An
        // empty answer sends nothing.
        val answer = QA_MAP[message] ?: DEFAULT_MESSAGE
        if (answer.isNotEmpty()) reply(action, answer)
    }

    /** Fills the action's remote inputs with the text and fires it, as a user's reply would. */
    private fun reply(action: Notification.Action, text: String) {
        val results = Bundle()
        // Every input gets the same text under its own result key.
        for (input in action.remoteInputs) results.putCharSequence(input.resultKey, text)
        val intent = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, intent, results)
        action.actionIntent.send(this, 0, intent)
        Log.d("WAListener", "Replied → $text")
    }

    private fun restoreQA() {
        val prefs = getSharedPreferences("wa_auto_reply_prefs", MODE_PRIVATE)
        // When nothing is saved, nothing is restored and ACTIVE_WA is left as it was. A malformed
        // saved string makes the JSONArray constructor throw JSONException.
        val list = JSONArray(prefs.getString("qa_list", null) ?: return)
        ACTIVE_WA = prefs.getInt("active_wa", 1)
        // The same rules as setQAMap.
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val question = item.optString("question").lowercase().trim()
            val answer = item.optString("answer").trim()
            if (question.isNotEmpty()) QA_MAP[question] = answer
            // When several items are flagged, the last one wins. A default item with an empty
            // question sets the fallback but stays out of the map.
            if (item.optBoolean("defaultMessage")) DEFAULT_MESSAGE = answer
        }
    }
}
