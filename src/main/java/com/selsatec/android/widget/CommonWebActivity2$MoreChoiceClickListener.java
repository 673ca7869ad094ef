package com.selsatec.android.widget;

import android.view.View;

import com.selsatec.android.ShareUtils;
import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.R;

import utils.LogUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

class CommonWebActivity2$MoreChoiceClickListener implements View.OnClickListener
{
    private static JoinPoint.StaticPart onClickStaticPart = null;
    final CommonWebActivity2              this$0;


    static
    {
        ajc$preClinit();
    }


    CommonWebActivity2$MoreChoiceClickListener(CommonWebActivity2 commonwebactivity2)
    {
        this$0 = commonwebactivity2;
    }


    private static void ajc$preClinit()
    {
        Factory factory = new Factory("CommonWebActivity2.java", CommonWebActivity2$MoreChoiceClickListener.class);
        onClickStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.selsatec.android.widget.CommonWebActivity2$5", "android.view.View", "v", "", "void"), 658);
    }


    private static final void onClick_aroundBody1(CommonWebActivity2$MoreChoiceClickListener listener, View view, JoinPoint joinPoint)
    {
        listener.this$0.morePopup.dismiss();
        try
        {
            int id = view.getId();
            if(id == R.id.common_web_activity_more_choice_dialog_btn_reload)
            {
                listener.this$0.reloadPage();
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_pick_copy)
            {
                // 复制到剪贴板
                CommonWebActivity2 activity = listener.this$0;
                ShareUtils.copyText(activity, activity.webView.getUrl());
                BaseActivity baseActivity = listener.this$0;
                WidgetUtils.showToast(baseActivity, baseActivity.$$(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_pick_openwith)
            {
                CommonWebActivity2 activity = listener.this$0;
                ShareUtils.openWith(activity, activity.webView.getUrl());
            }
            else if(id == R.id.common_web_activity_more_dialog_btn_close)
            {
                listener.this$0.releaseApplet();
                listener.this$0.destroyWebView();
                listener.this$0.finish();
            }
        }
        catch(Exception e)
        {
            LogUtils.error(CommonWebActivity2.TAG, e.getMessage());
            BaseActivity activity = listener.this$0;
            WidgetUtils.showAlert(activity, activity.$$(R.string.general_prompt), listener.this$0.$$(R.string.general_error));
        }
    }


    // 点击防抖：距上次点击不足间隔时间则忽略本次点击
    private static final void onClick_aroundBody2$advice(CommonWebActivity2$MoreChoiceClickListener listener, View view, JoinPoint joinPoint, ClickThrottle clickThrottle, ProceedingJoinPoint proceedingJoinPoint)
    {
      long curTimes = System.currentTimeMillis();
        if(curTimes - ClickThrottle.Companion.getLastClickTime() >= ClickThrottle.Companion.getInterval())
        {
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
        onClick_aroundBody2$advice(this, view, joinPoint, ClickThrottle.Companion.getInstance(), (ProceedingJoinPoint)joinPoint);
    }

}
