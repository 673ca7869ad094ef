/*
 * BaseAdapter over database rows. setMessages swaps in new rows, getView renders sender and text
 * into a plain TextView, and atSeePos marks one row to highlight. Screens call setMessages and
 * then showLastItem; after setAtSeePos, the single-row notifyDataSetChanged redraws just that row.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.content.ContentValues;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表，一行一条消息；@我的消息被查看时该行高亮。
 */
public class MsgListAdapter extends BaseAdapter
{
	/**
	 * Package-visible so FriendChattingActivity can scan the rows by index.
	 */
	final List<ContentValues> messages = new ArrayList<>();
	private final ListView listView;
	/**
	 * -1 highlights no row, since positions start at 0.
	 */
	private int atSeePos = -1;

	public MsgListAdapter(ListView listView)
	{
		this.listView = listView;
	}

	public void setMessages(List<ContentValues> rows)
	{
		messages.clear();
		messages.addAll(rows);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return messages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change with each setMessages.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses a recycled row only when it is a TextView; otherwise a new one is built.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
		ContentValues m = messages.get(position);
		row.setText(m.getAsString("sender") + "：" + m.getAsString("text"));
		row.setPadding(24, 16, 24, 16);
		// The background is set for every row, because a recycled row may still carry an earlier
		// highlight.
		row.setBackgroundColor(position == atSeePos ? 0xFFFFF59D : Color.TRANSPARENT);
		return row;
	}

	/** 在下一次布局之后滚动，否则刚换的数据会把位置同步回原处 */
	public void showLastItem()
	{
		// On an empty list no scroll is posted; getCount is read again when the post runs.
		if (getCount() > 0)
			listView.post(() -> listView.setSelection(getCount() - 1));
	}

	void setAtSeePos(int pos)
	{
		atSeePos = pos;
	}

	/** 只重绘第pos行（在屏幕上时） */
	void notifyDataSetChanged(ListView lv, int pos)
	{
		// Converts the adapter position to a child index: position 15 with first visible 10 is
		// child 5, and an off-screen row gives null and is skipped.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		if (row != null)
			getView(pos, row, lv);
	}
}
