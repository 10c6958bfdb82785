/*
 * Talks to the backend over HttpURLConnection: fetch performs a GET and returns the body as text,
 * and sendToken POSTs a push token as JSON. Both send a DeviceId header taken from App plus an
 * AppVersion header. Both route failures to AnalyticsLogger.reportError instead of throwing. The
 * endpoints live in mutable companion fields, so changing them affects every later call from any
 * instance.
 */
package app.push

import com.torneza.App
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class ApiClient {

    companion object {
        // The API addresses; a host can point them at another server.
        var tokenUrl = "https://api.moviehub.example/api/device/token"
        var downloadLinkUrl = "https://api.streamsite.example/api/content/getDownloadLink?contentId="
    }

    fun fetch(urlStr: String): String? {
        var http: HttpURLConnection? = null
        // Every return from inside this try, including the early null for a bad status, still
        // passes through finally, so the connection is disconnected on each path.
        return try {
            val url = URL(urlStr)

            http = url.openConnection() as HttpURLConnection
            http.requestMethod = "GET"
            http.setRequestProperty("Content-length", "0")
            http.setRequestProperty("DeviceId", App.deviceId)
            http.setRequestProperty("AppVersion", "1.16.0b")

            http.useCaches = false
            http.allowUserInteraction = false
            http.connectTimeout = 30000
            http.readTimeout = 30000
            http.connect()

            val statusCode = http.responseCode
            // Only 300 through 500 inclusive count as reportable. A 404 reads the error body,
            // reports it and returns null, while a 503 returns null without reporting anything.
            val isErrorStatus = statusCode in 300..500

            if (statusCode != 200 && statusCode != 201) {
                if (isErrorStatus) {
                    // Falls back to inputStream when errorStream is null; if that read throws, the
                    // IOException branch below reports it and returns null.
                    val reader =
                        BufferedReader(InputStreamReader(http.errorStream ?: http.inputStream, Charsets.UTF_8))
                    AnalyticsLogger().reportError(reader.readText())
                }
                return null
            }


            // The data event fires once the status is accepted but before the body is read, so it
            // is logged even if reading then fails.
            AnalyticsLogger().sendGetDataEvent()


            val reader = BufferedReader(InputStreamReader(http.inputStream, Charsets.UTF_8))
            val result: String = reader.readText()
            return result
        } catch (e: MalformedURLException) {
            logFailure(e)
            return null
        } catch (e: IOException) {
            logFailure(e)
            return null
        } finally {
            closeConnection(http)
        }
    }

    /**
     * Returns true in every case except a 200 response whose body is exactly the text false.
     * Non-200 responses report the body, and exceptions report themselves, and both also return
     * true.
     */
    fun sendToken(token: String): Boolean {
        try {
            val url = URL(tokenUrl)
            // Create JSONObject here
            val jsonParam = JSONObject()
            jsonParam.put("Token", token)
            jsonParam.put("Provider", "Firebase")

            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.useCaches = false
            con.doOutput = true
            con.instanceFollowRedirects = false
            con.connectTimeout = 30000
            con.readTimeout = 30000
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json")
            con.setRequestProperty("charset", "utf-8")
            con.setRequestProperty("DeviceId", App.deviceId)
            con.setRequestProperty("AppVersion", "1.16.0b")

            val wr = DataOutputStream(con.outputStream)
            wr.writeBytes(jsonParam.toString())
            wr.flush()
            wr.close()

            val responseCode = con.responseCode
            // errorStream is null when there is no error body, so this one expression reads
            // whichever stream holds the response.
            val reader = BufferedReader(InputStreamReader(con.errorStream ?: con.inputStream, Charsets.UTF_8))
            val result: String = reader.readText()

            if (responseCode == 200) {
                con.disconnect()
                return result == "false"
            } else {
                AnalyticsLogger().reportError("Result from sendToken $result")
                con.disconnect()
                return true
            }
        } catch (exp: Exception) {
            AnalyticsLogger().reportError(exp.toString())
            println("Erorr $exp")
            return true
        }
    }

    private fun closeConnection(http: HttpURLConnection?) {
        try {
            http?.disconnect()
        } catch (e: Exception) {
            logFailure(e)
        }
    }

    private fun logFailure(t: Throwable) {
        AnalyticsLogger().reportError(t.toString())
        println(t.message)
    }
}
