package com.melvavik.ono.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.modules.ono.OnoStateMachine
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.terminal.TerminalStateMachine
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.reactmodules.JsHost
import com.melvavik.reactmodules.TerminalBridge
import com.melvavik.reactmodules.TransactionBridge
import com.melvavik.shared.data.api.auth.EmailAuthRequest
import com.melvavik.shared.domain.auth.AuthWithEmailUseCase
import com.melvavik.shared.domain.core.AuthenticateOnoSDKUseCase
import com.melvavik.shared.domain.core.GetAppSecretUseCase
import com.melvavik.shared.domain.core.SaveAppSecretUseCase
import org.koin.core.context.GlobalContext
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A simulated reader next to the app: Bluetooth on, the reader paired under its name, the merchant
 * set up against the API stand-in (which the Application's start points every base URL at: touch
 * [JsHost.server] from a @BeforeClass), and what the SDK reports to the app's listeners.
 */
internal class ReaderHost(private val address: String, name: String) {
    val found = CopyOnWriteArrayList<Map<String, Terminal>>()
    val connected = CopyOnWriteArrayList<Terminal>()
    val completed = CopyOnWriteArrayList<Transaction>()
    val updates = CopyOnWriteArrayList<Transaction?>()
    private val device: BluetoothDevice

    init {
        JsHost.grantPermissions()
        OnoSDK.setTerminalListener(object : TerminalListener {
            override fun foundTerminalsUpdated(foundTerminals: Map<String, Terminal>) { found += foundTerminals }
            override fun startingConnectionErrorOccurred(errorMessage: String) {}
            override fun currentTerminalUpdated(terminal: Terminal?) {}
            override fun terminalConnected(terminal: Terminal) { connected += terminal }
            override fun terminalDisconnected(serialNumber: String?) {}
            override fun updateConnectingToAnyAvailableTerminal(connecting: Boolean) {}
            override fun tipEntered(tipAmountInCents: Int) {}
            override fun tipEntryFailed(errorMessage: String) {}
            override fun updateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?) {}
            override fun terminalWithAddressNotFound(address: String) {}
            override fun pairingFailed(errorMessage: String) {}
        })
        OnoSDK.setTransactionListener(object : TransactionListener {
            override fun transactionUpdated(transaction: Transaction?) { updates += transaction }
            override fun transactionCompleted(transaction: Transaction) { completed += transaction }
            override fun transactionRequiresSignature(transaction: Transaction) {}
            override fun transactionWaitingForRetryOrReject(transaction: Transaction, message: String) {}
            override fun transactionWillReverseOrRefundedPrompt(message: String) {}
            override fun transactionRequiresEMVSelection(transaction: Transaction?, emvApplicationsList: List<String>?) {}
            override fun startTransactionFailed(errorDetails: ErrorDetails) {}
        })
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Every device reports a class of device; a reader is an uncategorized one.
        shadowOf(device).setBluetoothClass(
            ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, 0x1F00))
        )
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Android tells the app the radio is on, as after the user turned it on.
        JsHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))

        // The merchant signs in as the app's login does, and the app hands the session to the SDK.
        koin<SaveAppSecretUseCase>().executeNow("reader-app-secret")
        val secret = koin<GetAppSecretUseCase>().executeNow(Unit).data!!
        val merchantId = koin<AuthWithEmailUseCase>().executeNow(EmailAuthRequest("reader@shop.example", "pw", secret)).data!!.onoMerchantId
        koin<AuthenticateOnoSDKUseCase>().executeNow(Unit)
        await("the merchant token") {
            OnoStateMachine.getCurrentState(OnoSDK.store()).merchantToken?.value in JsHost.server.store().transactionTokens().filterValues { it == merchantId }.keys
        }
    }

    /** The search finds the paired reader, and connecting to it ends with the SDK reporting it connected. */
    fun findAndConnect(): Terminal {
        OnoSDK.searchForTerminals()
        // The reader is nearby: the discovery reports it.
        JsHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        await("the reader to be found") { found.any { it.containsKey(address) } }
        val terminal = found.last { it.containsKey(address) }.getValue(address)
        OnoSDK.connectTerminal(address, terminal.manufacturer)
        await("the reader to connect") { connected.any { it.address == address } }
        return connected.last { it.address == address }
    }

    /** Hands the SDK's listeners back to the app's bridges, as its start set them; the JS events from then on. */
    fun toBridges(): MutableList<Pair<String, Any?>> {
        OnoSDK.setTerminalListener(JsHost.module<TerminalBridge>("TerminalBridge"))
        OnoSDK.setTransactionListener(JsHost.module<TransactionBridge>("TransactionBridge"))
        return JsHost.events()
    }

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().koin.get()

    fun release() {
        OnoSDK.setTerminalListener(null)
        OnoSDK.setTransactionListener(null)
    }

    fun await(what: String, seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        assertTrue("waited for $what; terminal ${TerminalStateMachine.getCurrentState(OnoSDK.store()).currentTerminal}; " +
            "transaction ${updates.lastOrNull()}", condition())
    }
}
