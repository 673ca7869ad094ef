/*
 * Closes the friend chat screen when the bound view is clicked. The click method carries the
 * throttle annotation.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class FinishClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	FinishClickListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		// 关闭当前Activity
		activity.finish();
	}
}
