/*
 * Process-wide SDK singleton created once by init and fetched through getInstance, which throws
 * until init has run. It holds the application context, a public event bus that it joins itself, a
 * second bus handed only to the API factory, a background job manager, a location client, the
 * processing bank, a device identifier and the enabled-feature list. authenticate stores the bank
 * and runs the permission checks through PermissionHandler and LocationHandler; those handlers
 * also receive the current activity through setCurrentActivity.
 */
package com.melvavik.sdk.payments;

import android.app.Activity;
import android.content.Context;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.melvavik.ono.common.logging.Logger;
import com.melvavik.sdk.api.ApiFactory;
import com.melvavik.sdk.api.ApiInterface;
import com.melvavik.sdk.bluetooth.BluetoothUtils;
import com.melvavik.sdk.permissions.LocationHandler;
import com.melvavik.sdk.permissions.PermissionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YocoPaymentSDK {

	public static final String TAG = "YocoPaymentSDK>";

	private static final String MPOS = "MPOS";
	/**
	 * Identifier for the second bus, derived from TAG so the two buses are told apart.
	 */
	private static final String SECRET = TAG + "_SECRET";

	private static YocoPaymentSDK INSTANCE;

	private final ApiInterface api;
	private final Bus publicBus;
	private final Bus secretBus;

	/**
	 * Assigned in init after the constructor, so it is null only while init is still running.
	 */
	private JobManager jobManager;
	private Context context;
	private String processingBank;
	private String deviceIdentifier = "";

	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Empty until setEnabledFeatures is called, so every feature flag reads false before then.
	 */
	private List<String> enabledFeatures = new ArrayList<>();

	public static YocoPaymentSDK getInstance() {

		if (INSTANCE == null) {
			throw new IllegalStateException("YocoPaymentSDK has not been initialized, " +
					"please call YocoPaymentSDK.init(this) inside your application.onCreate");
		}
		return INSTANCE;
	}

	public static void init(Context context) {

		init(context, null);
	}

	public static void init(Context context, String assetToken) {

		// A second init call is ignored, even with a different context.
		if (INSTANCE != null) {
			return;           // return if already initialized
		}

		// The application context is stored so the singleton does not keep an Activity alive.
		INSTANCE = new YocoPaymentSDK(context.getApplicationContext());
		LocationHandler.init(context.getApplicationContext());
		PermissionHandler.init(context.getApplicationContext());
		BluetoothUtils.init(context.getApplicationContext());
		// INSTANCE is already visible through getInstance before the job manager is set on this
		// line.
		INSTANCE.jobManager = initJobManager(context.getApplicationContext());
		Logger.INSTANCE.d(TAG, "YocoPaymentSDK instantiated");
	}

	private YocoPaymentSDK(Context context) {

		// ThreadEnforcer.ANY lets both buses be posted to and registered on from any thread.
		publicBus = new Bus(ThreadEnforcer.ANY, TAG);
		secretBus = new Bus(ThreadEnforcer.ANY, SECRET);

		this.context = context;
		// This instance joins the public bus as a subscriber and producer.
		publicBus.register(this);
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);

		// The API is given the secret bus, not the public one returned by getDefaultBus.
		api = ApiFactory.createApi(secretBus);
	}

	private static JobManager initJobManager(final Context context) {

		// The job queue runs one to three consumers, adding one per three pending jobs; consumers
		// beyond the minimum stop after 120 idle seconds.
		Configuration jobConfig = new Configuration.Builder(context)
				.id("yoco_payment_sdk")
				.customLogger(new CustomLogger() {

					private static final String TAG = "JOBS";

					@Override
					public boolean isDebugEnabled() {

						// Debug stays enabled, but d and v discard their text; only the error
						// calls reach the logger.
						return true;
					}

					@Override
					public void d(String text, Object... args) {
					}

					@Override
					public void e(Throwable t, String text, Object... args) {

						// The message is formatted with its arguments, and the throwable's text is
						// appended after a colon.
						Logger.INSTANCE.e(TAG, String.format(text, args) + ": " + t);
					}

					@Override
					public void e(String text, Object... args) {

						Logger.INSTANCE.e(TAG, String.format(text, args));
					}

					@Override
					public void v(String text, Object... args) {
					}
				})
				.minConsumerCount(1)
				.maxConsumerCount(3)
				.loadFactor(3)
				.consumerKeepAlive(120)
				.build();

		return new JobManager(jobConfig);
	}

	public Bus getDefaultBus() {

		return publicBus;
	}

	public Context getContext() {

		return this.context;
	}

	public String getDeviceIdentifier() {

		return this.deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {

		this.deviceIdentifier = deviceIdentifier;
	}

	public void setCoreBaseURL(final String url) {
	}

	public ApiInterface getApi() {
		return api;
	}

	public void authenticate(String username, String password, String clientId,
							 String deviceFingerPrint, String processingBankName) {

		this.processingBank = processingBankName;
		Logger.INSTANCE.i(TAG, "We authenticated provider, check for permissions");
		checkPermissions(true);
	}

	public String getProcessingBank() {

		return processingBank;
	}

	public void setEnabledFeatures(ArrayList<String> enabledFeatures) {

		// The array copy is made only to log the list's contents.
		final String[] featureArray = enabledFeatures.toArray(new String[0]);
		StringBuilder featureString = new StringBuilder(Arrays.toString(featureArray));
		Logger.INSTANCE.i(TAG, "Got enabled features: " + featureString.toString());
		// The caller's list is kept by reference, so later changes the caller makes to it change
		// the flags.
		this.enabledFeatures = enabledFeatures;
	}

	public boolean isFeatureEnabled(String feature) {

		// Exact, case-sensitive string match against the stored list.
		return enabledFeatures.contains(feature);
	}

	public List<String> enabledFeatures() {

		// Returns the live stored list.
		return enabledFeatures;
	}

	public void addJobInBackground(Job job) {

		// Needs init to have completed, since jobManager is set there.
		this.jobManager.addJobInBackground(job);
	}

	public void checkLocationPermission() {

		LocationHandler.getInstance().checkIfLocationIsEnabled();
	}

	public void checkPermissions(boolean attemptAnyway) {

		// Camera and storage permissions are checked on every call; location only when
		// attemptAnyway is true, which authenticate always passes.
		PermissionHandler.getInstance().checkForPermission("YCPermissionCamera");
		PermissionHandler.getInstance().checkForPermission("YCPermissionWriteStorage");
		PermissionHandler.getInstance().checkForPermission("YCPermissionReadStorage");

		if (attemptAnyway) {
			checkLocationPermission();
		} else {
			Logger.INSTANCE.i(TAG, "Requested permissions before provider existed");
		}
	}

	public void setCurrentActivity(final Activity activity) {

		// Both handlers get the activity, presumably for permission and location prompts.
		LocationHandler.getInstance().setCurrentActivity(activity);
		PermissionHandler.getInstance().setCurrentActivity(activity);
	}
}
