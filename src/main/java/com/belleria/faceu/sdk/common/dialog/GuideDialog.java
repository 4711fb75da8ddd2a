/*
 * A modal guide dialog whose picture depends on a type code, with links that open the license and
 * privacy pages in ZQH5Activity. An agree checkbox enables or disables the confirm button. Confirm
 * calls the listener's sure() and then closes the dialog, and it is the only place this class
 * dismisses itself, since back presses and outside taps are disabled. Of the listener's two
 * methods, only sure() is called here.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ui.ZQH5Activity;

public class GuideDialog extends Dialog {
    private TextView mTv_count_down;
    private TextView mTv_apply_commit;
    private LinearLayout mLl_check;
    private ImageView mIv_check;
    private TextView mTv_sure;
    OnCancleLisenter lisenter;
    /**
     * The checkbox starts checked, so the confirm button starts enabled and the first tap on the
     * check row disables it.
     */
    boolean isCheck = true;
    private int recLen = 5;
    Context mContext;
    private int mType;   //1: OCR  2: face  3: auth  other: liveness + OCR
    private String mZqOrderId;
    public GuideDialog(@NonNull Context context, int type,String zqOrderId) {
        super(context, R.style.MyTheme);
        mContext = context;
        mType = type;
        mZqOrderId=zqOrderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        // With both of these set, the dialog can only be closed by the confirm button or by code
        // outside this class.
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
        ImageView iv_guide_image=(ImageView)findViewById(R.id.iv_guide_image);
        // Type 1, 2 and 3 each have their own picture; any other value, for example 0, falls
        // through to the liveness plus OCR image.
        if (mType==1){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_ocr));
        }else if (mType==2){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_face));
        }else if (mType==3){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_auth));
        }else
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_liveness_ocr));

        mTv_apply_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opens over the dialog, which stays up. The two links differ only in the
                // licence_type extra: "license" here, "privacy" below.
                Intent intent=new Intent(mContext,ZQH5Activity.class);
                intent.putExtra("zqOrderId",mZqOrderId);
                intent.putExtra("licence_type","license");
                mContext.startActivity(intent);
            }
        });

        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mContext,ZQH5Activity.class);
                intent.putExtra("zqOrderId",mZqOrderId);
                intent.putExtra("licence_type","privacy");
                mContext.startActivity(intent);
            }
        });
        mLl_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking makes confirm unclickable and gray, and checking restores its
                // gradient background. This works because confirm's click listener, registered
                // below, is set once during setup and never again, so it does not re-enable clicks
                // later.
                isCheck = !isCheck;
                if (isCheck) {
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_checkblue));
                    mTv_sure.setClickable(true);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_button_bg));

                } else {
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_uncheckgray));
                    mTv_sure.setClickable(false);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gray_999_concer_bg));
                }
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not null-checked, so setOnCancelLisenter must be called before
                // confirm is tapped. sure() runs before the dialog is dismissed.
                lisenter.sure();
                dismiss();
            }
        });
    }


    public void setOnCancelLisenter(OnCancleLisenter lisenter) {
        this.lisenter = lisenter;
    }

    public interface OnCancleLisenter {
        public void cancel();

        public void sure();
    }
}
