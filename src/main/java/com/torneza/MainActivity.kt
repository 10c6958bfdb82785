/*
 * Hosts the Flutter UI and bridges it to native logging and push handling. configureFlutterEngine
 * registers the plugins, routes calls on the sentry channel to AnalyticsLogger, and creates a
 * second channel that sends notification broadcasts into Dart. The broadcast receiver for that
 * channel exists only between onResume and onPause. onCreate initializes the shared preferences
 * store, retries a pending token upload on a background thread, and replays a stored notification
 * payload through PushHandler. The preference keys are the same strings that
 * CustomFirebaseMessagingService writes.
 */
package com.torneza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.torneza.downloader.FlutterDownloaderPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONException
import org.json.JSONObject
import plugin.AppPlugin
import app.push.AnalyticsLogger
import app.push.ApiClient
import app.push.PreferencesManager
import app.push.PushHandler

class MainActivity() : FlutterActivity(){
    private lateinit var downloaderPlugin: FlutterDownloaderPlugin

    private val sentryChannelName = "com.torneza/sentry"
    private val pushPoleChannelName = "com.torneza/pushpolenotification"

    private var pushPoleNotificationReceiver: PushPoleNotificationReceiver? = null
    private var pushPoleChannel: MethodChannel? = null


    /**
     * Maps each Dart method name to an AnalyticsLogger call and answers "Success" afterwards. A
     * null log in sendLog is the only case that returns an error.
     */
    private fun handleSentryCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "sendLog" -> {
                val data = call.argument<String>("log")
                if (data == null) {
                    result.error("invalid_data ", "Log is null!", null)
                    return
                }
                AnalyticsLogger().reportError(data)
            }

            "sendLogStackTrace" -> {
                val message = call.argument<String>("message")
                val stackTrace = call.argument<String>("stackTrace")
                AnalyticsLogger().reportError("$message\n$stackTrace")
            }

            "firebase" -> {
                val params = call.argument<String>("params")
                val key = call.argument<String>("key")
                if (key != null && key.isNotEmpty())
                    // The event is logged only when key is present and non-empty. Otherwise the
                    // call is silently skipped but still answered with success.
                    AnalyticsLogger().logEvent(key, params.toString())
            }

            else -> return
        }
        result.success("Success")
    }

    /**
     * Runs on the thread started in onCreate. It stores sendToken's result as the new resend flag,
     * just as the upload in CustomFirebaseMessagingService does.
     */
    private fun resendTokenInBackground(token: String) {
        val needTo = ApiClient().sendToken(token)
        PreferencesManager.getInstance()?.putBoolean(NEED_TO_RESEND_TOKEN, needTo)
    }

    /**
     * Does nothing while pushPoleChannel is still null. The receiver is registered as not exported
     * and listens only for the package-scoped ReceivePush action.
     */
    private fun registerPushReceiver(context: Context) {
        val channel = pushPoleChannel

        if (channel != null) {
            val filter = IntentFilter()
            filter.addAction(context.packageName + ".ReceivePush")
            pushPoleNotificationReceiver = PushPoleNotificationReceiver(channel)
            ContextCompat.registerReceiver(
                context,
                pushPoleNotificationReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Unregisters only when a channel exists and a receiver was created, mirroring the check in
     * registerPushReceiver.
     */
    private fun unregisterPushReceiver(context: Context) {
        if (pushPoleChannel != null) {
            val receiver = pushPoleNotificationReceiver
            if (receiver != null) {
                context.unregisterReceiver(receiver)
            }
        }
    }

    /**
     * The sentry channel accepts calls from Dart. pushPoleChannel gets no handler and is used only
     * to call into Dart from PushPoleNotificationReceiver.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        downloaderPlugin = FlutterDownloaderPlugin(applicationContext, lifecycle,
            flutterEngine.dartExecutor
        )
        flutterEngine.plugins.add(AppPlugin())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, sentryChannelName)
            .setMethodCallHandler { call, result ->
                handleSentryCall(call, result)
            }

        pushPoleChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pushPoleChannelName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the same store name as FLUTTER_PREF in CustomFirebaseMessagingService, so both read
        // and write the same entries. Unlike the service, it calls init without checking for an
        // existing instance.
        PreferencesManager.init(applicationContext, "FlutterSharedPreferences", Context.MODE_PRIVATE)

        // تکمیل حلقه ارسال توکن
        val prefs = PreferencesManager.getInstance()
        val needResend = prefs?.getBoolean(NEED_TO_RESEND_TOKEN, false)
        val token = prefs?.getString(TOKEN_FIREBASE, "")
        // A true flag means an earlier sendToken did not clear it. The upload is repeated off the
        // main thread.
        if (needResend != null && needResend == true && token != null) {
            Thread {
                resendTokenInBackground(token)
            }.start()
        }

        // تکمیل حلقه فانکشن هندلینگ نوتیف
        val notificationString =
            PreferencesManager.getInstance()?.getString(PUSH_NOTIFICATION_DATA, "")
        val deliverNotification = PreferencesManager.getInstance()
            ?.getBoolean(PUSH_NOTIFICATION_CHECK_DATA_AGAIN, false)
        // Replays the saved payload only when PUSH_NOTIFICATION_CHECK_DATA_AGAIN is true. It
        // passes false as the third argument, unlike the two-argument call in the service.
        if (deliverNotification != null && deliverNotification == true && notificationString != null) {
            val pushHandler = PushHandler()
            val json = JSONObject(notificationString)
            pushHandler.handleMessage(json, applicationContext, false)
        }
    }

    /**
     * Broadcasts that arrive while the activity is paused find no receiver and are not forwarded
     * to Dart.
     */
    override fun onPause() {
        unregisterPushReceiver(this)
        super.onPause()
    }

    override fun onResume() {
        registerPushReceiver(this)
        super.onResume()
    }

    /**
     * Wraps the broadcast's data extra into a JSON string and sends it to Dart. For example, data
     * {"id":1} is sent as {"data":{"id":1}}. If the extra is missing, putting null removes the key
     * and "{}" is sent. If parsing fails, the empty object is sent as well.
     */
    class PushPoleNotificationReceiver(private val channel: MethodChannel) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val intentAction = intent.action ?: ""
            if (intentAction == context.packageName + ".ReceivePush") {
                val messageInfo = JSONObject()
                try {
                    val data = intent.getStringExtra("data")
                    messageInfo.put("data", if (data != null) JSONObject(data) else null)
                } catch (e: JSONException) {
                    println("Failed to parse notification")
                }

                channel.invokeMethod("Torneza#onNotificationReceived", messageInfo.toString())
            }
        }
    }

    /**
     * These key strings match those in CustomFirebaseMessagingService, so the token, resend flag
     * and payload it stores are the ones read here.
     */
    companion object {
        private const val NEED_TO_RESEND_TOKEN = "need_to_resend_token"
        private const val TOKEN_FIREBASE = "token_firebase"
        private const val PUSH_NOTIFICATION_DATA = "push_notification_data"
        private const val PUSH_NOTIFICATION_CHECK_DATA_AGAIN = "push_notification_check_data_again"
    }
}
