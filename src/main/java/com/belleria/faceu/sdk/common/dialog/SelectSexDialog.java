/*
 * A full-width dialog pinned to the bottom of the screen for picking a sex. The man and woman
 * buttons report the choice through the optional listener and then close the dialog. Cancel, a
 * back press or an outside tap closes it without any callback.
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

public class SelectSexDialog extends Dialog {
    OnSelectSexLisenter lisenter;
    public SelectSexDialog(@NonNull Context context) {
        super(context,R.style.sign_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_selectsex);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // The window attributes are changed after setContentView: BOTTOM gravity plus MATCH_PARENT
        // width make the dialog a full-width bar along the bottom edge.
        Window window=getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.gravity=Gravity.BOTTOM;
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        findViewById(R.id.tv_man).setOnClickListener(new mClickListener());
        findViewById(R.id.tv_woman).setOnClickListener(new mClickListener());
        findViewById(R.id.tv_cancel).setOnClickListener(new mClickListener());
    }
    public interface OnSelectSexLisenter{
        public void man();
        public void woman();
    }
    public void setOnSelectSexLisenter(OnSelectSexLisenter lister){
        this.lisenter=lister;
    }
    /**
     * One listener class serves all three buttons and branches on the view id. With no listener
     * set, the man and woman taps just close the dialog.
     */
    private  class mClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_man) {
                if(lisenter!=null){
                    lisenter.man();
                }
                dismiss();
            } else if (id == R.id.tv_woman) {
                if(lisenter!=null){
                    lisenter.woman();
                }
                dismiss();
            } else if (id == R.id.tv_cancel) {
                dismiss();
            }
        }
    }
}
