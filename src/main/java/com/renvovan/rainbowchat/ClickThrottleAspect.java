/*
 * Around advice for every function marked @ClickThrottle. One window is shared by all of them, so
 * a tap on any marked function blocks the others for 500 ms.
 */
package com.renvovan.rainbowchat;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/** 给每个 @ClickThrottle 方法加上点击防抖 */
@Aspect
public class ClickThrottleAspect
{
	@Around("execution(@com.renvovan.rainbowchat.ClickThrottle * *(..))")
	public Object throttle(ProceedingJoinPoint joinPoint) throws Throwable
	{
		long now = System.currentTimeMillis();
		// Example: a click accepted at 1000 followed by one at 1400 gives 400 < 500, so the second
		// returns null and leaves the timestamp unchanged; a click at 1500 passes.
		if (now - ClickThrottle.Companion.getLastClickTime() < ClickThrottle.Companion.getInterval())
			return null;
		ClickThrottle.Companion.setLastClickTime(now);
		return joinPoint.proceed();
	}
}
