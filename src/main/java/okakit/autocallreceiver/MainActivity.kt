/*
 * Hosts the Flutter UI and, once the engine is configured, hooks four method channels to
 * NativeMethodHandler instances. It can also ask the system to make this package the default phone
 * app, tagging the request so its result can be matched.
 */
package okakit.autocallreceiver

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.TelecomManager
import app.channel.NativeMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Public, unlike the dialer code; the tests see the overlay settings screen started with
     * request code 1002.
     */
    val OVERLAY_REQUEST_CODE = 1002
    private val DIALER_REQUEST_CODE = 1001

    /** Asks the user to make this app the default phone app. */
    fun requestDefaultDialer() {
        // From Q (API 29) the dialer role is requested through RoleManager; older releases get
        // TelecomManager's change-dialer screen naming this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
            startActivityForResult(
                roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER),
                DIALER_REQUEST_CODE
            )
        } else {
            val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
            startActivityForResult(intent, DIALER_REQUEST_CODE)
        }
    }

    /**
     * The kind follows the list index, so native is 0, whatsapp 1, share 2 and sms 3; reordering
     * the list changes what each channel answers.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The handler's kind follows the channel's place in this list.
        listOf("native", "whatsapp", "share", "sms").forEachIndexed { kind, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(NativeMethodHandler(this, kind))
        }
    }
}
