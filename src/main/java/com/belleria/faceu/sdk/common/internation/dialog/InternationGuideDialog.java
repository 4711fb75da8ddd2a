/*
 * Shows a non-cancellable guide dialog before verification starts. onCreate picks an illustration
 * from mType and the device locale. It wires two links that open ZQInternationH5Activity with the
 * order id, and a checkbox row that enables or disables the confirm button. Confirm calls the
 * listener's sure() and closes the dialog, so setOnCancelLisenter has to run before the user can
 * tap it.
 */
package com.belleria.faceu.sdk.common.internation.dialog;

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
import com.belleria.faceu.sdk.common.internation.activity.ZQInternationH5Activity;

import java.util.Locale;

public class InternationGuideDialog extends Dialog {

    private int recLen = 5;
    Context mContext;
    /**
     * The box starts checked, which matches the confirm button being usable when the dialog first
     * opens.
     */
    boolean isCheck = true;
    private int mType;
    private String mZqOrderId;

    public InternationGuideDialog(@NonNull Context context,int type,String zqOrderId) {
        super(context, R.style.MyTheme);
        mContext = context;
        mType = type;
        mZqOrderId = zqOrderId;
    }

    private TextView mTv_count_down;
    OnCancleLisenter lisenter;
    private TextView mTv_apply_commit;
    private LinearLayout mLl_check;
    private ImageView mIv_check;
    private TextView mTv_sure;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_international_guide);
        // Back and outside taps are both disabled, so the dialog closes only through the confirm
        // button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mTv_count_down = (TextView) findViewById(R.id.tv_count_down);
        mTv_apply_commit = (TextView) findViewById(R.id.tv_apply_commit);
        mLl_check = (LinearLayout) findViewById(R.id.ll_check);
        mIv_check = (ImageView) findViewById(R.id.iv_check);
        mTv_sure = (TextView) findViewById(R.id.tv_sure);
        ImageView imageView = (ImageView) findViewById(R.id.iv_guide_image);
        // 1: OCR, 2: face, 3: auth, otherwise liveness + OCR
        if (mType == 1){
            if (localeLanguageIsChinese()){
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_ocr));
            }else {
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_internation_ocr));
            }
        }else if (mType == 2){
            if (localeLanguageIsChinese()){
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_face));
            }else {
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_internation_face));
            }
        }else if (mType == 3){
            if (localeLanguageIsChinese()){
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_auth));
            }else {
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_internation_ocr_liveness));

            }
        }else {
            if (localeLanguageIsChinese()){
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_liveness_ocr));
            }else {
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_internation_liveness_ocr));
            }
        }

        mTv_apply_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The license and privacy links open the same activity and differ only in the
                // licence_type extra ("license" or "privacy").
                Intent h5 = new Intent(mContext, ZQInternationH5Activity.class);
                h5.putExtra("zqOrderId",mZqOrderId);
                h5.putExtra("licence_type","license");
                mContext.startActivity(h5);
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent h5 = new Intent(mContext, ZQInternationH5Activity.class);
                h5.putExtra("zqOrderId",mZqOrderId);
                h5.putExtra("licence_type","privacy");
                mContext.startActivity(h5);
            }
        });
        mLl_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state. When unchecked, confirm is made unclickable and greyed
                // out; checking the box again restores the gradient background.
                isCheck = !isCheck;
                if (isCheck){
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_checkblue));
                    mTv_sure.setClickable(true);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_button_bg));
                }else {
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_uncheckgray));
                    mTv_sure.setClickable(false);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gray_999_concer_bg));
                }
            }
        });
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so its sure() runs while the dialog is
                // still showing.
                lisenter.sure();
                dismiss();
            }
        });

    }

    /**
     * Only an exact "zh-CN" match from the default locale counts. For example, zh-TW gives "zh-TW"
     * and returns false, and a locale with no country gives "zh-".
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

    public interface OnCancleLisenter{
        void cancel();
        void sure();
    }
    public void setOnCancelLisenter(OnCancleLisenter lisenter){
        this.lisenter = lisenter;
    }
}
