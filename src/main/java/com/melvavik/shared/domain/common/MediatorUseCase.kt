/*
 * Base for use cases that publish through one MediatorLiveData; subclasses override execute to
 * attach sources and clearObservers to detach them, because both defaults do nothing.
 */
package com.melvavik.shared.domain.common

import androidx.lifecycle.MediatorLiveData

import com.melvavik.shared.data.result.DataResult

abstract class MediatorUseCase<in Parameters, Result> {

    val result: MediatorLiveData<DataResult<Result>> = MediatorLiveData()

    open fun observeResult(): MediatorLiveData<DataResult<Result>> = result

    open fun execute(parameters: Parameters) {}

    open fun clearObservers() {}
}
