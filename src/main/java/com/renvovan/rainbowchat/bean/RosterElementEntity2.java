/*
 * Adds nothing to RosterElementEntity and only passes the uid and nickname to the parent
 * constructor.
 */
package com.renvovan.rainbowchat.bean;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

public class RosterElementEntity2 extends RosterElementEntity
{
	public RosterElementEntity2(String user_uid, String nickname)
	{
		super(user_uid, nickname);
	}
}
