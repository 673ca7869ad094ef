/*
 * Blocking HTTP helper, so it must run off the main thread. get and post both go through request,
 * which resolves the URL, sends an optional UTF-8 JSON body, throws on error statuses and returns
 * the reply as text.
 */
package com.renvovan.rainbowchat.http;

import com.renvovan.rainbowchat.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 与服务器交换JSON；path为相对服务器根地址的路径，或完整网址。
 */
public class HttpClient
{
	public static String get(String path) throws IOException
	{
		return request(path, null);
	}

	public static String post(String path, String json) throws IOException
	{
		return request(path, json);
	}

	private static String request(String path, String body) throws IOException
	{
		// Any path starting with http, including https, is used whole. A relative path such as
		// applets becomes the base URL plus applets, which is why the base must end with a slash.
		URL url = new URL(path.startsWith("http") ? path : ServerConfig.getBaseUrl() + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 5 s to connect and 10 s per read; a timeout surfaces as an IOException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try
		{
			// A null body means GET; setting doOutput makes HttpURLConnection send a POST.
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream os = conn.getOutputStream())
				{
					os.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Statuses of 400 and above become an IOException that carries the code and the URL,
			// so callers have a single failure path.
			if (conn.getResponseCode() >= 400)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			try (InputStream is = conn.getInputStream())
			{
				return new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		finally
		{
			// Runs on both success and failure, releasing the connection.
			conn.disconnect();
		}
	}
}
