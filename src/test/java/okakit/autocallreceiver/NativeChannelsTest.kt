/*
 * Checks what each of MainActivity's method channels answers and what it starts. Replies are
 * compared as the strings call() builds, and side effects as the lines started() prints. JUnit
 * makes a new instance for each test, so every test gets its own activity. Process-wide state such
 * as NativeDatabase.dbPath outlives a test, so each test sets what it reads.
 */
package okakit.autocallreceiver

import android.Manifest
import android.telecom.TelecomManager
import app.channel.CallService
import database.NativeDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeChannelsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun eachChannelAnswersItsOwnMethodsAndNoOther() {
        // One method that each channel owns. Every channel must answer its own method and reject
        // an unknown name, and sms must not answer a native method, which shows the channels are
        // not one shared handler.
        val own = mapOf(
            "native" to "setDbPath",
            "whatsapp" to "openNotificationAccess",
            "share" to "sendImage",
            "sms" to "requestSmsPermission"
        )
        for ((channel, method) in own) {
            // Any reply other than notImplemented passes, an error included.
            assertTrue(activity.call(channel, method) != "notImplemented")
            assertEquals("notImplemented", activity.call(channel, "unknown"))
        }
        assertEquals("notImplemented", activity.call("sms", "setDbPath"))
    }

    @Test
    fun bothDialerMethodsAskForTheDialerRole() {
        for (method in listOf("requestDefaultDialer", "setDefaultDialer")) {
            assertEquals("success true", activity.call("native", method))
            // started() drains the request, so single() sees only this call's activity and the
            // second method is checked on its own.
            val request = started(activity).single()
            assertTrue(request, "REQUEST_ROLE" in request && "ROLE_NAME=android.app.role.DIALER" in request)
        }
    }

    @Test
    fun checkIfDefaultDialerComparesWithThisPackage() {
        assertEquals("success false", activity.call("native", "checkIfDefaultDialer"))
        // The check reads the shadow's default-dialer package, so the same call flips to true.
        shadowOf(activity.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(activity.packageName)
        assertEquals("success true", activity.call("native", "checkIfDefaultDialer"))
    }

    @Test
    fun setDbPathWithoutPathKeepsTheOldOne() {
        assertEquals("success true", activity.call("native", "setDbPath", mapOf("path" to "/data/app.db")))
        // An empty map carries no path, so dbPath keeps "/data/app.db" while the call still
        // reports success.
        assertEquals("success true", activity.call("native", "setDbPath", emptyMap<String, Any>()))
        assertEquals("/data/app.db", NativeDatabase.dbPath)
    }

    @Test
    fun callServiceRunsInTheForegroundWithPriorityAndDefaultSim() {
        assertEquals("success true", activity.call("native", "startCallService", mapOf("priority" to "9")))
        // Robolectric only records the start request; building the service with this intent runs
        // onStartCommand, which reads the extras.
        val intent = shadowOf(activity).nextStartedService
        val service = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
        // priority comes from the call, and sim falls back to the field's "0" because none was
        // passed.
        assertEquals("9" to "0", service.priority to service.sim)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun overlaySettingsOpenOnlyWhenNotAllowed() {
        // With the permission already granted nothing starts. Once it is denied, this package's
        // overlay settings open with request code 1002.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("success true", activity.call("native", "requestOverlayPermission"))
        assertEquals(emptyList<String>(), started(activity))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals("success true", activity.call("native", "requestOverlayPermission"))
        assertEquals(
            listOf("activity android.settings.action.MANAGE_OVERLAY_PERMISSION data=package:okakit.autocallreceiver requestCode=1002"),
            started(activity)
        )
    }

    @Test
    fun imagesAreSharedWithEachWhatsAppOnlyFromTheProviderFolders() {
        // One test, as FileProvider keeps the folders it found for the whole process and each test has its own.
        val image = File(activity.cacheDir, "bill.png").apply { writeBytes(byteArrayOf(1)) }
        // A temp file lies outside the cache folder that the provider serves, so sharing it fails
        // with ERROR.
        val outside = File.createTempFile("bill", ".png")
        for ((method, target) in mapOf("sendImage" to "com.whatsapp", "sendImageToBusiness" to "com.whatsapp.w4b")) {
            val arguments = mapOf("phone" to "+91123", "path" to image.path, "message" to "Bill")
            assertEquals("success true", activity.call("share", method, arguments))
            assertEquals(
                listOf(
                    "activity android.intent.action.SEND package=$target " +
                        "android.intent.extra.STREAM=content://okakit.autocallreceiver.fileProvider/cache/bill.png " +
                        "android.intent.extra.TEXT=Bill jid=91123@s.whatsapp.net requestCode=-1"
                ),
                started(activity)
            )
            // A path with no file behind it fails with FILE_NOT_FOUND.
            assertTrue(activity.call("share", method, mapOf("path" to "/no/bill.png")).startsWith("error FILE_NOT_FOUND"))
            assertTrue(activity.call("share", method, mapOf("path" to outside.path)).startsWith("error ERROR"))
        }
    }

    @Test
    fun smsPermissionIsRequestedOnlyWhenNotGranted() {
        // Permissions are set on the application's shadow. A granted SEND_SMS starts nothing, and
        // a denied one leads to a single request with code 1010.
        shadowOf(activity.application).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals("success true", activity.call("sms", "requestSmsPermission"))
        assertEquals(emptyList<String>(), started(activity))
        shadowOf(activity.application).denyPermissions(Manifest.permission.SEND_SMS)
        assertEquals("success true", activity.call("sms", "requestSmsPermission"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), request.requestedPermissions.toList())
        assertEquals(1010, request.requestCode)
    }
}
