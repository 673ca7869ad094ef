/*
 * Two shortcuts over system services: putting plain text on the clipboard, and handing a web
 * address to an app the user picks.
 */
package com.selsatec.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils
{
	public static void copyText(Context ctx, String text)
	{
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** 让用户选择用哪个应用打开网址 */
	public static void openWith(Context ctx, String url)
	{
		// createChooser makes the picker appear every time, and the null title leaves the
		// chooser's own heading.
		ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
	}
}
