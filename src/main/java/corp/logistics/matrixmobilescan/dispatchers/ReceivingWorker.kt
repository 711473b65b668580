package corp.logistics.matrixmobilescan.dispatchers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.brarofen.BraroFenService
import java.io.IOException

/**
 * Sends the stop's arrive/depart document that ReceivingActivity queued as JSON ("doc") to the
 * service (ReceiveShipmentsForStop). A failed send is retried by WorkManager; a reply with an
 * error code fails the work.
 */
class ReceivingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val response = BraroFenService.receiveShipmentsForStop(inputData.getString("doc")!!)
            if (response.errorCode > 0) Result.failure() else Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
