/*
 * Runs as an AsyncTask. doInBackground builds a relative path, fetch sends it through HttpClient
 * and reads the url field of the JSON reply, and onPostExecute hands the result to the callback on
 * the main thread.
 */
package applet;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.http.HttpClient;

import utils.LogUtils;

/**
 * 在子线程向服务器询问小程序当前的网址，在主线程交给回调（没有时为空串）。
 */
public class UrlFetchTask extends AsyncTask<String, Void, String>
{
	public interface Callback
	{
		void onUrl(String url);
	}

	private final Callback callback;

	public UrlFetchTask(Context ctx, Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... appletIds)
	{
		// execute must be given at least the applet id, because only the first argument is read.
		return fetch("applet/url?id=" + appletIds[0]);
	}

	/**
	 * Any failure, such as a network error, a status of 400 or more, a non-object reply, or a
	 * missing or null url field, is logged and becomes an empty string, so fetch never returns
	 * null.
	 */
	static String fetch(String path)
	{
		try
		{
			return JsonParser.parseString(HttpClient.get(path)).getAsJsonObject().get("url").getAsString();
		}
		catch (Exception e)
		{
			LogUtils.error("UrlFetchTask", "fetch failed: " + e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String url)
	{
		callback.onUrl(url);
	}
}
