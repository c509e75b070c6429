/*
 * Exercises the whatsapp channel together with WhatsAppReplyService. setQAMap fills the service's
 * companion state and its shared preferences, and notify() posts messages to a fresh service to
 * see which reply goes out. The companion fields are process-wide, so each test sets them through
 * setQAMap, or directly, before relying on them.
 */
package okakit.autocallreceiver

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import whatsapp.WhatsAppReplyService
import whatsapp.WhatsAppReplyService.Companion.QA_MAP

@RunWith(RobolectricTestRunner::class)
class WhatsAppChannelTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * wa_type picks the active app: 1 for com.whatsapp, 2 for com.whatsapp.w4b.
     */
    private fun setQAMap(waType: Int, vararg items: Map<String, Any>) =
        activity.call("whatsapp", "setQAMap", mapOf("wa_type" to waType, "qa_list" to items.toList()))

    /**
     * Padded and mixed-case: the map stores "price?" -> "100", while the preferences keep the raw
     * strings.
     */
    private val price = mapOf("question" to " Price? ", "answer" to " 100 ")
    /**
     * The empty question keeps this item out of QA_MAP, and the flag makes its answer the default.
     */
    private val callBack = mapOf("question" to "", "answer" to "Call you back", "defaultMessage" to true)

    @Test
    fun whatsAppServiceRunsInTheForeground() {
        assertEquals("success true", activity.call("whatsapp", "startWhatsAppService"))
        assertEquals(listOf("service whatsapp.WhatsAppService foreground: WhatsApp auto reply is running"), started(activity))
    }

    @Test
    fun setQAMapReplacesTheRepliesAndSavesThem() {
        setQAMap(1, mapOf("question" to "old", "answer" to "gone"), callBack)
        assertEquals("success true", setQAMap(2, price))
        // The second call replaced the state rather than merging into it: "old" and the default
        // answer are gone.
        assertEquals(mapOf("price?" to "100"), QA_MAP)
        assertEquals("" to 2, WhatsAppReplyService.DEFAULT_MESSAGE to WhatsAppReplyService.ACTIVE_WA)
        val prefs = activity.getSharedPreferences("wa_auto_reply_prefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("active_wa", 0))
        assertEquals("""[{"question":" Price? ","answer":" 100 "}]""", prefs.getString("qa_list", null))
    }

    @Test
    fun theActiveWhatsAppGetsTheAnswerElseTheDefault() {
        setQAMap(1, price)
        // " PRICE? " is lowercased and trimmed before the lookup.
        assertEquals("100", notify("com.whatsapp", " PRICE? "))
        // No default item was sent, so an unmatched message gets no reply.
        assertNull("no default", notify("com.whatsapp", "Hello"))
        assertNull("not the active WhatsApp", notify("com.whatsapp.w4b", "price?"))
        setQAMap(2, price, callBack)
        assertEquals("Call you back", notify("com.whatsapp.w4b", "Hello"))
        assertNull("not the active WhatsApp", notify("com.whatsapp", "price?"))
    }

    @Test
    fun notificationAccessOpensInANewTask() {
        assertEquals("success true", activity.call("whatsapp", "openNotificationAccess"))
        assertEquals(
            listOf("activity android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS new task requestCode=-1"),
            started(activity)
        )
    }

    @Test
    fun testReplyGoesThroughTheLastReplyAction() {
        // Cleared so the first call has nothing to reply through: the service starts with
        // manual_reply=Hello! but sends nothing.
        WhatsAppReplyService.LAST_REPLY_ACTION = null
        assertEquals("success sent", activity.call("whatsapp", "sendTestReply"))
        assertEquals(listOf("service whatsapp.WhatsAppReplyService manual_reply=Hello!"), started(activity))
        // With no items there is nothing to answer, so notify() only records the reply action of
        // "Hi".
        setQAMap(1)
        notify("com.whatsapp", "Hi")
        assertEquals("success sent", activity.call("whatsapp", "sendTestReply", mapOf("text" to "Test")))
        assertEquals("reply sent: Test", started(activity).last())
    }

    @Test
    fun savedRepliesAreRestoredWhenTheServiceStartsEmpty() {
        setQAMap(2, price, callBack)
        // Clearing the companion state mimics a restarted process. notify()'s fresh service
        // restores active_wa 2 and both replies from the preferences in onCreate.
        QA_MAP.clear()
        WhatsAppReplyService.DEFAULT_MESSAGE = ""
        WhatsAppReplyService.ACTIVE_WA = 1
        assertEquals("100", notify("com.whatsapp.w4b", "price?"))
        assertEquals("Call you back", notify("com.whatsapp.w4b", "Hello"))
    }
}
