/*
 * Reloads the web page on a click, unless the click falls within the throttle interval after the
 * last accepted click on any web listener. The join point for onClick is built from a static part
 * prepared once when the class loads. It is handed, with the click, to the throttling method that
 * calls the reload body.
 */
package com.selsatec.android.widget;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WebRefreshClickListener implements View.OnClickListener
{
    private static JoinPoint.StaticPart onClickStaticPart = null;
    final CommonWebActivity2              activity;


    static
    {
        ajc$preClinit();
    }


    WebRefreshClickListener(CommonWebActivity2 activity)
    {
        this.activity = activity;
    }


    private static void ajc$preClinit()
    {
        Factory factory = new Factory("CommonWebActivity2.java", WebRefreshClickListener.class);
        onClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.selsatec.android.widget.CommonWebActivity2$4", "android.view.View", "v", "", "void"), 628);
    }


    private static final void onClick_aroundBody1(WebRefreshClickListener listener, View view, JoinPoint joinPoint)
    {
        listener.activity.reloadPage();
    }


    // 点击防抖：距上次点击不足间隔时间则忽略本次点击
    private static final void onClick_aroundBody2$advice(WebRefreshClickListener listener, View view, JoinPoint joinPoint, ClickThrottle clickThrottle, ProceedingJoinPoint proceedingJoinPoint)
    {
      long curTimes = System.currentTimeMillis();
        if(curTimes - ClickThrottle.Companion.getLastClickTime() >= ClickThrottle.Companion.getInterval())
        {
            // The time is stored before reloadPage runs, so a reload that throws still blocks the
            // next click for a full interval. A Throwable from the body stops in the catch below.
            ClickThrottle.Companion.setLastClickTime(curTimes);
            try
            {
                onClick_aroundBody1(listener, view, proceedingJoinPoint);
                return;
            } catch(Throwable _ex) { }
        }
    }


    @Override
    public void onClick(View view)
    {
        JoinPoint joinPoint = Factory.makeJP(onClickStaticPart, this, this, view);
        // Because dropped taps leave the stored time alone, rapid tapping gives at most one reload
        // per interval rather than one per tap.
        onClick_aroundBody2$advice(this, view, joinPoint, ClickThrottle.Companion.getInstance(), (ProceedingJoinPoint)joinPoint);
    }

}
