/*
 * Reads the base URL from resources on each call; HttpClient prefixes it to relative paths.
 */
package com.renvovan.rainbowchat;

import app.AppRuntime;

public class ServerConfig
{
	/** 服务器根地址（设置 server_base_url），以 / 结尾 */
	public static String getBaseUrl()
	{
		return AppRuntime.getContext().getString(R.string.server_base_url);
	}
}
