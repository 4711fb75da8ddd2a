/*
 * Builds its view in onCreate from the message given at construction, so the text is fixed once
 * shown; the dialog can't be cancelled by a touch outside or by back.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;

/**
 * 加载框: 转圈加提示文字, msg 为空时只转圈; 不可取消, 由 DialogUtils 关闭
 */
public class LoadingDialog extends Dialog {
    private String mMsg;

    public LoadingDialog(@NonNull Context context, String msg) {
        // Uses the shared custom_dialog style, as SureAndCancelDialog does.
        super(context, R.style.custom_dialog);
        mMsg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        TextView tvMsg = (TextView) findViewById(R.id.tv_msg);
        // Null or empty both hide the text view.
        if (TextUtils.isEmpty(mMsg)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(mMsg);
        }
    }

    /**
     * Only calls dismiss.
     */
    public void dismissLoading() {
        dismiss();
    }
}
