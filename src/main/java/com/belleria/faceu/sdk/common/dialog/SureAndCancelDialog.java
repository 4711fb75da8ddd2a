/*
 * Shows a confirm-and-cancel dialog: cancel only closes it, confirm closes it and then calls the
 * listener set through setOnOkClickLisenter. The buttons are wired in onCreate, so the listener is
 * read at click time.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.belleria.faceu.sdk.common.R;

/**
 * 确认退出对话框: 确定关闭后回调 OnOK, 取消只关闭
 */
public class SureAndCancelDialog extends Dialog {
    /**
     * Null until setOnOkClickLisenter runs.
     */
    OnOkClickLisenter lisenter;

    public SureAndCancelDialog(@NonNull Context context) {
        super(context, R.style.custom_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sure_cancel);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 监听须在 show 前设置
                dismiss();
                // Runs after dismiss, so the dialog is already closing when OnOK executes.
                lisenter.OnOK();
            }
        });
    }

    public interface OnOkClickLisenter {
        void OnOK();
    }

    public void setOnOkClickLisenter(OnOkClickLisenter lisenter) {
        this.lisenter = lisenter;
    }
}
