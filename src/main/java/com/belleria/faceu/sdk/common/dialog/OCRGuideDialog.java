/*
 * A non-cancelable OCR guide dialog whose confirm button closes it and records an
 * "error_tips_click" event on the order's TrackEventBean. The event spans from view setup to the
 * click. The stored listener is not called by this class.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;

public class OCRGuideDialog extends Dialog {
    private TextView mTv_count_down;
    private TextView mTv_apply_commit;
    private LinearLayout mLl_check;
    private ImageView mIv_check;
    private TextView mTv_sure;
    OnCancleLisenter lisenter;
    boolean isCheck = true;
    private int recLen = 5;
    Context mContext;
    String mZqOrderId;
    private Long mOpenTime;
    public OCRGuideDialog(@NonNull Context context,String zqOrderId) {
        super(context, R.style.MyTheme);
        mContext = context;
        mZqOrderId=zqOrderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide_ocr);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initview();

    }
    private void initview() {
        mTv_count_down = (TextView) findViewById(R.id.tv_count_down);
        mTv_apply_commit = (TextView) findViewById(R.id.tv_apply_commit);   //申请试用
        mLl_check = (LinearLayout) findViewById(R.id.ll_check);   //同意许可协议
        mIv_check = (ImageView) findViewById(R.id.iv_check);
        mTv_sure = (TextView) findViewById(R.id.tv_sure);
        // The start time is taken when onCreate builds the views rather than at construction, so
        // it marks when the dialog was first created.
        mOpenTime= System.currentTimeMillis();
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The bean for this order id is modified in place, and nothing here sends it.
                // Times are millisecond strings: opened at 1000 and clicked at 4000 gives start
                // "1000" and end "4000".
                TrackEventBean trackEventBean = TrackEventList.getInstance(mZqOrderId).getTrackEventBean();
                trackEventBean.setEvent_name("error_tips_click");
                trackEventBean.setEvent_start_time("" + mOpenTime);
                trackEventBean.setEvent_end_time("" + System.currentTimeMillis());

            }
        });
    }

    public interface OnCancleLisenter {
        public void cancel();

        public void sure();
    }

    public void setOnCancelLisenter(OnCancleLisenter lisenter) {
        this.lisenter = lisenter;
    }
}
