/*
 * Keeps the receipt printing settings (auto-print and which receipt copy) in one PrinterConfig
 * object, backed by private SharedPreferences. Construction opens the preferences and loads stored
 * values through get(). set() applies the extras of a settings Intent to that object and then
 * stores the same raw strings, and equalIntents() compares such an Intent with the current object.
 * Storage holds the raw mode and type strings, which are mapped to autoPrint and ReceiptCopyType
 * on every read.
 */
package za.co.melvavik.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.melvavik.ono.common.logging.Logger
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.ReceiptCopyType
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig

class PersistedPrinterConfig(context: Context) {
    private val TAG = PersistedPrinterConfig::class.java.simpleName

    private val PRINTER_SETTINGS_REQUEST_CODE = 1999

    private val SETTING_PRINTING_MODE: String = "print_mode"
    private val SETTING_PRINTING_TYPE: String = "print_type"
    private val PRINT_MODE_ASK_TO_PRINT: String = "ask_to_print"
    private val PRINT_MODE_AUTO: String = "print_auto"
    private val PRINT_TYPE_CUSTOMER_COPY: String = "customer_copy"
    private val PRINT_TYPE_MERCHANT_COPY: String = "merchant_copy"

    /**
     * Auto-print starts off, and receiptType keeps PrinterConfig's own default until get() runs in
     * init.
     */
    private var printerConfig: PrinterConfig = PrinterConfig(
        autoPrint = false,
        // Only these devices offer a printer settings screen
        settingsAction = when (YocoSDK.deviceType) {
            "N86", "P3" -> "com.melvavik.PRINT_SETTINGS"
            else -> null
        },
        settingsRequestCode = PRINTER_SETTINGS_REQUEST_CODE
    )
    private var sharedPreferences: SharedPreferences? = null

    /**
     * The preferences must be assigned before get() is called, because every read goes through the
     * nullable field and would otherwise be skipped.
     */
    init {
        sharedPreferences = context.getSharedPreferences(
            PersistedPrinterConfig::class.java.canonicalName,
            Context.MODE_PRIVATE
        )
        get()
    }

    /**
     * A missing extra leaves the matching setting unchanged both in memory and in storage, and a
     * null Intent changes nothing.
     */
    fun set(data: Intent?) {
        printerConfig.apply {
            data?.getStringExtra(SETTING_PRINTING_MODE)?.let {
                autoPrint = it != PRINT_MODE_ASK_TO_PRINT && it == PRINT_MODE_AUTO
            }

            data?.getStringExtra(SETTING_PRINTING_TYPE)?.let {
                // Any type string other than the two known ones falls back to CUSTOMER.
                receiptType = if (it == PRINT_TYPE_CUSTOMER_COPY) ReceiptCopyType.CUSTOMER
                else if (it == PRINT_TYPE_MERCHANT_COPY) ReceiptCopyType.MERCHANT
                else ReceiptCopyType.CUSTOMER
            }
        }
        persist(data)
    }

    /**
     * When nothing is stored, the defaults give autoPrint false and CUSTOMER. The same instance is
     * mutated and returned each time, so callers holding it see later changes.
     */
    fun get(): PrinterConfig {
        this.printerConfig.apply {
            sharedPreferences?.getString(
                SETTING_PRINTING_MODE,
                PRINT_MODE_ASK_TO_PRINT
            )?.let {
                autoPrint = it != PRINT_MODE_ASK_TO_PRINT && it == PRINT_MODE_AUTO
            }

            sharedPreferences?.getString(
                SETTING_PRINTING_TYPE,
                PRINT_TYPE_CUSTOMER_COPY
            )?.let {
                receiptType = if (it == PRINT_TYPE_CUSTOMER_COPY) ReceiptCopyType.CUSTOMER
                else if (it == PRINT_TYPE_MERCHANT_COPY) ReceiptCopyType.MERCHANT
                else ReceiptCopyType.CUSTOMER
            }
        }
        return printerConfig
    }

    private fun persist(data: Intent?) {
        var editor = sharedPreferences?.edit()
        data?.getStringExtra(SETTING_PRINTING_MODE)?.let {
            editor?.putString(SETTING_PRINTING_MODE, it)
            Logger.d(TAG, "$SETTING_PRINTING_MODE $it")
        }

        data?.getStringExtra(SETTING_PRINTING_TYPE)?.let {
            editor?.putString(SETTING_PRINTING_TYPE, it)
            Logger.d(TAG, "$SETTING_PRINTING_TYPE $it")
        }
        // commit() writes synchronously, so the values are stored before set() returns.
        editor?.commit()
    }

    /**
     * Returns true only when both extras hold known values that match the current config. For
     * example, print_auto with merchant_copy matches only autoPrint true and MERCHANT, while a
     * missing or unknown extra returns false.
     */
    fun equalIntents(intent: Intent): Boolean {

        var autoPrint: Boolean
        when (intent.getStringExtra(SETTING_PRINTING_MODE)) {
            PRINT_MODE_AUTO -> autoPrint = true
            PRINT_MODE_ASK_TO_PRINT -> autoPrint = false
            else -> return false
        }

        var receiptType: ReceiptCopyType
        when (intent.getStringExtra(SETTING_PRINTING_TYPE)) {
            PRINT_TYPE_MERCHANT_COPY -> receiptType = ReceiptCopyType.MERCHANT
            PRINT_TYPE_CUSTOMER_COPY -> receiptType = ReceiptCopyType.CUSTOMER
            else -> return false
        }

        when (receiptType) {
            printerConfig.receiptType -> when (autoPrint) {
                printerConfig.autoPrint -> return true
                else -> return false
            }
            else -> return false
        }
    }

}
