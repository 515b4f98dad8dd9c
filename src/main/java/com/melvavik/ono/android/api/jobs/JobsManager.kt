/*
 * Builds one queue-backed job manager per instance, keyed by the given manager id, and lets
 * callers enqueue jobs on it. The manager is created once during construction, with a custom
 * logger that forwards only error messages to Android's log. Its consumer settings allow between
 * one and three workers, each taking up to three jobs.
 */
package com.melvavik.ono.android.api.jobs

import android.content.Context
import android.util.Log
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.log.CustomLogger

class JobsManager(applicationContext: Context, managerId: String) {
    private val TAG = "OnoSDK> JobsManager>"
    /**
     * TAG is declared above this property, so it already holds its value when initializeManager
     * logs during construction; swapping the two lines would log a null tag.
     */
    private val jobManager: JobManager = initializeManager(applicationContext, managerId)
    private fun initializeManager(applicationContext: Context, managerId: String) : JobManager {
        Log.i(TAG, "Initializing jobs manager")
        val builder: Configuration.Builder = Configuration.Builder(applicationContext).id(managerId)
                .customLogger(object : CustomLogger {
                    private val TAG = "OnoSDK> JOBS"
                    override fun isDebugEnabled(): Boolean {
                        return true
                    }

                    // Debug and verbose output is dropped here even though isDebugEnabled reports
                    // true.
                    override fun d(text: String, vararg args: Any?) {
                    }

                    override fun e(t: Throwable, text: String, vararg args: Any?) {
                        Log.e(TAG, String.format(text, *args, t.toString()))
                    }

                    override fun e(text: String, vararg args: Any?) {
                        Log.e(TAG, String.format(text, *args))
                    }

                    override fun v(text: String, vararg args: Any?) {
                    }

                })
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120)//wait 2 minute
        return JobManager(builder.build())
    }
    /**
     * Queues the job without blocking the caller; the job's id is logged first.
     */
    fun addJobInBackground(backgroundJob: Job) {
        Log.d(TAG, "Adding job in background " + backgroundJob.id)
        jobManager.addJobInBackground(backgroundJob)
    }
}
