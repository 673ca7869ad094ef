/*
 * Posts a JSON report to refreshUrl on a background thread. The body is built once in the
 * constructor from the applet id, uid, device id and the failing url.
 */
package applet;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.HttpClient;
import com.selsatec.epc.common.util.RestHashMap;

import utils.LogUtils;

/**
 * 向小程序网址指定的域名刷新服务(refreshUrl)报告当前不可用的网址。
 */
public class WebRequestTask extends AsyncTask<Void, Void, Boolean>
{
	private final String refreshUrl;
	private final String report;

	public WebRequestTask(Context ctx, String appletId, String refreshUrl, String uid, String deviceId, String url)
	{
		this.refreshUrl = refreshUrl;
		this.report = new Gson().toJson(RestHashMap.create()
				.add("appletId", appletId).add("uid", uid).add("deviceId", deviceId).add("url", url));
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			// HttpClient uses refreshUrl as-is when it starts with http and otherwise prefixes the
			// server base address; true means the server answered with a status below 400.
			HttpClient.post(refreshUrl, report);
			return true;
		}
		catch (Exception e)
		{
			LogUtils.error("WebRequestTask", "report failed: " + e);
			return false;
		}
	}
}
