/*
 * Gathers facts about the device, application, locale, time zone and network for the server. Each
 * getter works on its own, and failures are logged and turned into an empty string.
 * getAdvertisingId is the exception and throws instead. getDeviceId makes a random id and stores
 * it through PASharedData on first use.
 */
package mobi.zallefen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import mobi.zallefen.ZalleFen;

/**
 * Device and application facts sent to the server. Every value is a String (an unknown value is
 * ""), so that a saved registration read back from JSON compares equal to a fresh one.
 */
public class PADeviceUtils {

	private static final String KEY_DEVICE_ID = "PA_DEVICE_ID";

	/**
	 * The SDK's own identifier for this installation: made once and kept in the shared data.
	 */
	public static synchronized String getDeviceId(Context context) {
		// Synchronized so that two threads asking on the first run cannot each create and store a
		// different UUID. An empty stored value means no id has been made yet.
		PASharedData sharedData = PASharedData.getInstance(context);
		String deviceId = sharedData.getPrefString(KEY_DEVICE_ID, "");
		if (deviceId.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			sharedData.setPrefString(KEY_DEVICE_ID, deviceId);
		}
		return deviceId;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Only readable with READ_PHONE_STATE, and not at all by ordinary apps on newer platforms.
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		try {
			// Checked first because reading the id without the permission throws. Any exception,
			// such as a SecurityException, is logged and gives "".
			if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
					return telephonyManager.getDeviceId();
				}
			}
		} catch (Exception e) {
			PALogger.log("Cannot read the IMEI: " + e.getMessage());
		}
		return "";
	}

	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId != null ? androidId : "";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
	}

	public static String getSdkVersion() {
		return ZalleFen.getSdkVersion();
	}

	public static String getAppVersion(Context context) {
		try {
			// Looks up this app's own package; a failure, or a missing versionName, gives "".
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (packageInfo.versionName != null) {
				return packageInfo.versionName;
			}
		} catch (Exception e) {
			PALogger.log("Cannot read the app version: " + e.getMessage());
		}
		return "";
	}

	public static String getApplicationName(Context context) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : "";
	}

	/**
	 * The time zone id, e.g. "Asia/Jerusalem".
	 */
	public static String getTimeZoneDescription() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * The current offset from UTC in minutes, e.g. "120".
	 */
	public static String getTimeZoneOffset() {
		// The offset includes daylight saving time at this moment and is negative west of UTC:
		// UTC+2 gives 7,200,000 ms / 60000 = 120, and UTC-5 gives -300.
		return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}

	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceCountry() {
		// This may be "" when the default locale has no country.
		return Locale.getDefault().getCountry();
	}

	/**
	 * The first address of this device that is not a loopback one, IPv4 or IPv6 as asked.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = address instanceof Inet4Address;
					// Returns the first match in the order the interfaces and their addresses are
					// listed; with no match, "" is returned.
					if (useIPv4 && isIPv4) {
						return address.getHostAddress();
					}
					if (!useIPv4 && !isIPv4) {
						String host = address.getHostAddress();
						// An IPv6 scope suffix is cut off and the rest made upper case, so
						// "fe80::1%wlan0" becomes "FE80::1".
						int zone = host.indexOf('%');
						return zone < 0 ? host.toUpperCase(Locale.ROOT) : host.substring(0, zone).toUpperCase(Locale.ROOT);
					}
				}
			}
		} catch (Exception e) {
			PALogger.log("Cannot read the IP address: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Maker and model, e.g. "samsung SM-G950F".
	 */
	public static String getDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The advertising id. Throws when it cannot be read or the user limited ad tracking; callers
	 * then leave it out.
	 */
	public static String getAdvertisingId(Context context) throws Exception {
		// This call blocks and must be made off the main thread.
		AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
		if (info == null || info.getId() == null) {
			throw new Exception("No advertising id");
		}
		if (info.isLimitAdTrackingEnabled()) {
			throw new Exception("Ad tracking is limited");
		}
		return info.getId();
	}
}
