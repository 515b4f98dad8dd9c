package com.melvavik.ono.android.api.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.melvavik.ono.android.api.ApiNotInitialisedException
import com.melvavik.ono.common.logging.Logger
import kotlin.math.min

/**
 * By default a job has priority 5 and is persisted. It is cancelled if not finished within
 * 172,800,000 ms (two days).
 */
abstract class ABaseJob(params: Params = Params(JOB_PRIORITY).persist().overrideDeadlineToCancelInMs(TWO_DAY_DELAY)) : Job(params) {

    companion object {
        private const val TAG = "PaymentService> ABaseJob>"
        // The job will be cancelled if the job is not completed before this delay expires.
        // Here it's set to 2 days.
        private const val TWO_DAY_DELAY: Long = 1000L * 60 * 60 * 24 * 2
        private const val JOB_PRIORITY: Int = 5
        private const val ERROR_BACKOFF_FIXED_INTERVAL_MS: Long = 1000L * 60
        private const val ERROR_BACKOFF_EXPONENTIAL_INTERVAL_MS: Long = 1000L * 60 * 60
    }

    /**
     * Because the count never runs out, retries stop only when shouldReRunOnThrowable returns
     * CANCEL or the two-day deadline passes.
     */
    override fun getRetryLimit(): Int = Integer.MAX_VALUE // Retry indefinitely!

    // Jobs are persisted anyway
    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

    /**
     * The delay grows exponentially with runCount from a 60,000 ms base. The cap at 3,600,000 ms
     * keeps each retry at most one hour apart.
     */
    private fun getRetryConstraint(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint = RetryConstraint.createExponentialBackoff(runCount, ERROR_BACKOFF_FIXED_INTERVAL_MS).apply {
        // Cap the exponential backoff to the static predefined interval, so that it doesn't get laughably large
        newDelayInMs = min(newDelayInMs!!, ERROR_BACKOFF_EXPONENTIAL_INTERVAL_MS)
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint = when (throwable) {
        is ApiNotInitialisedException -> {
            Logger.w(TAG, "Job tried to run before host URL was set. Retrying job.")
            getRetryConstraint(throwable, runCount, maxRunCount)
        }
        is LogWriteJobException -> {
            // Log write failed, so retry unless the status code cancels the job.
            Logger.w(TAG, "Job failed with: ${throwable.message} and status code: ${throwable.code}")
            // Only a 401 or a 306 stops retrying. Every other status code backs off and runs
            // again.
            val jobCancelledCodes = listOf(401, 306)
            if (throwable.code in jobCancelledCodes) {
                RetryConstraint.CANCEL
            } else {
                getRetryConstraint(throwable, runCount, maxRunCount)
            }
        }
        else -> {
            // A non-recoverable crash was caught
            Logger.e(TAG, "Job failed for unexpected reason: $throwable")
            // Any throwable not matched above cancels the job permanently.
            RetryConstraint.CANCEL // Give up job and never run again!
        }
    }
}
