/*
 * Sends one message as the local user by posting a JSON body to the server's msg endpoint, and
 * reports success as a boolean.
 */
package fa;

import android.content.Context;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.HttpClient;
import com.selsatec.epc.common.util.RestHashMap;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import utils.LogUtils;

public class PacketSender
{
	/** 以本地用户身份向服务器发送一条消息（须在子线程调用） */
	public static boolean send(Context ctx, String to, String data, boolean qos, int type)
	{
		// Each call gets a fresh fingerprint, and type and qos go out as a JSON number and a JSON
		// boolean.
		String json = new Gson().toJson(RestHashMap.create()
				.add("fingerprint", Protocal.genFingerPrint())
				.add("from", RosterManager.self().getUser_uid())
				.add("to", to)
				.add("type", type)
				.add("data", data)
				.add("qos", qos));
		try
		{
			HttpClient.post("msg", json);
			return true;
		}
		catch (Exception e)
		{
			LogUtils.error("PacketSender", "send failed: " + e);
			// A failure is logged and becomes false, with no retry.
			return false;
		}
	}
}
