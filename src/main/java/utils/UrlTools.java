/*
 * Two URL checks: reading the refreshUrl query parameter, and probing whether an http(s) address
 * answers.
 */
package utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlTools
{
	/** 网址中refreshUrl参数的值，没有时为null */
	public static String extract(String url)
	{
		String refreshUrl = Uri.parse(url).getQueryParameter("refreshUrl");
		// An empty value, as in refreshUrl=, counts as missing.
		return TextUtils.isEmpty(refreshUrl) ? null : refreshUrl;
	}

	/** http(s)网址，且其服务器在几秒内以小于400的状态码应答 */
	public static boolean isValidUrl(String url)
	{
		if (url == null || !url.matches("(?i)https?://.+"))
			return false;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// This can block for about 3 s to connect and 3 s to read, so it must not run on the
			// main thread.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code < 400;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
