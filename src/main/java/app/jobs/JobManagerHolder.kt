package app.jobs

import a3.e_2
import android.content.Context
import android.os.Build
import android.util.Log
import h2.c_2
import w1.k_2

/**
 * Holds the one shared k_2 for the process; it is built on the first getOrCreateJobManager call
 * and then reused.
 */
object JobManagerHolder {

    private val TAG = "JobManager"

    private var jobManager: k_2? = null

    private val logger = object : c2.a_2 {
        override fun d(text: String, vararg args: Any?) {
            Log.e(TAG, String.format(text, *args))
        }

        override fun e(t: Throwable, text: String, vararg args: Any?) {
            Log.e(TAG, String.format(text, *args), t)
        }

        override fun b(text: String, vararg args: Any?) {
            Log.d(TAG, String.format(text, *args))
        }

        override fun c(text: String, vararg args: Any?) {

        }

        override fun a(): Boolean {
            return true
        }
    }

    private fun createJobManager(context: Context): k_2 {
        val configBuilder = z1.a_2.b_2(context)
            .f(1)
            .e(3)
            .d(3)
            .b(120)
            .c(logger)
        // API 21 and later schedule through JobSchedulerService; older devices without a 0 result
        // from e_2 get no scheduler set on the builder.
        if (Build.VERSION.SDK_INT >= 21) {
            configBuilder.g(h2.a_2.a(context, JobSchedulerService::class.java), true)
        } else {
            if (e_2.m().g(context) == 0) { // Google play services exist
                configBuilder.g(c_2.m(context, c_2::class.java), true)
            }
        }

        return k_2(configBuilder.a())
    }

    /**
     * Synchronized so two first calls cannot build two instances. Later calls ignore the context
     * passed in.
     */
    @Synchronized
    fun getOrCreateJobManager(context: Context): k_2 {
        if (jobManager == null)
            jobManager = createJobManager(context)
        return jobManager as k_2
    }

    /**
     * Null until getOrCreateJobManager has run once.
     */
    @Synchronized
    fun getJobManager(): k_2? = jobManager
}
