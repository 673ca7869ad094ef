/*
 * Gives every caller the same private preferences file, opened through the application context, so
 * the context arguments are ignored.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppRuntime;

/**
 * 应用的SharedPreferences（调用方可能在没有Activity时传入null，故统一用Application）。
 */
public class PreferencesUtils
{
	public static SharedPreferences prefs()
	{
		return AppRuntime.getContext().getSharedPreferences("rainbowchat", Context.MODE_PRIVATE);
	}

	public static void putLong(Context ctx, String key, long value)
	{
		// apply updates memory at once, so a getLong right after this sees the new value before it
		// reaches disk.
		prefs().edit().putLong(key, value).apply();
	}

	public static long getLong(Context ctx, String key, long def)
	{
		return prefs().getLong(key, def);
	}
}
