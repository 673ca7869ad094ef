/*
 * A horizontal title bar built in code, with six children in a fixed order and the title taking
 * the width left over. At first only the back button and the title show. Callers reveal and wire
 * the other buttons through the setters and getters. Only the close button gets a handler here.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 界面顶部的标题栏：返回、关闭、左右通用按钮、标题、最小化。
 */
public class CustomeTitleBar extends LinearLayout
{
	private final Button leftBackButton;
	private final Button closeButton;
	private final Button leftGeneralButton;
	private final TextView titleView;
	private final Button minButton;
	private final Button rightGeneralButton;

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xFF1565C0);
		// Children are added left to right in call order: back, close, left general, title,
		// minimize, right general. Reordering these calls moves the buttons on screen.
		leftBackButton = addButton("返回", VISIBLE);
		closeButton = addButton("关闭", GONE);
		leftGeneralButton = addButton("", GONE);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 gives the title all the space the visible buttons leave, so a
		// button set to GONE frees its width for the title.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		minButton = addButton("—", GONE);
		rightGeneralButton = addButton("", GONE);
		// The cast requires the bar's context to be an Activity. Tapping close finishes the screen
		// the bar sits in.
		closeButton.setOnClickListener(v -> ((Activity) getContext()).finish());
	}

	private Button addButton(String text, int visibility)
	{
		Button b = new Button(getContext());
		b.setText(text);
		b.setVisibility(visibility);
		addView(b);
		return b;
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public View getLeftBackButton2()
	{
		return leftBackButton;
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	public void setCloseIsShow(boolean show)
	{
		closeButton.setVisibility(show ? VISIBLE : GONE);
	}

	public void setShowMin(boolean show)
	{
		minButton.setVisibility(show ? VISIBLE : GONE);
	}

	public void setShowMinOnclick(View.OnClickListener listener)
	{
		minButton.setOnClickListener(listener);
	}

	/** 红包模式：左右按钮为"钱包"和"记录" */
	public void setIsRedPak(boolean redPak)
	{
		// The labels are set whatever the flag, so setIsRedPak(false) also replaces any earlier
		// labels on the two general buttons while hiding them.
		leftGeneralButton.setText("钱包");
		rightGeneralButton.setText("记录");
		leftGeneralButton.setVisibility(redPak ? VISIBLE : GONE);
		rightGeneralButton.setVisibility(redPak ? VISIBLE : GONE);
	}
}
