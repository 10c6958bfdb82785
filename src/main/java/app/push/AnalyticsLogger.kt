/*
 * Sends named analytics events through App.analytics, each with a small bundle built by
 * BundleBuilder, and reports error text to AppMetrica. The class holds no state, so creating a
 * fresh instance per call, as ApiClient does, behaves the same as sharing one. The download
 * lifecycle methods choose between two event names using isAutoDownload and attach only the
 * content ID. The auto-download data events carry a single url entry and no ID.
 */
package app.push

import analytics.BundleBuilder
import com.torneza.App
import com.yandex.metrica.YandexMetrica

class AnalyticsLogger {
    /**
     * The three auto-download data events below share one bundle shape, a single "url" key with a
     * fixed value, so only the event name tells them apart.
     */
    fun sendFirstErrorEvent() {
        App.analytics.logEvent("first_error_auto_download",
            BundleBuilder().apply { put("url","") }.build())
    }
    fun sendGetDataEvent(){
        App.analytics.logEvent("get_data_auto_download",
            BundleBuilder().apply { put("url","") }.build())
    }
    fun sendLatestErrorEvent(){
        App.analytics.logEvent("latest_error_auto_download",
            BundleBuilder().apply { put("url","") }.build())
    }
    /**
     * Each download method from here on maps the flag to one of two event names. For example,
     * sendCompletedDownloadEvent("42", true) logs completed_auto_download with contentId "42", and
     * with false it logs completed_download with the same bundle.
     */
    fun sendCompletedDownloadEvent(
            contentId : String,
        isAutoDownload : Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("completed_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("completed_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    fun sendDeleteDownloadEvent(
         contentId: String,
        isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("delete_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("delete_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    fun sendFailedDownloadEvent(
         contentId: String,
        isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("failed_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("failed_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    fun sendPauseDownloadEvent(
        contentId: String,
        isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("pause_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("pause_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    /**
     * This is the only event here with two keys; pushId and contentId are passed through
     * unchanged.
     */
    fun sendReceivedPushEvent(
        pushId: String,
        contentId: String
    ){
        App.analytics.logEvent("received_push",BundleBuilder().apply {
            put("pushId",pushId)
            put("contentId",contentId) }.build())
    }
    fun sendResumeDownloadEvent(
        contentId: String,
            isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("resume_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("resume_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    fun sendRetryDownloadEvent(
        contentId: String,
        isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("retry_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("retry_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    fun sendStartDownloadEvent(
        contentId: String,
        isAutoDownload: Boolean
    ){
        if(isAutoDownload){
            App.analytics.logEvent("start_auto_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
        else{
            App.analytics.logEvent("start_download",BundleBuilder().apply { put("contentId",
                contentId) }
                .build())
        }
    }
    /**
     * Free-form event: the caller's whole payload goes in as one string under the "params" key, so
     * any structure inside it must already be encoded by the caller.
     */
    fun logEvent(
        eventName: String,
        params: String
    ){
        App.analytics.logEvent(eventName, BundleBuilder().apply { put("params",params) }.build())
    }

    /**
     * Wraps the text in a new Throwable so AppMetrica files it as an unhandled exception with that
     * message. The stack trace belongs to this method, not to the failure being described.
     */
    fun reportError(error: String) {
        try {
            val throwable = Throwable(error)
            YandexMetrica.reportUnhandledException(throwable)
        } catch (exception: Exception) {
            println("appmetrica error ${exception.message}")
        }
    }
}
