/*
 * Holds an observable Bluetooth state for data binding, starting at STATE_OFF, and each assignment
 * notifies bound views through BR.state. Parcelling keeps only a presence marker, so an instance
 * read back always has STATE_OFF. The extension checks read state directly.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.bluetooth

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.library.baseAdapters.BR
import com.melvavik.ono.common.bluetooth.enums.BluetoothState

class BluetoothStatusBinding() : BaseObservable(), Parcelable {

    @Bindable
    var state: BluetoothState = BluetoothState.STATE_OFF
        set(value) {
            field = value
            notifyPropertyChanged(BR.state)
        }

    // Only a presence marker is written; the state itself is not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BluetoothStatusBinding> {
        override fun createFromParcel(parcel: Parcel): BluetoothStatusBinding? {
            // A zero marker yields null; any other value yields a new instance with the default
            // state.
            return if (parcel.readInt() != 0) BluetoothStatusBinding() else null
        }

        override fun newArray(size: Int): Array<BluetoothStatusBinding?> {
            return arrayOfNulls(size)
        }
    }
}

fun BluetoothStatusBinding.isBluetoothOn(): Boolean = state == BluetoothState.STATE_ON

/**
 * True for every state other than STATE_ON, not just STATE_OFF.
 */
fun BluetoothStatusBinding.isBluetoothOff(): Boolean = !isBluetoothOn()
