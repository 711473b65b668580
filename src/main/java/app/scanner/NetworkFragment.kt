package app.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.PasswordAuthentication
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

/**
 * Implementation of headless Fragment that runs an AsyncTask to fetch data from a
 * network. It also encapsulates a callback that will allow NetworkListener
 * to resume execution on the FragmentActivity.
 *
 * Retaining the fragment instance allows states to be preserved
 * across configuration changes (such as a screen rotation).
 */
class NetworkFragment : Fragment() {
    private var listener : NetworkListener? = null
    private var task : NetworkTask? = null
    private var url: String? = null

    companion object {
        val tag = "NetworkFragment"
        private val urlKey = "UrlKey"

        /**
         * Returns the NetworkFragment registered in the fragment manager, adding a new one
         * that downloads data from url if none exists yet
         */
        fun newInstance(fragmentManager: FragmentManager, url: String): NetworkFragment {
            return fragmentManager
                    .findFragmentByTag(tag) as NetworkFragment?
                    ?: NetworkFragment().also {
                        val args = Bundle()
                        args.putString(urlKey, url)
                        it.arguments = args
                        fragmentManager.beginTransaction().add(it, tag).commit()
                    }
        }
    }

    fun cancelTask() {
        task?.cancel(true)
    }

    fun setUrl(url: String){
        this.url = url
    }

    fun startDownload(data: String?) {
        cancelTask()
        task = NetworkTask(listener)
        task?.execute(url, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as NetworkListener
    }

    /**
     * Set the retain flag to true. This allows the system to keep
     * the fragment instance when a configuration change occurs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRetainInstance(true)
        url = arguments?.getString(urlKey)
    }

    override fun onDestroy() {
        cancelTask()
        super.onDestroy()
    }

    /**
     * Clears the reference to the NetworkListener when this fragment
     * is detached from its parent Activity
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implementation of AsyncTask that fetches data from the network.
     * AsyncTask progress and final result are passed to the Activity via NetworkListener,
     * running in the activity thread. This allows the Activity to update the UI immediately.
     */
    inner class NetworkTask(listener: NetworkListener?) :
            AsyncTask<String?, Int?, NetworkTask.TaskResult?>() {

        private var listener: NetworkListener? = null

        init {
            setListener(listener)
        }

        fun setListener(listener: NetworkListener?) {
            this.listener = listener
        }

        /**
         * Background task that downloads a URL provided as a String parameter.
         * If successful result is a String
         * If not, Exception is returned
         */
        override fun doInBackground(vararg urls: String?): TaskResult? {
            return (if (!isCancelled && urls.isNotEmpty()) {
                val url = urls[0]
                var result: TaskResult?
                try {
                    val serverUrl = UrlChecker.isServerReachableAndChangeURL(
                        activity,
                        url
                    )
                    val response = fetchResponse(URL(serverUrl), urls[1], serverUrl.startsWith("https", true))
                            ?: throw IOException("No response received.")
                    result = TaskResult(response)
                } catch (e: Exception) {
                    result = TaskResult(e)
                    e.printStackTrace()
                }
                result
            } else {
                null
            })!!
        }


        /**
         * Override to add special behavior for cancelled AsyncTask.
         */
        override fun onCancelled(result: TaskResult?) {}

        /**
         * Updates the Activity UI
         * Indicates that the AsyncTask has completed
         */
        override fun onPostExecute(result: TaskResult?) {
            if (result != null && listener != null) {
                listener?.finishLoading()
                when {
                    result.exception != null && result.exception?.message != null -> {
                        if (result.exception?.message != null &&
                                result.exception?.message == "Too many follow-up requests: 21" ||
                            result.exception?.message == "HTTP error code: 401") {
                            listener?.onNetworkResult("Invalid username/password")
                        } else {
                            listener?.onNetworkResult(result.exception!!.message!!)
                        }

                    }
                    result.result != null -> listener!!.onNetworkResult(result.result!!)
                }
            }
        }

        /**
         * initiates the fetch operation
         */
        @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        private fun fetchResponse(url: URL, data: String?, https: Boolean): String? {
            var result : String? = null
            var connection : HttpURLConnection? = null
            var stream: InputStream? = null

            try {
                connection = if (https) {
                    (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection).apply {
                        sslSocketFactory = TlsSocketFactory()
                    }
                } else {
                    (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection)
                }

                connection.apply {
                    readTimeout = 10000
                    connectTimeout = 10000
                    doInput = true
                }

                if (data.isNullOrBlank()) {
                    connection.requestMethod = "GET"
                } else {
                    connection.apply {
                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Content-type", "application/json")
                        val os = BufferedOutputStream(outputStream)
                        os.write(data.encodeToByteArray())
                        os.flush()
                    }
                }
                val app = MatrixApplication.getInstance()
                if (app != null) {
                    val username = app!!.userName
                    if (username != null && username.isNotEmpty()) {
                        val password = app!!.password
                        if (password != null && password.isNotEmpty()) {
                            val attempted = booleanArrayOf(false)
                            // Register a default authenticator that supplies the basic
                            // authentication credentials only once, when requested.
                            Authenticator.setDefault(object : Authenticator() {
                                override fun getPasswordAuthentication(): PasswordAuthentication? {
                                    return if (!attempted[0]) {
                                        attempted[0] = true
                                        val username = app.userName
                                        val password = app.password.toCharArray()
                                        PasswordAuthentication(username, password)
                                    } else {
                                        null
                                    }
                                }
                            })

                        }
                    }
                }
                connection.connect()
                publishProgress(NetworkListener.NetworkStates.Connecting)

                val responseCode = connection.responseCode
                app!!.isAlive = responseCode == HttpURLConnection.HTTP_OK
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    Log.d("Network", "HTTP error code: $responseCode")
                    publishProgress(NetworkListener.NetworkStates.Failed)
                    throw IOException("HTTP error code: $responseCode")
                }

                stream = connection.inputStream
                publishProgress(NetworkListener.NetworkStates.Connected, 0)

                if (stream != null) {
                    result = readStream(stream)
                }
            } finally {
                stream?.close()
                connection?.disconnect()
            }

            return result
        }

        /**
         * Converting the input stream to a string
         */
        fun readStream(stream : InputStream): String {
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            val builder: StringBuilder = StringBuilder()
            var line: String? = null
            while ({ line = reader.readLine(); line }() != null) {
                builder.append(line)
                builder.append("\n")
            }

            return builder.toString()
        }

        /**
         * Cancels the task when no Wi-Fi or mobile connection is available
         */
        override fun onPreExecute() {
            if (listener != null) {
                val networkInfo = listener?.getNetworkInfo()
                if (!(networkInfo != null && networkInfo.isConnected &&
                            (networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                                    networkInfo.type == ConnectivityManager.TYPE_MOBILE))) {
                    // if unavailable, cancel the task
                    listener!!.updateStatus(NetworkListener.NetworkStates.Failed, -1)
                    listener!!.onNetworkResult("No Connection")
                    cancel(true)
                    MatrixApplication.getInstance().isAlive = false
                    listener!!.finishLoading()
                }
            }
        }

        /**
         * Wrapper class that serves as a union of a result value and an exception.
         * When network fetch  succeeds, result should be a String
         * When error occurred while attempting to fetch data, result should be an Exception
         */
        inner class TaskResult {
            var exception: Exception? = null
                private set
            var result: String? = null
                private set

            constructor(resultValue: String) {
                result = resultValue
            }

            constructor(exception: Exception) {
                this.exception = exception
            }
        }
    }
}
