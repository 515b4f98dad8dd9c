/*
 * Stateless static helpers that read Android system services for connectivity, carrier name and
 * network type, signal strength, Wi-Fi name and this app's traffic counters. getSignalStrength
 * picks a reading by the result of getConnectionType, which prefers Wi-Fi over mobile. Several
 * lookups catch exceptions and return a fixed default instead: "Unknown", 0 or -1.
 */
package com.melvavik.sdk.payments;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import java.util.List;

public class ConnectivityHelper {

	public static boolean isOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives false.
		return netInfo != null && netInfo.isConnected();
	}

	public static String getCarrierName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	public static String getCarrierNetworkType(Context context) {
		// Stays "Unknown" for any network type not listed below and when the lookup throws.
		String mobileNetworkType = "Unknown";
		try {
			TelephonyManager telephonyManager = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					mobileNetworkType = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					mobileNetworkType = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					mobileNetworkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					mobileNetworkType = "eHRPD";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					mobileNetworkType = "EVDO rev. 0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					mobileNetworkType = "EVDO rev. A";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					mobileNetworkType = "EVDO rev. B";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					mobileNetworkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					mobileNetworkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					mobileNetworkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					mobileNetworkType = "HSPA+";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					mobileNetworkType = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					mobileNetworkType = "iDen";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					mobileNetworkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					mobileNetworkType = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					mobileNetworkType = "Unknown";
					break;
			}
		} catch (Exception e) {
		}
		return mobileNetworkType;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int getCellSignalStrength(Context context) {

		// 0 is returned when there is no cell info, when the first entry is not GSM (an LTE cell,
		// for example) or when the lookup throws.
		int dbm = 0;
		TelephonyManager telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (null != cellInfoList && cellInfoList.size() >= 1) {
				// Only the first reported cell is read.
				CellInfo cellInfo = cellInfoList.get(0);
				if (cellInfo instanceof CellInfoGsm) {
					dbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
				}
			}
		} catch (Exception e) {
		}
		return dbm;
	}

	public static int getWifiSignalStrength(Context context) {

		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// RSSI in dBm; any exception, such as a null connection info, falls through to -1.
			return info.getRssi();
		} catch (Exception e) {
		}
		return -1;
	}

	public static int getSignalStrength(Context context) {

		// A result of 0 can mean either no connection or no usable GSM reading.
		switch (getConnectionType(context)) {
			case Mobile:
				return getCellSignalStrength(context);
			case None:
				return 0;
			case Wifi:
				return getWifiSignalStrength(context);
		}
		// Never reached for the three enum values; it satisfies the compiler.
		return 0;
	}

	public enum ConnectionType {
		None,
		Mobile,
		Wifi
	}

	public static ConnectionType getConnectionType(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without that radio returns null, which is treated as DISCONNECTED below.
		boolean network3G = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE) != null;
		boolean networkWifi = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI) != null;
		NetworkInfo.State state3G = network3G ?
				connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState() :
				NetworkInfo.State.DISCONNECTED;
		NetworkInfo.State stateWifi = networkWifi ?
				connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState() :
				NetworkInfo.State.DISCONNECTED;

		// Wi-Fi is checked first, so with both Wi-Fi and mobile connected the result is Wifi.
		if (stateWifi == NetworkInfo.State.CONNECTED) {
			return ConnectionType.Wifi;
		} else if (state3G == NetworkInfo.State.CONNECTED) {
			return ConnectionType.Mobile;
		} else {
			return ConnectionType.None;
		}
	}

	public static String getWifiName(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				// The platform reports the SSID wrapped in double quotes when it is readable.
				return wifiInfo.getSSID();
			}
		}
		// Null when Wi-Fi is off or no connection info is available.
		return null;
	}

	public static int getUid(Context context) {
		return context.getApplicationInfo().uid;
	}

	public static long getAllReceivedBytes(Context context) {
		// TrafficStats counts per UID since boot and returns UNSUPPORTED (-1) where counting is
		// unavailable.
		return TrafficStats.getUidRxBytes(getUid(context));
	}

	public static long getAllSentBytes(Context context) {
		return TrafficStats.getUidTxBytes(getUid(context));
	}

	public static int getDummySignalStrength(Context context) {
		// Always -1, whatever the context.
		return -1;
	}
}
