/*
 * Carries a printer status for data binding, defaulting to Ready; parcelling writes only a
 * presence marker, so an instance read back reports Ready whatever was stored.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.printing

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus

class PrinterStatusBinding() : BaseObservable(), Parcelable {

    @Bindable
    var status: OnoPrinterStatus = OnoPrinterStatus.Ready

    // Only a presence marker is written; the status itself is not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PrinterStatusBinding> {
        override fun createFromParcel(parcel: Parcel): PrinterStatusBinding? {
            // A zero marker gives null.
            return if (parcel.readInt() != 0) PrinterStatusBinding() else null
        }

        override fun newArray(size: Int): Array<PrinterStatusBinding?> {
            return arrayOfNulls(size)
        }
    }
}
