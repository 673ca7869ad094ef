/*
 * Reads the device's Android ID from secure settings through the application context.
 */
package utils;

import android.provider.Settings;

import app.AppRuntime;

public class DeviceInfo
{
	public static String getDeviceId()
	{
		return Settings.Secure.getString(AppRuntime.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
