package corp.logistics.matrixmobilescan.dispatchers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.scanner.AppUtils
import app.scanner.UrlChecker
import corp.logistics.matrixmobilescan.BraroFenApplication
import java.io.IOException

/**
 * Sends a crossdock document that CrossdockHelper.uploadDocument stored in a file ("fileName") to
 * the service address "url", with the user's credentials. The file is removed once the service has
 * taken it; a failed send is retried by WorkManager.
 */
class CrossdockWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val fileName = inputData.getString("fileName")!!
        val application = BraroFenApplication.getInstance()
        return try {
            val doc = AppUtils.readFile(applicationContext, fileName, false)
            UrlChecker.sendRequest(inputData.getString("url")!!, doc, application.userName, application.password,
                application.configData.BraroFenResponse.INTERNAL_ONLY)
            AppUtils.deleteFile(applicationContext, fileName, false)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
