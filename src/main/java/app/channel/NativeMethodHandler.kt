/*
 * Routes Flutter method-channel calls to Android actions, with one handler instance serving one
 * channel chosen by the kind passed at construction. Kind 0 covers dialer role, database path,
 * call service and overlay permission; 1 covers the WhatsApp services and reply table; 2 shares an
 * image to one of two WhatsApp packages; any other kind handles only the SMS permission request.
 * State is shared with other code through NativeDatabase.dbPath, the static fields of
 * WhatsAppReplyService and the "wa_auto_reply_prefs" preferences. Most branches reply through
 * result once their work is started, and names that a channel does not know get notImplemented.
 */
package app.channel

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import database.NativeDatabase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okakit.autocallreceiver.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import whatsapp.WhatsAppReplyService
import whatsapp.WhatsAppService
import java.io.File

/**
 * The kind value is fixed for the life of the handler, so registering one channel needs its own
 * instance built with the matching number.
 */
class NativeMethodHandler(
    private val activity: MainActivity,
    private val kind: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Running the body inside with(activity) makes bare calls such as getSystemService,
     * packageName, applicationContext and contentResolver resolve against the activity.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = with(activity) {
        when (kind) {

            // 🟩 Native Channel
            0 -> {
                when (call.method) {

                    "requestDefaultDialer" -> {
                        activity.requestDefaultDialer()
                        result.success(true)
                    }

                    "setDbPath" -> {
                        // A missing path leaves the previous dbPath in place, but the call still
                        // reports success.
                        val path = call.argument<String>("path")
                        if (path != null) {
                            NativeDatabase.dbPath = path
                            Log.d("NativeDB", "Database path set: $path")
                        }
                        result.success(true)
                    }

                    "setDefaultDialer" -> {
                        // This name does the same work as requestDefaultDialer, so either name
                        // from Dart starts the same role request.
                        activity.requestDefaultDialer()
                        result.success(true)
                    }

                    "checkIfDefaultDialer" -> {
                        val telecom =
                            getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                        // defaultDialerPackage is null when no dialer holds the role, and the
                        // comparison then gives false.
                        val isDefault = telecom.defaultDialerPackage == packageName
                        result.success(isDefault)
                    }

                    "startCallService" -> {

                        // Both values are sent as strings and go into the intent as string extras,
                        // so the service must read them with getStringExtra; a call with neither
                        // argument sends priority "5" and sim "0".
                        val priorityString =
                            call.argument<String>("priority") ?: "5"
                        val sim =
                            call.argument<String>("sim") ?: "0"

                        val intent = Intent(activity, CallService::class.java)
                        intent.putExtra("priority", priorityString)
                        intent.putExtra("sim", sim)

                        try {
                            // From Android O the service is started as a foreground service,
                            // because background starts are restricted there, and the service must
                            // then call startForeground soon after it starts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(activity, intent)
                            } else {
                                activity.startService(intent)
                            }
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("SERVICE", "Failed to start call service", e)
                            result.error("SERVICE_START_FAILED", e.message, null)
                        }
                    }

                    "requestOverlayPermission" -> {

                        // The settings screen is opened only when the permission is missing; the
                        // true reply means the request was handled, not that the permission is
                        // granted.
                        if (!Settings.canDrawOverlays(activity)) {
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName)
                            )
                            activity.startActivityForResult(
                                intent,
                                activity.OVERLAY_REQUEST_CODE
                            )
                        }
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

            // 🟩 WhatsApp Channel
            1 -> {
                when (call.method) {
                    "startWhatsAppService" -> {
                        val intent = Intent(activity, WhatsAppService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(activity, intent)
                        } else {
                            activity.startService(intent)
                        }
                        result.success(true)
                    }

                    "setQAMap" -> {
                        val qaList =
                            call.argument<List<Map<String, Any>>>("qa_list") ?: emptyList()

                        // When Dart leaves out wa_type, the active WhatsApp value becomes 1.
                        val waType =
                            call.argument<Int>("wa_type") ?: 1

                        // The map and default message are reset before the loop so entries from an
                        // earlier call do not survive and a list with no default item leaves
                        // DEFAULT_MESSAGE empty.
                        WhatsAppReplyService.QA_MAP.clear()
                        WhatsAppReplyService.DEFAULT_MESSAGE = ""
                        WhatsAppReplyService.ACTIVE_WA = waType

                        for (item in qaList) {
                            // Keys are lowercased and trimmed, so " Price " and "price" land on
                            // the same entry, and a later duplicate question overwrites the
                            // earlier answer.
                            val question =
                                (item["question"] as? String ?: "")
                                    .lowercase().trim()

                            val answer =
                                (item["answer"] as? String ?: "").trim()

                            val isDefault =
                                item["defaultMessage"] as? Boolean ?: false

                            // An item with an empty question adds nothing to the map but can still
                            // set the default message.
                            if (question.isNotEmpty()) {
                                WhatsAppReplyService.QA_MAP[question] = answer
                            }

                            // If more than one item is flagged as default, the last one in the
                            // list wins; for example {"question":"","answer":" Hi
                            // ","defaultMessage":true} sets DEFAULT_MESSAGE to "Hi" and adds no
                            // map entry.
                            if (isDefault) {
                                WhatsAppReplyService.DEFAULT_MESSAGE = answer
                            }
                        }

                        Log.d(
                            "WAListener",
                            "QA Updated → ${WhatsAppReplyService.QA_MAP}"
                        )
                        Log.d(
                            "WAListener",
                            "Default Msg → ${WhatsAppReplyService.DEFAULT_MESSAGE}"
                        )
                        Log.d(
                            "WAListener",
                            "Active WhatsApp → ${WhatsAppReplyService.ACTIVE_WA}"
                        )

                        // ✅ Persist the QA list in SharedPreferences
                        try {
                            // The raw list is saved as Dart sent it, not the lowercased and
                            // trimmed keys, so any code reading it back must apply the same
                            // normalisation.
                            val jsonArray = JSONArray()
                            for (item in qaList) {
                                jsonArray.put(JSONObject(item))
                            }

                            val prefs = activity.applicationContext
                                .getSharedPreferences("wa_auto_reply_prefs", Context.MODE_PRIVATE)

                            // apply writes asynchronously; the in-memory map is already updated at
                            // this point, so a save failure is only logged and the call still
                            // returns true.
                            prefs.edit()
                                .putInt("active_wa", waType)
                                .putString("qa_list", jsonArray.toString())
                                .apply()
                        } catch (e: Exception) {
                            Log.e("WAListener", "Persisted QA save error: ${e.message}", e)
                        }

                        result.success(true)
                    }

                    "openNotificationAccess" -> {
                        val intent =
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        // NEW_TASK is added so the settings screen opens in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    }

                    "sendTestReply" -> {
                        val msg =
                            call.argument<String>("text") ?: "Hello!"

                        val intent =
                            Intent(
                                activity,
                                WhatsAppReplyService::class.java
                            )
                        // The text goes to WhatsAppReplyService as the "manual_reply" extra, and
                        // Dart receives the string "sent" rather than a boolean once the start
                        // call returns.
                        intent.putExtra(
                            "manual_reply",
                            msg
                        )
                        activity.startService(intent)
                        result.success("sent")
                    }

                    else -> result.notImplemented()
                }
            }

            // 🟩 Share Channel
            2 -> {
                when (call.method) {
                    "sendImage" -> {
                        val phone = call.argument<String>("phone") ?: ""
                        val imagePath = call.argument<String>("path") ?: ""
                        val message = call.argument<String>("message") ?: ""

                        try {
                            val file = File(imagePath)
                            // result.error returns Unit, so return@with both sends the error and
                            // leaves the lambda before any URI is built.
                            if (!file.exists()) return@with result.error(
                                "FILE_NOT_FOUND",
                                "Image not found at $imagePath",
                                null
                            )

                            // The authority is the package name plus ".fileProvider";
                            // getUriForFile throws when no provider with that authority is
                            // declared or the file lies outside its configured paths, and the
                            // catch below turns that into an "ERROR" reply.
                            val uri: Uri = FileProvider.getUriForFile(
                                activity,
                                applicationContext.packageName + ".fileProvider",
                                file
                            )

                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_TEXT, message)
                                clipData = ClipData.newUri(contentResolver, "bill_image", uri)
                                putExtra("jid", "${phone.replace("+", "")}@s.whatsapp.net")
                                // setPackage limits the intent to this one app, so if it is not
                                // installed startActivity throws and the catch reports "ERROR".
                                setPackage("com.whatsapp")
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            // Read access is granted both through the intent flag with clipData
                            // and directly to the package, so the receiving app can open the
                            // content URI.
                            activity.grantUriPermission(
                                "com.whatsapp",
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("ERROR", e.message, null)
                        }
                    }

                    "sendImageToBusiness" -> {
                        // Same flow as sendImage, only aimed at the package com.whatsapp.w4b;
                        // changes to one branch usually need the same change in the other.
                        val phone = call.argument<String>("phone") ?: ""
                        val imagePath = call.argument<String>("path") ?: ""
                        val message = call.argument<String>("message") ?: ""

                        try {
                            val file = File(imagePath)
                            if (!file.exists()) return@with result.error(
                                "FILE_NOT_FOUND",
                                "Image not found at $imagePath",
                                null
                            )

                            val uri: Uri = FileProvider.getUriForFile(
                                activity,
                                applicationContext.packageName + ".fileProvider",
                                file
                            )

                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_TEXT, message)
                                clipData = ClipData.newUri(contentResolver, "bill_image", uri)
                                putExtra("jid", "${phone.replace("+", "")}@s.whatsapp.net")
                                setPackage("com.whatsapp.w4b")
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }

                            activity.grantUriPermission(
                                "com.whatsapp.w4b",
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )

                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("ERROR", e.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                // SMS Channel
                if (call.method == "requestSmsPermission") {
                    // As with the overlay case, the reply is true whether the permission was
                    // already granted or only requested, so Dart must check the outcome
                    // separately.
                    if (ContextCompat.checkSelfPermission(
                            activity,
                            android.Manifest.permission.SEND_SMS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The result of this request arrives in the activity's
                        // onRequestPermissionsResult under request code 1010, not in this handler.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(android.Manifest.permission.SEND_SMS),
                            1010
                        )
                        Log.d("SMS", "Requesting SMS Permission")
                    } else {
                        Log.d("SMS", "SMS Permission already granted")
                    }
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
