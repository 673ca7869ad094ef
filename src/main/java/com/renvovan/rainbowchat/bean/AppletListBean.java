/*
 * Applet record that Gson fills from the server's applets list.
 */
package com.renvovan.rainbowchat.bean;

public class AppletListBean
{
	public String appletName;
	public String appletImage;
	public String appletId;
	public String appletUrl;
}
