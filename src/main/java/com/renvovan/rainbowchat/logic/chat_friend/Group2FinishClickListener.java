/*
 * Closes the group chat screen when the bound view is clicked. The click method carries the
 * throttle annotation, like the other listeners.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class Group2FinishClickListener implements View.OnClickListener {
	final Group2ChattingActivity activity;
	Group2FinishClickListener(Group2ChattingActivity activity){
		this.activity = activity;
	}

	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		// 关闭当前Activity
		this.activity.finish();
	}
}
