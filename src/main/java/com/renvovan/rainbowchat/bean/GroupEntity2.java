/*
 * Plain record pairing a group id with its name.
 */
package com.renvovan.rainbowchat.bean;

public class GroupEntity2
{
	public String g_id;
	public String g_name;
}
