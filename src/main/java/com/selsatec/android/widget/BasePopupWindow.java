/*
 * A full-screen popup whose inflated layout holds a menu region. Releasing a touch outside that
 * region closes the popup. Subclasses bind their views in initContentViewComponents and can use
 * createCancelClickListener for a cancel item.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 底部弹出菜单：点到菜单区域(popLayoutId)以外时关闭。
 */
public abstract class BasePopupWindow extends PopupWindow
{
	protected View.OnClickListener mItemsOnClick;

	public BasePopupWindow(Activity context, View.OnClickListener itemsOnClick, int layoutId, int popLayoutId)
	{
		super(context);
		mItemsOnClick = itemsOnClick;
		View menuView = LayoutInflater.from(context).inflate(layoutId, null);
		// This runs inside the constructor, before subclass field initializers, but after
		// mItemsOnClick is set, so items can be wired to it here.
		initContentViewComponents(menuView);
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		View popLayout = menuView.findViewById(popLayoutId);
		menuView.setOnTouchListener((v, event) -> {
			Rect r = new Rect();
			// The hit rect is in the coordinates of popLayout's parent, while the event is in
			// menuView's, so the test is exact when popLayout is a direct child of menuView.
			popLayout.getHitRect(r);
			if (event.getAction() == MotionEvent.ACTION_UP && !r.contains((int) event.getX(), (int) event.getY()))
				dismiss();
			// Every touch on the root is consumed and only ACTION_UP is tested, so presses and
			// moves never dismiss.
			return true;
		});
	}

	protected abstract void initContentViewComponents(View menuView);

	protected View.OnClickListener createCancelClickListener()
	{
		return v -> dismiss();
	}
}
