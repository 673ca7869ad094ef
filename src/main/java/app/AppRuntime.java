/*
 * Static bridge to the Application instance, which is set only once MyApplication.onCreate has
 * run, and to the roster singleton.
 */
package app;

import android.content.Context;

import com.renvovan.rainbowchat.MyApplication;

import fa.RosterManager;

public class AppRuntime
{
	public static Context getContext()
	{
		return MyApplication.getInstance();
	}

	public static RosterManager getDataManager()
	{
		return RosterManager.getInstance();
	}
}
