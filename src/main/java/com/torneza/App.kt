/*
 * Application subclass that, at process start, caches the device's Android ID in a companion
 * property and then starts PushPole. The companion's analytics getter calls
 * AnalyticsFactory.create(ServiceRoot) on every read rather than holding a stored value.
 */
package com.torneza

import analytics.AnalyticsFactory
import android.annotation.SuppressLint
import android.provider.Settings
import base.BaseApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.pushpole.sdk.PushPole
import services.ServiceRoot

class App : BaseApplication() {

    @SuppressLint("HardwareIds")
    private fun readAndroidId(): String {
        return Settings.Secure.getString(
            this.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    override fun onCreate() {
        super.onCreate()
        App.deviceId = readAndroidId()
        PushPole.initialize(this, true)
    }

    companion object {
        /**
         * Assigned only in onCreate, so reading it before the Application has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var deviceId: String
            private set
        val analytics : FirebaseAnalytics
            get() {
            return AnalyticsFactory.create(ServiceRoot)
        }
    }
}
