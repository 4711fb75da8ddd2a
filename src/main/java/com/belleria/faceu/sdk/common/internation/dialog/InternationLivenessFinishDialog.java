/*
 * Finish dialog that can be shown at once or after a delay through a Handler message. In OCR mode,
 * onCreate swaps the icon and shows a localized prompt that liveness detection comes next.
 * Overriding dismiss removes any pending delayed show, so a dismissed dialog is not reopened
 * later.
 */
package com.belleria.faceu.sdk.common.internation.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;

import java.util.Locale;

public class InternationLivenessFinishDialog extends Dialog {
    boolean mIsOCR = false;

    Context mContext;
    public InternationLivenessFinishDialog(Context context, boolean isOcr) {
        super(context, R.style.custom_dialog);
        mContext = context;
        mIsOCR = isOcr;
        // Only an Activity context becomes the owner activity; other contexts are accepted without
        // one.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_internation_face_finish);
        setCanceledOnTouchOutside(false);
        ImageView ivTip = (ImageView) findViewById(R.id.iv_tip);
        TextView tvTip = (TextView) findViewById(R.id.tv_tip);

        if (mIsOCR){
            ivTip.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_to_liveness));
            boolean chinese = localeLanguageIsChinese();
            if (chinese){
                tvTip.setText("即将开始活体检测");
            }else {
                tvTip.setText("Next,Liveness Detection");
            }
        }

    }

    final int SHOW_DIALOG = 101;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so show() runs
     * there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_DIALOG) {
                show();
            }
        }
    };

    public void dismissLoading() {
        dismiss();
    }

    /**
     * Calling this again before the delay ends queues a second show message; dismiss removes all
     * of them.
     */
    public void showDelay(long millis) {
        handler.sendEmptyMessageDelayed(SHOW_DIALOG, millis);
    }

    @Override
    public void dismiss() {
        handler.removeMessages(SHOW_DIALOG);
        super.dismiss();
    }

    /**
     * Same exact "zh-CN" test as in the guide dialog.
     */
    public boolean localeLanguageIsChinese() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String lan = language + "-" + country;
        if ("zh-CN".equals(lan)) {
            //处理中文语系
            return true;
        }
        return false;
    }

}
