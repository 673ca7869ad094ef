/*
 * Delayed task that scrolls to the last chat item. It skips the scroll if the adapter or list view
 * is null when it runs.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

class ShowLastItemRunnable implements Runnable {
	final BackToLastMsgListener listener;
	ShowLastItemRunnable(BackToLastMsgListener listener)
	{
		this.listener = listener;
	}
	@Override
	public void run() {
		if(listener.activity.listAdapter != null && listener.activity.listView != null)
			listener.activity.listAdapter.showLastItem();
	}
}
