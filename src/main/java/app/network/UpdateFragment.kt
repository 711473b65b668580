package app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.brarofen.EndpointUrls
import app.scanner.MatrixApplication
import app.scanner.UrlChecker
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Headless fragment that asks the service for the newest version of an app code and tells the
 * host's UpdateListener whether it differs from the installed version.
 */
class UpdateFragment : Fragment() {
    private var listener: UpdateListener? = null

    companion object {
        private const val TAG = "UpdateFragment"

        /**
         * Returns the UpdateFragment registered in the fragment manager, adding a new one if none exists yet
         */
        fun newInstance(fragmentManager: FragmentManager): UpdateFragment =
                fragmentManager.findFragmentByTag(TAG) as UpdateFragment?
                        ?: UpdateFragment().also { fragmentManager.beginTransaction().add(it, TAG).commit() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as UpdateListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Posts {APP_CODE, BUSINESS_UNIT_ID} to ScanCommonAPI/GetAppVersion off the main thread; the
     * answer's VERSION_NAME is compared with the installed one. Skipped without a network.
     */
    fun checkForUpdate(appCode: String, businessUnitId: Int) {
        val networkInfo = listener?.getNetworkInfo()
        if (networkInfo == null || !networkInfo.isConnected) return
        val installed = MatrixApplication.getInstance().versionName
        val json = Gson().toJson(mapOf("APP_CODE" to appCode, "BUSINESS_UNIT_ID" to businessUnitId))
        Thread {
            val result: Any = try {
                Gson().fromJson(UrlChecker.sendRequest("${EndpointUrls.scanCommonApiUrl}/GetAppVersion", json, null, null, false), JsonObject::class.java)
            } catch (e: Exception) {
                e
            }
            Handler(Looper.getMainLooper()).post {
                if (result is JsonObject) {
                    val latest = result.get("VERSION_NAME")
                    listener?.onUpdateChecked(latest != null && !latest.isJsonNull && latest.asString != installed)
                } else {
                    Log.w(TAG, "Update check failed", result as Exception)
                    listener?.onError(result.message ?: result.toString())
                }
            }
        }.start()
    }
}
