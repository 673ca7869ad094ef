/*
 * Immutable pair of a user's uid and nickname, exposed only through getters.
 */
package com.renvovan.rainbowchat.http.logic.dto;

public class RosterElementEntity
{
	private final String user_uid;
	private final String nickname;

	public RosterElementEntity(String user_uid, String nickname)
	{
		this.user_uid = user_uid;
		this.nickname = nickname;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public String getNickname()
	{
		return nickname;
	}
}
