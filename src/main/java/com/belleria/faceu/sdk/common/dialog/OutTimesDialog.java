/*
 * A non-cancelable notice dialog with a single confirm button. Tapping it calls the listener's
 * sure() and then dismisses the dialog.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.belleria.faceu.sdk.common.R;

public class OutTimesDialog extends Dialog {
    OnCancleLisenter lisenter;
    Context mContext;
    public OutTimesDialog(@NonNull Context context) {
        super(context, R.style.MyTheme);
        mContext=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_outtimes);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not null-checked, so setOnCancelLisenter must be called before
                // the button can be tapped.
                lisenter.sure();
                dismiss();
            }
        });
    }
    public interface OnCancleLisenter{
        public void sure();
    }
    public void setOnCancelLisenter(OnCancleLisenter lisenter){
        this.lisenter=lisenter;
    }
}
