// Stand-in for the IM SDK's protocol class.
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal
{
	public static String genFingerPrint()
	{
		return UUID.randomUUID().toString();
	}
}
