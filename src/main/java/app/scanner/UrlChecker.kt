package app.scanner

import android.app.Activity
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Checks the server address before a request and sends the synchronous requests of BraroFenService.
 */
object UrlChecker {

    /**
     * The service has one address, so a well-formed URL is kept as it is; a malformed one throws
     * MalformedURLException to the caller.
     */
    fun isServerReachableAndChangeURL(activity: Activity?, url: String?): String {
        return URL(url).toString()
    }

    /**
     * Sends json by POST (GET when it is blank) with the user's Basic credentials, and returns the
     * reply body. A reply other than 200 throws IOException "HTTP error code: N", as NetworkFragment
     * does. internalOnly is true when the configuration allows only the internal address, which is the
     * only one the service has.
     */
    @Throws(IOException::class)
    fun sendRequest(url: String, json: String?, userName: String?, password: String?, internalOnly: Boolean): String {
        val serverUrl = URL(isServerReachableAndChangeURL(null, url))
        val connection = serverUrl.openConnection() as HttpURLConnection
        try {
            if (connection is HttpsURLConnection)
                connection.sslSocketFactory = TlsSocketFactory()
            connection.readTimeout = 10000
            connection.connectTimeout = 10000
            if (userName != null && password != null) {
                val credentials = Base64.encodeToString("$userName:$password".toByteArray(), Base64.NO_WRAP)
                connection.setRequestProperty("Authorization", "Basic $credentials")
            }
            if (json.isNullOrBlank()) {
                connection.requestMethod = "GET"
            } else {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-type", "application/json")
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP error code: $responseCode")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
