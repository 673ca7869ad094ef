package com.selsatec.android.widget;

import android.app.Activity;

public class BaseActivity extends Activity
{
	/** 资源字符串 */
	public String $$(int resId)
	{
		return getString(resId);
	}
}
