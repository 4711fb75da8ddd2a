/*
 * A full-width dialog pinned to the bottom of the screen for choosing a validity date. The
 * choose-date and long-date buttons report through the optional listener and then close the
 * dialog. Cancel, a back press or an outside tap closes it without any callback.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belleria.faceu.sdk.common.R;

public class SelectValidDateDialog extends Dialog {
    OnSelectDateLisenter lisenter;
    public SelectValidDateDialog(@NonNull Context context) {
        super(context,R.style.sign_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_validdate);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Setting BOTTOM gravity and MATCH_PARENT width after setContentView turns the dialog into
        // a full-width bar along the bottom edge.
        Window window=getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.gravity=Gravity.BOTTOM;
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        findViewById(R.id.tv_choosedate).setOnClickListener(new mClickListener());
        findViewById(R.id.tv_longdate).setOnClickListener(new mClickListener());
        findViewById(R.id.tv_cancel).setOnClickListener(new mClickListener());
    }
    public interface OnSelectDateLisenter{
        public void chooseDate();
        public void longDate();
    }
    public void setOnSelectDateLisenter(OnSelectDateLisenter lister){
        this.lisenter=lister;
    }
    /**
     * One listener class serves all three buttons and branches on the view id. A null listener is
     * skipped, so the option taps then only dismiss the dialog.
     */
    private  class mClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_choosedate) {
                if(lisenter!=null){
                    lisenter.chooseDate();
                }
                dismiss();
            } else if (id == R.id.tv_longdate) {
                if(lisenter!=null){
                    lisenter.longDate();
                }
                dismiss();
            } else if (id == R.id.tv_cancel) {
                dismiss();
            }
        }
    }
}
