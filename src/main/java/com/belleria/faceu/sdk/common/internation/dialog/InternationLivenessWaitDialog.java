/*
 * Waiting dialog that animates a scan line growing repeatedly from zero to full height while
 * liveness processing runs. It can be shown after a delay via a Handler message; the delayed show
 * is skipped if the activity is finishing, and dismiss removes any pending show.
 */
package com.belleria.faceu.sdk.common.internation.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.belleria.faceu.sdk.common.R;

public class InternationLivenessWaitDialog extends Dialog {
    private ScaleAnimation mScaleAnimation;
    Activity activity;
    public InternationLivenessWaitDialog(Context context) {
        super(context, R.style.custom_dialog);
        // The context must be an Activity, since the unconditional cast throws ClassCastException
        // for any other type.
        activity = (Activity)context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_internation_face_wait);
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        LinearLayout mLl_scan_line = (LinearLayout) findViewById(R.id.ll_scan_line);
        scaleUpDowm(mLl_scan_line);
    }

    public void scaleUpDowm(View view) {
        // The arguments keep the X scale at 1 and grow Y from 0 to 1, so only the line's height
        // animates, over 3000 ms per pass.
        mScaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        // Repeats forever; each pass restarts from zero height.
        mScaleAnimation.setRepeatCount(Animation.INFINITE);
        mScaleAnimation.setRepeatMode(Animation.RESTART);
        mScaleAnimation.setInterpolator(new LinearInterpolator());
        mScaleAnimation.setDuration(3000);
        view.startAnimation(mScaleAnimation);
    }

    final int SHOW_DIALOG = 101;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_DIALOG) {
                // Skips show() when the owning activity is finishing, so a delayed message does
                // not open a window over a closing screen.
                if (activity!=null&&!activity.isFinishing()){
                    show();
                }
            }
        }
    };

    public void dismissLoading() {
        dismiss();
    }

    public void showDelay(long millis) {
        handler.sendEmptyMessageDelayed(SHOW_DIALOG, millis);
    }

    @Override
    public void dismiss() {
        handler.removeMessages(SHOW_DIALOG);
        super.dismiss();
    }
}
