/*
 * Application subclass that holds process-wide state. In onCreate it records itself for static
 * access and opens the database. It also keeps minimized applets with their WebViews, plus
 * offline-load data: a synchronized message cache and the newest message time.
 */
package com.renvovan.rainbowchat;

import android.app.Application;
import android.webkit.WebView;

import com.renvovan.rainbowchat.bean.AppletListBean;
import com.renvovan.rainbowchat.bean.OfflineMsgSqlBean;
import com.renvovan.rainbowchat.room.service.DBService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MyApplication extends Application
{
	private static MyApplication instance;

	/** 小程序id -> 最小化时保留的WebView */
	public static final Map<String, WebView> appletWebViews = new HashMap<>();
	/** 已最小化的小程序 */
	public static final List<AppletListBean> applets = new ArrayList<>();
	public static int appletIndex;
	/** 离线拉取中见到的最新消息时间 */
	public static volatile long lastMsgTime;
	private static final List<OfflineMsgSqlBean> offlineMsgCache = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, because AppRuntime.getContext and ServerConfig read it.
		instance = this;
		DBService.init(this);
	}

	public static MyApplication getInstance()
	{
		return instance;
	}

	public static void addApplet(AppletListBean applet)
	{
		// Removing any entry with the same id first keeps ids unique and moves a re-minimized
		// applet to the front; for example, [B, A] plus A gives [A, B].
		applets.removeIf(a -> Objects.equals(a.appletId, applet.appletId));
		applets.add(0, applet);
	}

	public static void removeApplet(String appletId)
	{
		applets.removeIf(a -> Objects.equals(a.appletId, appletId));
		appletWebViews.remove(appletId);
	}

	public static List<OfflineMsgSqlBean> getOfflineMsgCache()
	{
		return offlineMsgCache;
	}

	public static void onOfflineMsgsLoaded()
	{
		offlineMsgCache.clear();
	}

	/**
	 * synchronized makes the compare and the write one step, so concurrent loaders can only raise
	 * the value; 200 followed by 150 leaves 200.
	 */
	public static synchronized void updateLastMsgTime(long time)
	{
		if (time > lastMsgTime)
			lastMsgTime = time;
	}
}
