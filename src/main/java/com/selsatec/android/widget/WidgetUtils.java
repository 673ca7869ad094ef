/*
 * Small helpers for user feedback: toasts whose length follows the message kind, and a one-button
 * alert built with AlertBuilder.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.widget.Toast;

import com.renvovan.rainbowchat.R;
import com.selsatec.android.widget.alert.builder.AlertBuilder;

public class WidgetUtils
{
	public enum ToastType { OK, INFO, ERROR }

	/** 错误提示显示得久一些 */
	public static void showToast(Context ctx, String text, ToastType type)
	{
		Toast.makeText(ctx, text, type == ToastType.ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Identical to showToast; the type still picks the duration.
	 */
	public static void showInfo(Context ctx, String text, ToastType type)
	{
		showToast(ctx, text, type);
	}

	public static void showAlert(Context ctx, String title, String text)
	{
		// The positive button has no listener, so tapping it only closes the dialog.
		new AlertBuilder(ctx).setTitle(title).setMessage(text).setPositiveButton(R.string.general_yes, null).show();
	}
}
