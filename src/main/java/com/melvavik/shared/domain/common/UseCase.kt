/*
 * Base for synchronous work done in execute, with two ways to run it. executeNow runs on the
 * caller's thread and returns a DataResult. invoke posts Loading, runs execute on DefaultScheduler
 * and then posts Success or a mapped error to the LiveData. An Exception thrown on either path is
 * logged and turned into a result by getError, not rethrown.
 */
package com.melvavik.shared.domain.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.domain.internal.DefaultScheduler
import com.melvavik.shared.extensions.logException

abstract class UseCase<in P, R> {

    private val taskScheduler = DefaultScheduler

    /**
     * Keeps the server's code and error, or the network error; any other exception becomes a
     * generic unknown error.
     */
    private fun getError(exception: Exception): DataResult<R> {
        return when (exception) {
            is DataResult.ServerException -> DataResult(StatusResult.ServerError(exception.code, exception.error))
            is DataResult.NetworkException -> DataResult(StatusResult.NetworkError(exception.error))
            else -> DataResult(StatusResult.UnknownError("An error occurred, please try again."))
        }
    }

    @Throws(RuntimeException::class)
    abstract fun execute(parameters: P): R

    fun executeNow(parameters: P): DataResult<R> =
        try {
            DataResult(StatusResult.Success(), execute(parameters))
        } catch (e: Exception) {
            getError(e.logException())
        }

    operator fun invoke(parameters: P, result: MutableLiveData<DataResult<R>>) {
        val prevValue = result.value
        // Loading carries the previous data, so observers can keep showing it while the task runs.
        result.postValue(DataResult(StatusResult.Loading(), prevValue?.data))
        try {
            taskScheduler.execute {
                try {
                    val data = execute(parameters)
                    result.postValue(DataResult(StatusResult.Success(), data))
                } catch (e: Exception) {
                    result.postValue(getError(e.logException()))
                }
            }
        } catch (e: Exception) {
            // Catches failures when the task is handed to the scheduler, as distinct from failures
            // inside the task.
            result.postValue(getError(e.logException()))
        }
    }

    operator fun invoke(parameters: P): LiveData<DataResult<R>> =
        MutableLiveData<DataResult<R>>().also {
            invoke(parameters, it)
        }
}
