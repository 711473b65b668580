/*
 * Builds the app's job queue with its own logger and a scheduler chosen by platform level, then
 * hands it out from a lock-guarded holder.
 */
package app.jobs

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.log.CustomLogger
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Holds the one shared JobManager for the process; it is built on the first getOrCreateJobManager call
 * and then reused.
 */
object JobManagerHolder {

    private val TAG = "JobManager"

    private var jobManager: JobManager? = null

    /**
     * Routes the library's error and debug output to Logcat under the JobManager tag. Verbose
     * output is dropped, and debug logging is always reported as on.
     */
    private val logger = object : CustomLogger {
        override fun e(text: String, vararg args: Any?) {
            Log.e(TAG, String.format(text, *args))
        }

        override fun e(t: Throwable, text: String, vararg args: Any?) {
            Log.e(TAG, String.format(text, *args), t)
        }

        override fun d(text: String, vararg args: Any?) {
            Log.d(TAG, String.format(text, *args))
        }

        override fun v(text: String, vararg args: Any?) {

        }

        override fun isDebugEnabled(): Boolean {
            return true
        }
    }

    private fun createJobManager(context: Context): JobManager {
        // Allows between one and three consumer threads, with a load factor of 3, and keeps idle
        // consumers alive for 120 seconds.
        val configBuilder = Configuration.Builder(context)
            .minConsumerCount(1)
            .maxConsumerCount(3)
            .loadFactor(3)
            .consumerKeepAlive(120)
            .customLogger(logger)
        // API 21 and later schedule through JobSchedulerService; older devices where
        // GoogleApiAvailability does not report SUCCESS get no scheduler set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configBuilder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(context, JobSchedulerService::class.java), true)
        } else {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) { // Google play services exist
                configBuilder.scheduler(GcmJobSchedulerService.createSchedulerFor(context, GcmJobSchedulerService::class.java), true)
            }
        }

        return JobManager(configBuilder.build())
    }

    @Synchronized
    fun getOrCreateJobManager(context: Context): JobManager {
        // The check and the creation share the lock, so concurrent first calls build one manager.
        // The context only matters on the first call and is ignored afterwards.
        if (jobManager == null)
            jobManager = createJobManager(context)
        return jobManager as JobManager
    }

    /**
     * Gives null until getOrCreateJobManager has run.
     */
    @Synchronized
    fun getJobManager(): JobManager? = jobManager
}
