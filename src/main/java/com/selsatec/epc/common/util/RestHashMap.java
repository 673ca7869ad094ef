/*
 * A string-keyed map with a chaining add; adding an existing key replaces its value.
 */
package com.selsatec.epc.common.util;

import java.util.HashMap;

public class RestHashMap extends HashMap<String, Object>
{
	public static RestHashMap create()
	{
		return new RestHashMap();
	}

	public RestHashMap add(String key, Object value)
	{
		put(key, value);
		return this;
	}
}
