package net.garvoto.library;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Util {
	/**
	 * The device id, or the platform's Android id where the device id is refused or unknown.
	 */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			if (id != null) return id;
		} catch (Exception e) {
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
