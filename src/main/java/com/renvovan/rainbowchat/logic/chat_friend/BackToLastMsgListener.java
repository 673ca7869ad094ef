/*
 * Hides the back-to-latest button. It then reloads the messages when the screen has flagged them
 * for reload, or otherwise scrolls to the newest item after a 300 ms delay.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class BackToLastMsgListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	BackToLastMsgListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		// 隐藏"返回到最后一条信息"按钮自身
		this.activity.llBackLastMsg.setVisibility(View.GONE);

		// 需要时重新加载消息
		if(this.activity.needReload)
		{
			// A reload takes the place of the scroll; the list is not scrolled here.
			this.activity.reloadMessages();
		}
		// 否则只需要简单滚动
		else
		{
			// 滚动到最底部
			this.activity.listView.postDelayed(new ShowLastItemRunnable(this), 300);
		}
	}
}
