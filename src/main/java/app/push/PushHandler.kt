/*
 * Dispatches a push payload by its Type field. AutoDownload hands the Content string and PushId to
 * AutoDownloadHandler, and OpenUrl parses Content as JSON and shows a notification through
 * NotificationHelper. Any other type does nothing.
 */
package app.push

import android.content.Context
import autodownload.AutoDownloadHandler
import org.json.JSONObject

class PushHandler {

    fun handleMessage(
        json: JSONObject, context: Context, showNotification: Boolean = true
    ) {
        // A missing Content or Type, or a malformed OpenUrl payload, throws JSONException, which
        // the empty catch swallows, so a bad message is silently dropped.
        try {

            val content = json.getString("Content")
            val type = json.getString("Type")
            var pushId = ""
            // PushId is optional and stays empty when absent.
            if(json.has("PushId")){
                pushId = json.getString("PushId")
            }
            if (type == "AutoDownload") {
                AutoDownloadHandler().start(context,content,pushId,false)
            } else if (type == "OpenUrl") {
                showOpenUrlNotification(context, content )
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * content is itself a JSON string. Title, Description and Url are required; LargeIcon and
     * BigPicture are optional.
     */
    private fun showOpenUrlNotification(
        context: Context, content: String
    ) {
        val jObject = JSONObject(content)
        val title = jObject.getString("Title")
        val desc = jObject.getString("Description")
        val url = jObject.getString("Url")
        var largeIcon: String? = null
        if (jObject.has("LargeIcon")) {
            largeIcon = jObject.getString("LargeIcon")
        }
        var bigPicture: String? = null
        if (jObject.has("BigPicture")) {
            bigPicture = jObject.getString("BigPicture")
        }
        NotificationHelper().show(context, title, desc, url, largeIcon, bigPicture)
    }


}
