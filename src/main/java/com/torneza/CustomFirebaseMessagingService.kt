/*
 * Handles Firebase Cloud Messaging callbacks by passing each one to PushPole first, then doing
 * app-side work in the Flutter shared preferences store. Each incoming message is saved as a JSON
 * string under PUSH_NOTIFICATION_DATA and handed to PushHandler. Each new token is compared with
 * the stored one. A first or changed token is saved, flagged for resend and uploaded on a
 * background thread. The result of that upload then overwrites the flag. initFlutterPrefs runs
 * before either path reads PreferencesManager.getInstance().
 */
package com.torneza

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushpole.sdk.PushPole
import org.json.JSONObject
import app.push.ApiClient
import app.push.PreferencesManager
import app.push.PushHandler

class CustomFirebaseMessagingService : FirebaseMessagingService() {

    private fun initFlutterPrefs () {
        if (PreferencesManager.getInstance() == null) {
            PreferencesManager.init(applicationContext, FLUTTER_PREF, Context.MODE_PRIVATE)
        }
    }

    private fun handleToken(token: String) {
        val prefs = PreferencesManager.getInstance()
        val oldToken = prefs?.getString(TOKEN_FIREBASE, "")
        var uploadThread : Thread ?= null
        // A missing or empty stored token counts as a first registration, and so does a missing
        // preferences instance, since oldToken is then null. An unchanged token leaves
        // uploadThread null, so no upload starts.
        if (oldToken.isNullOrEmpty()) {
            prefs?.putString(TOKEN_FIREBASE, token)
            prefs?.putBoolean(NEED_TO_RESEND_TOKEN, true)
            uploadThread = Thread {
                uploadToken(token, prefs)
            }
        } else if (oldToken != token) {
            prefs!!.putBoolean(NEED_TO_RESEND_TOKEN, true)
            prefs.putString(TOKEN_FIREBASE, token)
            uploadThread = Thread {
                uploadChangedToken(token, prefs)
            }
        }
        uploadThread?.start()
    }

    private fun uploadToken (token: String, prefs: PreferencesManager?) {
        // The Boolean returned by sendToken replaces the resend flag set before the thread
        // started. While it stays true, MainActivity.onCreate retries the upload.
        val needTo = ApiClient().sendToken(token)
        prefs?.putBoolean(NEED_TO_RESEND_TOKEN, needTo)
    }

    private fun uploadChangedToken (token: String, prefs: PreferencesManager) {
        val needTo = ApiClient().sendToken(token)
        prefs.putBoolean(NEED_TO_RESEND_TOKEN, needTo)
    }

    override fun onDeletedMessages() {
        PushPole.k(this).a()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        PushPole.k(this).b(remoteMessage)
        initFlutterPrefs()
        // The message's data map becomes a JSONObject, so the same payload can be stored as text
        // and later rebuilt by MainActivity.onCreate.
        val json = JSONObject(remoteMessage.data)
        PreferencesManager.getInstance()?.putString(PUSH_NOTIFICATION_DATA,json.toString())
        PushHandler().handleMessage(json, applicationContext)
    }

    override fun onMessageSent(msgId: String) {
        PushPole.k(this).c(msgId)
    }

    override fun onNewToken(token: String) {
        PushPole.k(this).d(token)
        initFlutterPrefs()
        handleToken(token)
    }

    override fun onSendError(msgId: String, exception: Exception) {
        PushPole.k(this).e(msgId, exception)
    }


    companion object {

        private const val FLUTTER_PREF = "FlutterSharedPreferences"
        private const val TOKEN_FIREBASE = "token_firebase"
        private const val NEED_TO_RESEND_TOKEN = "need_to_resend_token"
        private const val PUSH_NOTIFICATION_DATA = "push_notification_data"
    }
}
