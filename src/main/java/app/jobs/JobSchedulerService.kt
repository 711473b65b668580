package app.jobs

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService

/**
 * The framework job scheduler's service for the shared job manager.
 */
class JobSchedulerService : FrameworkJobSchedulerService() {
    override fun getJobManager(): JobManager = JobManagerHolder.getOrCreateJobManager(applicationContext)
}
