/*
 * Base activity that fixes the setup order for its subclasses and keeps the window title and the
 * custom title bar in step. onCreate runs four hooks in turn. Subclasses fill in the three
 * abstract hooks and may extend init, which keeps the keyboard hidden on entry.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.renvovan.rainbowchat.bean.RosterElementEntity2;

import fa.RosterManager;

public abstract class ActivityRoot extends Activity
{
	/** 布局中标题栏的id */
	protected int customeTitleBarResId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Intent data is read before the views are built, so initViews can use it. init runs last,
		// after the listeners exist, and an override that skips super loses the hidden-keyboard
		// setting.
		initDataFromIntent();
		initViews(savedInstanceState);
		initListeners();
		init(savedInstanceState);
	}

	protected abstract void initDataFromIntent();

	protected abstract void initViews(Bundle savedInstanceState);

	protected abstract void initListeners();

	protected void init(Bundle savedInstanceState)
	{
		// 进入界面时不自动弹出输入法
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public CustomeTitleBar getCustomeTitleBar()
	{
		return findViewById(customeTitleBarResId);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		getCustomeTitleBar().setTitle(title);
	}

	public Activity self()
	{
		return this;
	}

	/** 本地用户 */
	public RosterElementEntity2 localUser()
	{
		return RosterManager.self();
	}
}
