/*
 * Shows an HTML receipt in a WebView. onAttach records a screen-view event, choosing the refund or
 * charge flow from YocoSDK.transactionType. onCreateView inflates the binding. init and
 * onViewCreated then both pass the same HTML source to showData, which sets up the WebView and
 * loads the page as base64 data.
 */
package com.melvavik.payment_ui_sdk.screens.receipt

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings

import androidx.databinding.DataBindingUtil

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.databinding.FragmentHtmlReceiptBinding
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class ReceiptViewFragment : BaseFragment<PaymentRouter>() {

    private lateinit var dataBinding: FragmentHtmlReceiptBinding
    private var html = ""
    private var isRefund: Boolean = false

    override fun getScreenName(): TrackingHelper.ScreenName =
        TrackingHelper.ScreenName.VIEW_RECEIPT

    override fun init() {
        // The HTML comes from the html_receipt argument first, then YocoSDK.receiptData. If both
        // are absent, an empty page is loaded.
        showData(arguments?.getString("html_receipt") ?: YocoSDK.receiptData ?: "")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The when has no else branch, so it must cover every TransactionType. GOODS is tracked as
        // the charge flow and REFUND as the refund flow.
        isRefund = when (YocoSDK.transactionType) {
            TransactionType.GOODS -> false
            TransactionType.REFUND -> true
        }
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            if (isRefund) TrackingHelper.FlowType.REFUND else TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.TRANSACTION_VIEW_RECEIPT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_html_receipt, container, false
        )
        dataBinding.lifecycleOwner = this
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showData(arguments?.getString("html_receipt") ?: YocoSDK.receiptData ?: "")
    }

    /**
     * The viewModel delegate resolves lazily on first access, so onAttach can use it even though
     * it is declared below.
     */
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    internal fun showData(data: String) {
        this.html = data
        // Initial scale, far zoom, overview mode and wide viewport are set together so the receipt
        // page is zoomed out to fit the view.
        dataBinding.htmlText?.setInitialScale(1)
        dataBinding.htmlText?.getSettings()!!.setDefaultZoom(WebSettings.ZoomDensity.FAR)
        dataBinding.htmlText?.getSettings()!!.setJavaScriptEnabled(true)
        dataBinding.htmlText?.getSettings()!!.setLoadWithOverviewMode(true)
        dataBinding.htmlText?.getSettings()!!.setUseWideViewPort(true)
        // Encoding without padding drops the trailing '=' characters. For example, a 4-byte
        // receipt encodes to 6 characters rather than 8.
        val encodedHtml: String =
            Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)
        // The "base64" encoding argument tells the WebView that the data string is base64 rather
        // than raw HTML.
        dataBinding.htmlText?.loadData(encodedHtml, "text/html", "base64")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
