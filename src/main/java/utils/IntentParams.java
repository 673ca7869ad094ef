/*
 * Passes a list of values through an Intent under one key, so sender and receiver must agree on
 * each value's position.
 */
package utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/** 按位置放入/取出Intent的参数 */
public class IntentParams
{
	private static final String KEY = "intent_params";

	public static void setParams(Intent intent, Object... params)
	{
		// Copying into an ArrayList makes the extra Serializable, and each value must be
		// Serializable too.
		intent.putExtra(KEY, new ArrayList<>(Arrays.asList(params)));
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getParams(Intent intent)
	{
		// Null when no params were set.
		return (ArrayList<Object>) intent.getSerializableExtra(KEY);
	}
}
