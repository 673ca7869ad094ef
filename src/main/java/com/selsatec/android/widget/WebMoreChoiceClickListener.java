/*
 * Handles taps on the items of the web page's more popup: reload, copy the address, open it in
 * another app, or close the page. Every tap dismisses the popup first, and the tapped view's id
 * then picks the action. The whole path sits behind the click throttle shared with the other web
 * listeners. An exception from an action is logged and then shown to the user as a generic alert.
 */
package com.selsatec.android.widget;

import android.view.View;

import com.selsatec.android.ShareUtils;
import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.R;

import utils.LogUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

class WebMoreChoiceClickListener implements View.OnClickListener
{
    private static JoinPoint.StaticPart onClickStaticPart = null;
    final CommonWebActivity2              activity;


    static
    {
        ajc$preClinit();
    }


    WebMoreChoiceClickListener(CommonWebActivity2 activity)
    {
        this.activity = activity;
    }


    private static void ajc$preClinit()
    {
        Factory factory = new Factory("CommonWebActivity2.java", WebMoreChoiceClickListener.class);
        onClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.selsatec.android.widget.CommonWebActivity2$5", "android.view.View", "v", "", "void"), 658);
    }


    private static final void onClick_aroundBody1(WebMoreChoiceClickListener listener, View view, JoinPoint joinPoint)
    {
        // Dismissal comes before the id check, so a view with none of the four ids still closes
        // the popup and does nothing else.
        listener.activity.morePopup.dismiss();
        try
        {
            int id = view.getId();
            if(id == R.id.common_web_activity_more_choice_dialog_btn_reload)
            {
                listener.activity.reloadPage();
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_pick_copy)
            {
                // 复制到剪贴板
                CommonWebActivity2 activity = listener.activity;
                // Copies the address the web view holds at the moment of the tap.
                ShareUtils.copyText(activity, activity.webView.getUrl());
                WidgetUtils.showToast(activity, activity.getString(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_pick_openwith)
            {
                CommonWebActivity2 activity = listener.activity;
                ShareUtils.openWith(activity, activity.webView.getUrl());
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_close)
            {
                // Release, destroy and finish run in this order. If either of the first two
                // throws, finish is skipped, the catch below shows the alert, and the screen stays
                // open.
                listener.activity.releaseApplet();
                listener.activity.destroyWebView();
                listener.activity.finish();
            }
        }
        catch(Exception e)
        {
            // Only the exception message is logged, and the alert the user sees uses the general
            // prompt and general error strings.
            LogUtils.error(CommonWebActivity2.TAG, e.getMessage());
            CommonWebActivity2 activity = listener.activity;
            WidgetUtils.showAlert(activity, activity.getString(R.string.general_prompt), activity.getString(R.string.general_error));
        }
    }


    // 点击防抖：距上次点击不足间隔时间则忽略本次点击
    private static final void onClick_aroundBody2$advice(WebMoreChoiceClickListener listener, View view, JoinPoint joinPoint, ClickThrottle clickThrottle, ProceedingJoinPoint proceedingJoinPoint)
    {
      long curTimes = System.currentTimeMillis();
        // A dropped click never reaches the dismiss call, so a tap that falls within the interval
        // after any other web-listener click leaves the popup open.
        if(curTimes - ClickThrottle.Companion.getLastClickTime() >= ClickThrottle.Companion.getInterval())
        {
            // The time is stored before the action runs, so a failing action still blocks the next
            // tap for a full interval.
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
        // Each click gets a fresh join point built on the shared static part.
        JoinPoint joinPoint = Factory.makeJP(onClickStaticPart, this, this, view);
        onClick_aroundBody2$advice(this, view, joinPoint, ClickThrottle.Companion.getInstance(), (ProceedingJoinPoint)joinPoint);
    }

}
