/*
 * Immutable; FriendChattingActivity stores the adapter index of each matching message here.
 */
package com.renvovan.rainbowchat.bean;

/** 一条@我的消息在聊天列表中的位置 */
public class GroupMemberEntity2
{
	private final int atMsgPos;

	public GroupMemberEntity2(int atMsgPos)
	{
		this.atMsgPos = atMsgPos;
	}

	public int getAtMsgPos()
	{
		return atMsgPos;
	}
}
