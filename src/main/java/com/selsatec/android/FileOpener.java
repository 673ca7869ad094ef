package com.selsatec.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileOpener
{
	/** 用能处理该MIME类型的应用打开文件 */
	public static void openFile(Context ctx, String path)
	{
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mime != null ? mime : "*/*");
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ctx.startActivity(intent);
	}
}
