/*
 * Wraps Android Wi-Fi and connectivity services in static helpers, fetching each service anew from
 * the context held by AQUtility, so the class keeps no state of its own. Connecting with
 * credentials runs createConfiguredNetwork, which reuses any saved entry with the same SSID, fills
 * in the protocol, cipher and key fields, and then adds or updates the network. connectWifi then
 * enables that network, saves the configuration and reconnects. Saved networks are matched on
 * their quoted SSID, and getQuotedSSID and getUnquotedSSID convert between the caller's form and
 * that stored form.
 */
package com.lanbenor.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.androidquery.util.AQUtility;

import java.util.List;

public class WifiUtil {
	/**
	 * Mode codes returned by getEncryptMode and taken by createConfiguredNetwork and connectWifi.
	 */
	public static final int WIFI_ENCRYPT_OPEN = 0;
	public static final int WIFI_ENCRYPT_WEP = 1;
	public static final int WIFI_ENCRYPT_WPA = 2;

	public static WifiManager getWifiManager() {
		Context context = AQUtility.getContext();
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager;
	}

	public static int getWifiState() {
		return getWifiManager().getWifiState();
	}

	public static boolean isWifiEnabled() {
		return getWifiManager().isWifiEnabled();
	}

	public static boolean setWifiEnabled(boolean enabled) {
		return getWifiManager().setWifiEnabled(enabled);
	}

	public static boolean startScan() {
		return getWifiManager().startScan();
	}

	public static List<ScanResult> getScanResults() {
		return getWifiManager().getScanResults();
	}

	/**
	 * Classifies by substring of the capabilities text, testing WEP before WPA, so text naming
	 * both gives WEP. WPA2 entries also contain "WPA"; for example "[WPA2-PSK-CCMP][ESS]" gives
	 * WPA. A null result or null capabilities gives OPEN.
	 */
	public static int getEncryptMode(ScanResult scanResult) {
		int encryptMode = WIFI_ENCRYPT_OPEN;
		if (scanResult != null && scanResult.capabilities != null) {
			if (scanResult.capabilities.contains("WEP")) {
				encryptMode = WIFI_ENCRYPT_WEP;
			} else if (scanResult.capabilities.contains("WPA")) {
				encryptMode = WIFI_ENCRYPT_WPA;
			}
		}
		return encryptMode;
	}

	public static List<WifiConfiguration> getConfiguredNetworks() {
		return getWifiManager().getConfiguredNetworks();
	}

