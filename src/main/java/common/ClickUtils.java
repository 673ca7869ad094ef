/*
 * Every call, fast or not, resets the reference time, so taps 900 ms apart all count as fast after
 * the first one.
 */
package common;

public class ClickUtils
{
	private static final long INTERVAL = 1000;
	private static long lastClickTime;

	/** 距上次调用不足间隔时返回true */
	public static synchronized boolean isFastClick()
	{
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < INTERVAL;
		lastClickTime = now;
		return fast;
	}
}
