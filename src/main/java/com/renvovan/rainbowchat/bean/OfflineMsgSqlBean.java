/*
 * Immutable pair; DBService.execute binds args to the ? placeholders in sql, in order.
 */
package com.renvovan.rainbowchat.bean;

/** 一条SQL语句及其绑定参数 */
public class OfflineMsgSqlBean
{
	public final String sql;
	public final Object[] args;

	public OfflineMsgSqlBean(String sql, Object... args)
	{
		this.sql = sql;
		this.args = args;
	}
}
