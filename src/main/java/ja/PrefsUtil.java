/*
 * Writes booleans to, and removes keys from, the app-wide preferences; the context is ignored and
 * each edit is applied asynchronously.
 */
package ja;

import android.content.Context;

import storage.PreferencesUtils;

public class PrefsUtil
{
	public static void setBoolean(Context ctx, String key, boolean value)
	{
		PreferencesUtils.prefs().edit().putBoolean(key, value).apply();
	}

	public static void remove(Context ctx, String key)
	{
		PreferencesUtils.prefs().edit().remove(key).apply();
	}
}
