/*
 * Asks the reader repository to auto-allocate a reader and returns its Boolean answer.
 */
package com.melvavik.shared.domain.reader

import com.melvavik.shared.data.ReaderRepository
import com.melvavik.shared.data.api.reader.AllocateReaderRequest
import com.melvavik.shared.data.params.AllocateParams
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class AutoAllocateReaderUseCase(
    private val preferenceStorage: PreferenceStorage,
    private val repository: ReaderRepository
) : UseCase<AllocateParams, Boolean>() {

    override fun execute(parameters: AllocateParams): Boolean {
        Timber.tag(TAG()).i("attempting to auto allocate reader")
        // The request takes the merchant id from preferences, followed by the serial number,
        // device identifier and hardware type from the params, in that order.
        return repository.autoAllocateReader(
            AllocateReaderRequest(
                preferenceStorage.onoMerchantId,
                parameters.serialNumber,
                parameters.deviceIdentifier,
                parameters.hardwareDeviceType
            )
        )
    }

}
