/*
 * Shortcuts for the local user's id and entity, and for a directory to save downloads in.
 */
package utils;

import android.content.Context;
import android.os.Environment;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;

import app.AppRuntime;
import fa.RosterManager;

public class AppConfig
{
	public static String getUid()
	{
		return RosterManager.self().getUser_uid();
	}

	public static RosterElementEntity getRosterEntity()
	{
		return RosterManager.self();
	}

	public static File getDownloadDir()
	{
		Context ctx = AppRuntime.getContext();
		File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir gives null when shared storage is unavailable, and the internal
		// files directory is used then.
		return dir != null ? dir : ctx.getFilesDir();
	}
}
