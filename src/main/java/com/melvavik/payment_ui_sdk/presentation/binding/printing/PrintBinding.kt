/*
 * Carries an optional print result for data binding and parcels as a presence marker only, so an
 * instance read back has a null result.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.printing

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.melvavik.ono.common.modules.print.models.OnoPrintResult

class PrintBinding() : BaseObservable(), Parcelable {

    private var error: String = ""

    @Bindable
    var result: OnoPrintResult? = null

    // Only a presence marker is written; the properties are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PrintBinding> {
        override fun createFromParcel(parcel: Parcel): PrintBinding? {
            // A zero marker gives null; otherwise a new instance with a null result.
            return if (parcel.readInt() != 0) PrintBinding() else null
        }

        override fun newArray(size: Int): Array<PrintBinding?> {
            return arrayOfNulls(size)
        }
    }
}
