/*
 * The list is read once, on first use of the class, from the url_rules array, so the Application
 * must already exist.
 */
package applet;

import com.renvovan.rainbowchat.R;

import java.util.Arrays;
import java.util.List;

import app.AppRuntime;

/** 备用的 host[:port]（设置 url_rules） */
public class UrlRules
{
	public static final List<String> rules = Arrays.asList(AppRuntime.getContext().getResources().getStringArray(R.array.url_rules));
}
