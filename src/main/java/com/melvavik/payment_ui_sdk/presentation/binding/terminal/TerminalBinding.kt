/*
 * Exposes one terminal's connection details as observable properties for data binding. Every
 * setter stores the value and then notifies its own BR id, so bound views update field by field.
 * TerminalConverter fills an instance from a Terminal, and the extension functions derive the
 * connected, tip, updating and connecting flags from state alone. Parcelling writes only a
 * presence marker, so an instance read back has all defaults: DISCONNECTED, empty strings, nulls
 * and false.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.terminal

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.library.baseAdapters.BR
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.connectedStates

class TerminalBinding() : BaseObservable(), Parcelable {

    @Bindable
    var connectionError: String? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.connectionError)
        }

    @Bindable
    var isAllocated: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.isAllocated)
        }

    @Bindable
    var isPaired: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.isPaired)
        }

    @Bindable
    var manufacturer: Manufacturer? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.manufacturer)
        }

    @Bindable
    var stateMessage: String? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.stateMessage)
        }

    @Bindable
    var type: TerminalType? = null
        set(value) {
            field = value
            notifyPropertyChanged(BR.type)
        }

    @Bindable
    var name: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(BR.name)
        }

    @Bindable
    var address: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(BR.address)
        }

    @Bindable
    var serialNumber: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(BR.serialNumber)
        }

    @Bindable
    var state: TerminalState = TerminalState.DISCONNECTED
        set(value) {
            field = value
            notifyPropertyChanged(BR.state)
        }

    // Only a presence marker is written; the properties are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TerminalBinding> {
        override fun createFromParcel(parcel: Parcel): TerminalBinding? {
            // A zero marker gives null; any other marker gives a default, DISCONNECTED instance.
            return if (parcel.readInt() != 0) TerminalBinding() else null
        }

        override fun newArray(size: Int): Array<TerminalBinding?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Which states count as connected is decided by connectedStates from the shared terminal data.
 */
fun TerminalBinding.isTerminalConnected(): Boolean = state.connectedStates()

/**
 * Only BUSY_TIP_ENTRY counts here, and each check below also tests one exact state.
 */
fun TerminalBinding.isTerminalRequestingTip(): Boolean = state == TerminalState.BUSY_TIP_ENTRY

fun TerminalBinding.isTerminalUpdating(): Boolean = state == TerminalState.UPDATING

fun TerminalBinding.isTerminalConnecting(): Boolean = state == TerminalState.CONNECTING
