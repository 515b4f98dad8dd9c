/*
 * Bundles the SDK's built-in store pieces as one OnoSDKModule: eight singleton state machines and
 * eight command drivers, each driver built around one of the injected services or listeners. The
 * class runs no logic of its own; it only exposes these lists to whatever consumes OnoSDKModule.
 * It contributes no store listeners.
 */
package com.melvavik.ono.common

import com.melvavik.ono.common.modules.core.CoreCommandDriver
import com.melvavik.ono.common.modules.core.CoreStateMachine
import com.melvavik.ono.common.modules.core.service.CoreApiServiceProtocol
import com.melvavik.ono.common.modules.ono.OnoCommandDriver
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.ono.common.modules.ono.service.OnoApiServiceProtocol
import com.melvavik.ono.common.modules.persist.PersistenceCommandDriver
import com.melvavik.ono.common.modules.persist.PersistenceServiceProtocol
import com.melvavik.ono.common.modules.persist.PersistenceStateMachine
import com.melvavik.ono.common.modules.print.OnoPrinterStateMachine
import com.melvavik.ono.common.modules.qr.QRTransactionCommandDriver
import com.melvavik.ono.common.modules.qr.QRTransactionListener
import com.melvavik.ono.common.modules.qr.QRTransactionStateMachine
import com.melvavik.ono.common.modules.sdk.SdkEventCommandDriver
import com.melvavik.ono.common.modules.sdk.SdkEventListener
import com.melvavik.ono.common.modules.segment.ISegmentService
import com.melvavik.ono.common.modules.segment.SegmentCommandDriver
import com.melvavik.ono.common.modules.terminal.TerminalCommandDriver
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.terminal.TerminalStateMachine
import com.melvavik.ono.common.modules.timing.ActivityTimelineStateMachine
import com.melvavik.ono.common.modules.transaction.TransactionCommandDriver
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.ono.common.modules.transaction.TransactionStateMachine
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

/**
 * Each constructor parameter is used exactly once, to build the matching command driver below, and
 * none is kept as a property.
 */
class OnoCommonModule(
    onoApiService: OnoApiServiceProtocol,
    coreApiService: CoreApiServiceProtocol,
    segmentService: ISegmentService,
    terminalListener: TerminalListener,
    transactionListener: TransactionListener,
    qrTransactionListener: QRTransactionListener,
    sdkEventListener: SdkEventListener,
    persistenceService: PersistenceServiceProtocol
) : OnoSDKModule {

    override val storeListeners: List<StoreListener> = listOf()
    /**
     * These are referenced objects, not new instances, so any state they hold is shared with every
     * other user of the same objects; the list keeps the order written here.
     */
    override val stateMachines: List<StateMachine<StoreData>> = listOf(
        TerminalStateMachine,
        TransactionStateMachine,
        QRTransactionStateMachine,
        ActivityTimelineStateMachine,
        OnoStateMachine,
        CoreStateMachine,
        OnoPrinterStateMachine,
        PersistenceStateMachine
    )
    /**
     * The drivers are created fresh for each module instance. The printer and activity-timeline
     * state machines have no driver here, while the segment and SDK-event drivers have no state
     * machine in the list above.
     */
    override val commandDrivers: List<CommandDriver> =
        listOf(
            TerminalCommandDriver(terminalListener),
            TransactionCommandDriver(transactionListener),
            QRTransactionCommandDriver(qrTransactionListener),
            OnoCommandDriver(onoApiService),
            CoreCommandDriver(coreApiService),
            SegmentCommandDriver(segmentService),
            PersistenceCommandDriver(persistenceService),
            SdkEventCommandDriver(sdkEventListener)
        )
}
