package com.melvavik.sdk.api;

/**
 * The old SDK's API, as YocoPaymentSDK holds it. Nothing calls a member of it any more.
 */
public interface ApiInterface {
}
