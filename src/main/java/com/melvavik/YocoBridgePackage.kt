/*
 * Supplies React Native with the app's native modules and its one view manager.
 * createNativeModules builds each module once against the given context. The terminal, transaction
 * and Bluetooth bridges are built first so that the same three objects go both into PaymentsSDK
 * and into the list on their own. createViewManagers returns a list holding only a new
 * YCTileViewManager.
 */
package com.melvavik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.melvavik.reactmodules.BackButtonBridge
import com.melvavik.reactmodules.BluetoothBridge
import com.melvavik.reactmodules.Encryption
import com.melvavik.reactmodules.KeyboardUtils
import com.melvavik.reactmodules.Logging
import com.melvavik.reactmodules.OnoSDKBridge
import com.melvavik.reactmodules.PaymentsSDK
import com.melvavik.reactmodules.PrinterSDKBridge
import com.melvavik.reactmodules.RNSnackbar
import com.melvavik.reactmodules.SDKBridge
import com.melvavik.reactmodules.Segment
import com.melvavik.reactmodules.TerminalBridge
import com.melvavik.reactmodules.TransactionBridge
import com.melvavik.widget.YCTileViewManager

/**
 * Registers every native module with React Native, and the YCTile view manager for the tiles.
 */
class YocoBridgePackage : ReactPackage {

	override fun createNativeModules(
		reactContext: ReactApplicationContext
	): MutableList<NativeModule> {
		val modules = mutableListOf<NativeModule>()

		// SDK bridges
		val terminalBridge = TerminalBridge(reactContext)
		// Each of these bridges is created once. Building a second instance for the list would
		// leave PaymentsSDK holding different objects from the ones registered with React Native.
		val transactionBridge = TransactionBridge(reactContext)
		val bluetoothBridge = BluetoothBridge(reactContext)

		// Native modules
		modules.add(PaymentsSDK(reactContext, transactionBridge, terminalBridge, bluetoothBridge))
		modules.add(bluetoothBridge)
		modules.add(terminalBridge)
		modules.add(transactionBridge)
		modules.add(OnoSDKBridge(reactContext))
		modules.add(PrinterSDKBridge(reactContext))
		modules.add(SDKBridge(reactContext))
		modules.add(Segment(reactContext))
		modules.add(Logging(reactContext))
		modules.add(BackButtonBridge(reactContext))
		modules.add(Encryption(reactContext))
		modules.add(RNSnackbar(reactContext))
		modules.add(KeyboardUtils(reactContext))

		// Each call builds new module instances, so nothing is shared between lists returned by
		// separate calls.
		return modules
	}

	override fun createViewManagers(
		reactContext: ReactApplicationContext
	): MutableList<ViewManager<*, *>> {
		// The list holds exactly one manager; a mutable list is required by the ReactPackage
		// return type.
		return mutableListOf<ViewManager<*, *>>(YCTileViewManager())
	}

}