	/**
	 * The argument is quoted before comparing, so "Home" matches a saved SSID of "\"Home\"".
	 * Returns the first match, or null for a null or empty SSID, a null list or no match.
	 */
	public static WifiConfiguration getConfiguredNetwork(String SSID) {
		List<WifiConfiguration> configs = getConfiguredNetworks();
		if (configs != null && SSID != null && SSID.length() != 0) {
			SSID = getQuotedSSID(SSID);
			for (WifiConfiguration config : configs) {
				if (SSID.equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * Removes only the first matching entry, returning false when nothing matches or removeNetwork
	 * fails.
	 */
	public static boolean removeConfiguredNetwork(String SSID) {
		boolean ret = false;
		List<WifiConfiguration> configs = getConfiguredNetworks();
		if (configs != null && SSID != null && SSID.length() != 0) {
			SSID = getQuotedSSID(SSID);
			for (WifiConfiguration config : configs) {
				if (SSID.equals(config.SSID)) {
					ret = getWifiManager().removeNetwork(config.networkId);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Reusing an existing entry for the SSID routes it to updateNetwork below instead of adding a
	 * second entry with the same SSID.
	 */
	public static WifiConfiguration createConfiguredNetwork(int encryptMode,
			String SSID, String password) {
		WifiConfiguration config = null;
		if (SSID != null && SSID.length() != 0) {
			config = getConfiguredNetwork(SSID);
			if (config == null) {
				config = new WifiConfiguration();
			}

			// Clear
			config.allowedAuthAlgorithms.clear();
			config.allowedGroupCiphers.clear();
			config.allowedKeyManagement.clear();
			config.allowedPairwiseCiphers.clear();
			config.allowedProtocols.clear();

			// Config
			config.SSID = getQuotedSSID(SSID);
			config.hiddenSSID = false;
			config.status = WifiConfiguration.Status.CURRENT;
			// Protocols and ciphers are allowed broadly for every mode; only key management, the
			// auth algorithm and the key differ per mode below.
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);

			// A null or empty password forces open mode, which also keeps the WEP and WPA branches
			// from calling length() or matches() on null.
			encryptMode = password == null || password.length() == 0 ? WIFI_ENCRYPT_OPEN
					: encryptMode;
			// A value other than the three mode constants matches no case and sets no key
			// management or auth algorithm bit.
			switch (encryptMode) {
			case WIFI_ENCRYPT_OPEN:
				config.preSharedKey = null;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				break;
			case WIFI_ENCRYPT_WEP:
				// A 10, 26 or 58 character hex key is passed raw; any other text is quoted as a
				// passphrase. For example, "1A2B3C4D5E" is stored unchanged and "abcde" is stored
				// as "\"abcde\"".
				int length = password.length();
				if ((length == 10 || length == 26 || length == 58)
						&& password.matches("[0-9A-Fa-f]*")) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
				break;
			case WIFI_ENCRYPT_WPA:
				// Exactly 64 hex characters are taken as a raw key; anything else is quoted as a
				// passphrase.
				if (password.matches("[0-9A-Fa-f]{64}")) {
					config.preSharedKey = password;
				} else {
					config.preSharedKey = "\"" + password + "\"";
				}
				config.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				break;
			}
			// A negative networkId marks an entry the system has not saved yet, so it is added; a
			// reused entry is updated in place.
			if (config.networkId < 0) {
				config.networkId = getWifiManager().addNetwork(config);
			} else {
				config.networkId = getWifiManager().updateNetwork(config);
			}
			// A negative id from addNetwork or updateNetwork means failure, so null is returned
			// and connectWifi(config) yields false.
			config = config.networkId < 0 ? null : config;
		}
		return config;
	}

	public static boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AQUtility
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Missing Wi-Fi network info counts as not connected.
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	public static boolean isWifiConnecting() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AQUtility
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo == null ? false
				: networkInfo.getState() == NetworkInfo.State.CONNECTING;
	}

	/**
	 * Text is wrapped unless it already starts and ends with a quote; null stays null.
	 */
	public static String getQuotedSSID(String SSID) {
		if (SSID == null) {
			SSID = null;
		} else if (!SSID.startsWith("\"") || !SSID.endsWith("\"")) {
			SSID = "\"" + SSID + "\"";
		}
		return SSID;
	}

	/**
	 * Strips one pair of surrounding quotes, so "\"Home\"" becomes "Home". A null or empty value,
	 * or "0x", gives null.
	 */
	public static String getUnquotedSSID(String SSID) {
		if (SSID != null && SSID.length() != 0 && !SSID.equals("0x")) {
			if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
				SSID = SSID.substring(1, SSID.length() - 1);
			}
		} else {
			SSID = null;
		}
		return SSID;
	}

	public static WifiInfo getWifiConnectedInfo() {
		return !isWifiConnected() ? null : getWifiManager().getConnectionInfo();
	}

	public static String getWifiConnectedSSID() {
		String connectedSSID = null;
		if (isWifiConnected()) {
			WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
			if (wifiInfo != null) {
				connectedSSID = getUnquotedSSID(wifiInfo.getSSID());
			}
		}
		return connectedSSID;
	}

	/**
	 * Unlike getWifiConnectedSSID, this reads the connection info without first checking that
	 * Wi-Fi is connected, so it can report a network still being joined.
	 */
	public static String getWifiConnectingSSID() {
		WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
		return wifiInfo == null ? null : getUnquotedSSID(wifiInfo.getSSID());
	}

	public static int getWifiConnectedSignal() {
		// Integer.MIN_VALUE is returned when Wi-Fi is not connected or no connection info is
		// available.
		int connectedSignal = Integer.MIN_VALUE;
		if (isWifiConnected()) {
			WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
			if (wifiInfo != null) {
				connectedSignal = wifiInfo.getRssi();
			}
		}
		return connectedSignal;
	}

	public static boolean connectWifi(WifiConfiguration config) {
		boolean ret = false;
		if (config != null) {
			WifiManager wifiManager = getWifiManager();
			// The calls short-circuit: if enabling fails, the save and reconnect steps are not
			// attempted. The method returns true only when all three succeed, and false for a null
			// config.
			if (wifiManager.enableNetwork(config.networkId, true)
					&& wifiManager.saveConfiguration()
					&& wifiManager.reconnect()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Joins only an already saved network; an unknown SSID gives a null config and false.
	 */
	public static boolean connectWifi(String SSID) {
		WifiConfiguration config = getConfiguredNetwork(SSID);
		return connectWifi(config);
	}

	public static boolean connectWifi(int encryptMode, String SSID,
			String password) {
		WifiConfiguration config = createConfiguredNetwork(encryptMode, SSID,
				password);
		return connectWifi(config);
	}

	public static boolean disconnectWifi() {
		return getWifiManager().disconnect();
	}
}
