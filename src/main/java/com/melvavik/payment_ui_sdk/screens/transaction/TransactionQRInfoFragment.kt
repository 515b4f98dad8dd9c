/*
 * Renders a QR code for a QR-based charge and shows a grid of app icons beneath it. The view
 * binding is inflated in onCreateView, and both init and initRecycleView read dataBinding, so they
 * rely on onCreateView having run first. init observes the transaction LiveData shared with
 * PaymentActivity. When a QR transaction is polling and carries a code, that code is drawn once
 * into a bitmap and a tracking event is sent. onAttach makes this fragment the activity's cancel
 * listener, and onCancel logs the button press and hands off to the router's warning screen.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color.BLACK
import android.graphics.Color.WHITE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.adapters.decoration.GridSpacingItemDecoration
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentQrTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.QRTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.adapters.AppsAdapter
import com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell
import com.melvavik.shared.extensions.TAG
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

internal class TransactionQRInfoFragment : BaseFragment<TransactionRouter>(), OnCancelListener {

    // View model in shared to PaymentActivity lifecycle
    private val transactionViewModel: TransactionViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    private lateinit var dataBinding: FragmentQrTransactionBinding
    private lateinit var adapter: AppsAdapter
    /**
     * Stops the QR bitmap from being rebuilt on every SUCCESS emission while polling. It is reset
     * to false when encoding fails or the user cancels, so the next polling emission draws the
     * code again.
     */
    private var qrCodeGenerated = false

    override fun getScreenName() = ScreenName.TRANSACTION_QR

    override fun init() {
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. Only
        // SUCCESS is handled; a null state and every other status fall through to the empty
        // branch.
        transactionViewModel.transaction.observe(
            viewLifecycleOwner,
            Observer { transaction: ViewState<ATransactionBinding>? ->
                when(transaction?.status) {
                    ViewState.Status.SUCCESS -> {
                        val binding = transaction?.data

                        if (binding is QRTransactionBinding) {
                            // transactionStarted is set on each polling emission that has a code,
                            // but the QR is generated only once. For example, three polling
                            // emissions set the flag three times and call generateQRCode once.
                            if (binding.state == QRTransactionState.POLLING_STATUS) {
                                binding.qrCode?.let {
                                    transactionViewModel.transactionStarted = true

                                    if (!qrCodeGenerated) {
                                        generateQRCode(it)
                                        qrCodeGenerated = true
                                    }
                                }
                            } else if (binding.state == QRTransactionState.CONFIRMING) {
                                // The confirming state only shows the progress bar; nothing in
                                // this fragment hides it again.
                                dataBinding.progressBar.visibility = View.VISIBLE
                            }
                        }
                    }

                    else -> {}
                }
            }
        )

        //Load the apps from resource file
        initRecycleView()
    }

    private fun generateQRCode(qrCode: String) {
        Timber.tag(TAG()).i("Generating dynamic QR code [$qrCode]")
        // Show progress bar while QR code is generated 
        dataBinding.progressBar.visibility = View.VISIBLE
        // The work is posted to the image view so it runs after the pending layout pass, when
        // measured sizes are more likely to be known. A size of zero falls back to the
        // qr_code_size dimension.
        dataBinding.qrImage.post {
            // Get view dimensions to determine bitmap size
            val widthPixels =
                if (dataBinding.qrImage.measuredWidth > 0) {
                    dataBinding.qrImage.measuredWidth
                } else {
                    requireContext().resources.getDimension(R.dimen.qr_code_size).toInt()
                }
            val heightPixels =
                if (dataBinding.qrImage.measuredHeight > 0) {
                    dataBinding.qrImage.measuredHeight
                } else {
                    requireContext().resources.getDimension(R.dimen.qr_code_size).toInt()
                }

            // If both sizes still come out at zero or less, nothing is drawn. The progress bar
            // stays visible and qrCodeGenerated stays true, so later emissions do not retry.
            if ((widthPixels > 0) && (heightPixels > 0)) {
                // Create the the bitmap
                val bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888)
                // Encode the content into a QR code in the bitmap
                val multiFormatWriter = MultiFormatWriter()
                try {
                    // The matrix is requested at the bitmap's own size and copied pixel by pixel
                    // on the main thread. For a 300×300 view that is 90,000 setPixel calls.
                    val matrix = multiFormatWriter.encode(
                        qrCode,
                        BarcodeFormat.QR_CODE,
                        widthPixels,
                        heightPixels
                    )
                    for (x in 0 until widthPixels) {
                        for (y in 0 until heightPixels) {
                            bitmap.setPixel(x, y, if (matrix[x, y]) BLACK else WHITE)
                        }
                    }
                } catch (ex: WriterException) {
                    Timber.tag(TAG()).w("generateQRCode> ${ex.message}")
                    // After a failed encode the flag is cleared so the next polling emission tries
                    // again. The progress bar is left showing.
                    qrCodeGenerated = false
                    return@post
                }
                // Display the QR code 
                dataBinding.code.text = qrCode
                dataBinding.qrImage.setImageBitmap(bitmap)
                dataBinding.progressBar.visibility = View.GONE

                // QR_CODE_DISPLAYED is sent only after the bitmap and text have been set, never
                // when the encode fails.
                trackingViewModel.trackEvent(
                    eventName = EventType.QR_CODE_DISPLAYED,
                    flowType = FlowType.CHARGE,
                    screenName = getScreenName()
                )
                Timber.tag(TAG()).i("QR code [$qrCode] generated")
            }
        }
    }

    private fun initRecycleView() {
        adapter = AppsAdapter()

        val list = ArrayList<AppCell>()
        // Each entry of app_images becomes one AppCell. An entry that is not a resource gives the
        // default of -1.
        val array = resources.obtainTypedArray(R.array.app_images)

        for (i in 0 until array.length()) {
            list.add(AppCell(array.getResourceId(i, -1)))
        }

        val columns = resources.getInteger(R.integer.app_count)

        // The typed array is recycled only after all resource ids have been read into the list.
        array.recycle()

        adapter.items = list

        dataBinding.recyclerView.setHasFixedSize(false)
        // The column count comes from the app_count integer resource. The same value is passed to
        // the spacing decoration so spacing matches the grid.
        dataBinding.recyclerView.layoutManager =
            GridLayoutManager(requireContext(), columns)

        val spacing =
            resources.getDimension(R.dimen.app_vertical_spacing_size).toInt()
        val hSpacing =
            resources.getDimension(R.dimen.app_horizontal_spacing_size).toInt()

        dataBinding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                columns,
                spacing,
                hSpacing,
                true
            )
        )
        dataBinding.recyclerView.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            eventName = EventType.SCREEN_VIEW,
            flowType = FlowType.CHARGE,
            screenName = getScreenName()
        )
        // PaymentActivity forwards cancel presses to this fragment through cancelListener.
        if (context is PaymentActivity) {
            context.cancelListener = this
        } else {
            // Any other host is rejected with an exception whose message is the context's string.
            throw RuntimeException(requireContext().toString())
        }
    }

    override fun onCancel() {
        // Calls that arrive while the fragment is not added are ignored, because getString and the
        // router both need an attached fragment.
        if (this.isAdded) {
            trackingViewModel.trackEvent(
                eventName = EventType.BUTTON_PRESSED,
                flowType = FlowType.CHARGE,
                screenName = getScreenName(),
                additionalProps = mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )

            // Cleared so that a QR code arriving after the warning screen is drawn fresh.
            qrCodeGenerated = false

            router.showTransactionWarning()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_qr_transaction,
            container,
            false
        )

        // Using the view lifecycle owner lets LiveData bound in the layout stop updating once the
        // view is destroyed.
        dataBinding.lifecycleOwner = viewLifecycleOwner
        dataBinding.transactionViewModel = transactionViewModel

        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The amount is pushed before the base onViewCreated runs, and a null SDK amount becomes 0
        // cents.
        transactionViewModel.setAmount(YocoSDK.amountInCents ?: 0L)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called when the view previously created by [.onCreateView] has
     * been detached from the fragment.  The next time the fragment needs to
     * be displayed, a new view will be created.  This is called
     * after [.onStop] and before [.onDestroy].  It is called
     * *regardless* of whether [.onCreateView] returned a
     * non-null view.  Internally it is called after the view's state has been
     * saved but before it has been removed from its parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
