/*
 * Keeps one process-wide loading dialog. show stores the context and replaces any current dialog
 * with a new LoadingDialog. dismiss clears the field and closes the dialog on the UI thread of the
 * stored context, which must be an Activity. SdkAuthAsyncTask shows it on construction and
 * dismisses it when a result arrives.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Activity;
import android.content.Context;

public class DialogUtils {
    static Context context;
      static LoadingDialog mLoadingDialog;
    /** 弹出提示Dialog */
    public static void show(Context ctx, String msg){

        context=ctx;
        if (mLoadingDialog!=null){
            dismiss();
        }
        mLoadingDialog = new LoadingDialog(context,msg);
        mLoadingDialog.show();
    }

    /** 取消Dialog弹出 */
    public static void dismiss(){
        if(mLoadingDialog == null) {
            return;
        }
        // A dialog that is not showing stays referenced until the next show replaces it.
        if (mLoadingDialog.isShowing()) {
            // The posted runnable dismisses this dialog, not whichever one the field holds by then.
            final LoadingDialog dialog = mLoadingDialog;
            mLoadingDialog = null;
            try {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismissLoading();
                    }
                });

            } catch (Exception e) {
                mLoadingDialog=null;
            }
        }

    }
}
