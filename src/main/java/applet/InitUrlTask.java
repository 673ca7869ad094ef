/*
 * Works like UrlFetchTask, but ignores the execute arguments and always asks for the fixed applet
 * id with the local user's uid appended.
 */
package applet;

import android.content.Context;

import utils.AppConfig;

/** 小程序203的网址，按本地用户取 */
public class InitUrlTask extends UrlFetchTask
{
	public InitUrlTask(Context ctx, Callback callback)
	{
		super(ctx, callback);
	}

	@Override
	protected String doInBackground(String... params)
	{
		return fetch("applet/url?id=203&uid=" + AppConfig.getUid());
	}
}
