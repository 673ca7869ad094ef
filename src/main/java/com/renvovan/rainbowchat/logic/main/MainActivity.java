/*
 * Main screen, hosting AlarmsFragment for the chat list and a row of applet buttons. A background
 * task in onCreate loads groups and then the applet list; back on the UI thread it shows the
 * applets and only then starts offline loading. onOfflineLoadStart and onOfflineLoadEnd toggle a
 * receiving hint, and MessageService.refreshChatList reaches refreshChatList.
 */
package com.renvovan.rainbowchat.logic.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.AppletListBean;
import com.renvovan.rainbowchat.http.HttpClient;
import com.renvovan.rainbowchat.kt.OfflineTaskManager;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.selsatec.android.widget.CommonWebActivity2;

import java.util.ArrayList;
import java.util.List;

import fa.RosterManager;
import thread.ThreadUtils;
import utils.IntentParams;
import utils.LogUtils;

/**
 * 主界面：会话列表与小程序。
 */
public class MainActivity extends Activity
{
	private View receivingHint;
	private LinearLayout appletBar;
	private AlarmsFragment alarmsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		receivingHint = findViewById(R.id.main_receiving_hint);
		appletBar = findViewById(R.id.main_applets);
		alarmsFragment = new AlarmsFragment();
		// commit is asynchronous, so the fragment may not be attached yet when refreshChatList
		// first runs; AlarmsFragment.reload returns early in that case.
		getFragmentManager().beginTransaction().add(R.id.main_chat_list, alarmsFragment).commit();

		// 先从服务器加载群组（子线程），再拉取离线消息
		ThreadUtils.runTask(() -> {
			RosterManager.getInstance().loadGroups(this, true);
			// A failure yields an empty list, so no buttons appear but offline loading still
			// starts.
			List<AppletListBean> applets = loadApplets();
			runOnUiThread(() -> {
				showApplets(applets);
				// Started on the UI thread, after the applet buttons exist.
				OfflineTaskManager.INSTANCE.launchMainTask(this);
			});
		});
	}

	private List<AppletListBean> loadApplets()
	{
		try
		{
			// The anonymous TypeToken keeps the generic List<AppletListBean> type, so Gson builds
			// bean objects rather than maps.
			return new Gson().fromJson(HttpClient.get("applets"), new TypeToken<List<AppletListBean>>(){}.getType());
		}
		catch (Exception e)
		{
			LogUtils.error("MainActivity", "loadApplets: " + e);
			return new ArrayList<>();
		}
	}

	private void showApplets(List<AppletListBean> applets)
	{
		for (AppletListBean applet : applets)
		{
			// One button per applet, in server order, labelled with its name.
			Button b = new Button(this);
			b.setText(applet.appletName);
			b.setOnClickListener(v -> openApplet(applet));
			appletBar.addView(b);
		}
	}

	/** 以小程序方式(showMin)打开 */
	private void openApplet(AppletListBean applet)
	{
		Intent i = new Intent(this, CommonWebActivity2.class);
		IntentParams.setParams(i, applet.appletUrl, applet.appletName, null, true, applet.appletImage, applet.appletId, false);
		startActivity(i);
	}

	public void onOfflineLoadStart()
	{
		receivingHint.setVisibility(View.VISIBLE);
	}

	public void onOfflineLoadEnd()
	{
		receivingHint.setVisibility(View.GONE);
	}

	/**
	 * Reached through MessageService.refreshChatList on the UI thread.
	 */
	public void refreshChatList()
	{
		alarmsFragment.reload();
	}
}
