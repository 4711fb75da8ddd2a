/*
 * Shows the ID card fields that OCR read so the user can check and correct them. On confirm, it
 * then takes one of three paths: it hands off to a liveness screen, runs a liveness check from
 * stored images, or sends only the edits to the server. The launching intent's extras supply the
 * SpecifyParms, the OCR text and the liveness start time, and onNewIntent replaces the OCR text
 * after a retry. Which rows appear depends on the international type: 1, 2 or any other value.
 * Exit paths that report closing set closeSdkType, closeErrorCode and sendCloseCommand before
 * finish, and onDestroy reads them to post an sdk_close track event.
 */
package com.belleria.faceu.sdk.common.internation.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.internation.InternationErrorCode;
import com.belleria.faceu.sdk.common.internation.api.InternationBusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.internation.api.InternationFaceidLivenessService;
import com.belleria.faceu.sdk.common.internation.api.InternationModifyIDCardOcrAsyncTask;
import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessWaitDialog;
import com.belleria.faceu.sdk.common.internation.modle.InternationIDCardText;
import com.belleria.faceu.sdk.common.internation.modle.InternationNewIDCardInFo;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.view.CircleImageView;

import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick branches on the ids of the four views registered in
 * onCreate.
 */
public class ZQInternationCardInfoActivity extends Activity implements View.OnClickListener {
    private EditText mEtName,mEtCardNo;
    /**
     * mIsStrench tracks whether the extra-details panel is expanded; it starts false, so the first
     * tap on the load-more row shows the panel.
     */
    private boolean mAuth,mIsStrench = false;
    /**
     * Copied from SpecifyParms in onCreate; together with mAuth it decides between handing off to
     * the liveness screen and running liveness from this screen.
     */
    private boolean mIsOCRFirst;
    /**
     * OCR result from the intent and the baseline postModifyInfo compares typed values against, so
     * replacing it in onNewIntent changes what counts as an edit.
     */
    private InternationIDCardText mIdCardText;
    private CircleImageView mIvHeader;
    private LinearLayout mLlLoadmore,mLlOtherInfo,mLlLivenessTip;
    private SpecifyParms mSpecifyParms;
    private TextView mTvLoadmore,mTv_birthday;
    private ImageView mIvLoadmore;
    /**
     * Rows wrapping each field; onCreate and onNewIntent hide some of them depending on the
     * international type.
     */
    private LinearLayout mLl_blood_type,mLl_religion,mLl_gender,
            mLl_birth_place_birthday,mLl_province,mLl_city,mLl_district,mLl_village,
            mLl_rtrw,mLl_address,mLl_occupation,mLl_expiry_date,mLl_nationality,mLl_marital_status,mLl_name,mLl_idno;
    /**
     * Value views for the extra fields; on confirm only mEtName and mEtCardNo are read back, so
     * these are display only.
     */
    private TextView mEt_blood_type,mEt_religion,mEt_gender,
            mEt_birth_place_birthday,mEt_province,mEt_city,mEt_district,mEt_village,
            mEt_rtrw,mEt_address,mEt_occupation,mEt_expiry_date,mEt_nationality,mEt_marital_status;

    private boolean modifyName;
    private boolean useCancel;

    private TextView mTv_idno;
    /**
     * Created only on the auth path without OCR first; afterLivenessService dismisses it.
     */
    private InternationLivenessWaitDialog mLivenessWaitDialog;
    /**
     * Passed in by the launcher as a string and used as the start time of the liveness_detect
     * track event.
     */
    private String mStartLivenessTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_internation_zq_cardinfo);

        LinearLayout ll_back = findViewById(R.id.ll_back);
        mLlLoadmore = findViewById(R.id.ll_loadmore);
        TextView tv_sure = findViewById(R.id.tv_sure);
        mIvHeader = findViewById(R.id.iv_header);

        mLlOtherInfo = findViewById(R.id.ll_other_info);
        mLl_name = findViewById(R.id.ll_name);
        mLl_idno = findViewById(R.id.ll_idno);
        mEtName = findViewById(R.id.et_name);
        mEtCardNo = findViewById(R.id.et_cardno);
        mLl_blood_type = findViewById(R.id.ll_blood_type);
        mEt_blood_type = findViewById(R.id.et_blood_type);
        mLl_religion = findViewById(R.id.ll_religion);
        mEt_religion = findViewById(R.id.et_religion);
        mLl_gender = findViewById(R.id.ll_gender);
        mEt_gender = findViewById(R.id.et_gender);
        mLl_birth_place_birthday = findViewById(R.id.ll_birth_place_birthday);
        mEt_birth_place_birthday = findViewById(R.id.et_birth_place_birthday);
        mLl_province = findViewById(R.id.ll_province);
        mEt_province = findViewById(R.id.et_province);
        mLl_city = findViewById(R.id.ll_city);
        mEt_city = findViewById(R.id.et_city);
        mLl_district = findViewById(R.id.ll_district);
        mEt_district = findViewById(R.id.et_district);
        mLl_village = findViewById(R.id.ll_village);
        mEt_village = findViewById(R.id.et_village);
        mLl_rtrw = findViewById(R.id.ll_rtrw);
        mEt_rtrw = findViewById(R.id.et_rtrw);
        mLl_address = findViewById(R.id.ll_address);
        mEt_address = findViewById(R.id.et_address);
        mLl_occupation = findViewById(R.id.ll_occupation);
        mEt_occupation = findViewById(R.id.et_occupation);
        mLl_expiry_date = findViewById(R.id.ll_expiry_date);
        mEt_expiry_date = findViewById(R.id.et_expiry_date);
        mLl_nationality = findViewById(R.id.ll_nationality);
        mEt_nationality = findViewById(R.id.et_nationality);
        mLl_marital_status = findViewById(R.id.ll_marital_status);
        mEt_marital_status = findViewById(R.id.et_marital_status);
        mIvLoadmore = findViewById(R.id.iv_loadmore);
        mLlLivenessTip = findViewById(R.id.ll_liveness_tip);
        mTv_idno = findViewById(R.id.tv_idno);
        mTv_birthday = findViewById(R.id.tv_birthday);
        mTvLoadmore = findViewById(R.id.tv_loadmore);

        // The four click targets; onClick dispatches on these ids.
        findViewById(R.id.tv_front_retry).setOnClickListener(this);
        ll_back.setOnClickListener(this);
        tv_sure.setOnClickListener(this);
        mLlLoadmore.setOnClickListener(this);

        // getExtras is used without a null check, so the screen must be started with a bundle
        // holding specify_parms.
        Bundle bundle = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) bundle.getSerializable("specify_parms");
        mIdCardText = (InternationIDCardText) bundle.getSerializable("idcardtext");
        mStartLivenessTime = bundle.getString("mStartLivenessTime");

        // Type 1 fills every field, and type 2 shows only the ID number. Any other type shows
        // name, ID number, gender and birthday, hiding most rows while district stays visible.
        if (mIdCardText!= null) {
            if (mSpecifyParms.getInternationType() == 1) {
                mEtCardNo.setText(mIdCardText.getIdNo());
                mEtName.setText(mIdCardText.getName());
                mEt_blood_type.setText(mIdCardText.getBloodType());
                mEt_religion.setText(mIdCardText.getReligion());
                mEt_gender.setText(mIdCardText.getGender());
                mEt_birth_place_birthday.setText(mIdCardText.getBirthPlaceBirthday());
                mEt_province.setText(mIdCardText.getProvince());
                mEt_city.setText(mIdCardText.getCity());
                mEt_district.setText(mIdCardText.getDistrict());
                mEt_village.setText(mIdCardText.getVillage());
                mEt_rtrw.setText(mIdCardText.getRtrw());
                mEt_address.setText(mIdCardText.getAddress());
                mEt_occupation.setText(mIdCardText.getOccupation());
                mEt_expiry_date.setText(mIdCardText.getExpiryDate());
                mEt_nationality.setText(mIdCardText.getNationality());
                mEt_marital_status.setText(mIdCardText.getMaritalStatus());
            } else if(mSpecifyParms.getInternationType() == 2){
                mLl_name.setVisibility(View.GONE);
                mLlLoadmore.setVisibility(View.GONE);
                mEtCardNo.setText(mIdCardText.getIdNo());
            } else {
                // The birth place/birthday row is relabeled because only the birthday is put into
                // it for these types.
                mTv_birthday.setText(getResources().getString(R.string.international_birthday));
                mEtName.setText(mIdCardText.getName());
                // These types carry the number in getIdNumber rather than getIdNo; postModifyInfo
                // compares against the same getter for them.
                mEtCardNo.setText(mIdCardText.getIdNumber());
                mEt_gender.setText(mIdCardText.getGender());
                mEt_birth_place_birthday.setText(mIdCardText.getBirthday());

                mLl_blood_type.setVisibility(View.GONE);
                mLl_religion.setVisibility(View.GONE);
                mLl_province.setVisibility(View.GONE);
                mLl_city.setVisibility(View.GONE);
                mLl_village.setVisibility(View.GONE);
                mLl_rtrw.setVisibility(View.GONE);
                mLl_address.setVisibility(View.GONE);
                mLl_occupation.setVisibility(View.GONE);
                mLl_expiry_date.setVisibility(View.GONE);
                mLl_nationality.setVisibility(View.GONE);
                mLl_marital_status.setVisibility(View.GONE);
            }
        }

        // mAuth and mIsOCRFirst stay false when no SpecifyParms came in.
        if (mSpecifyParms != null){
            mAuth = mSpecifyParms.isAuth();
            mIsOCRFirst = mSpecifyParms.isOcr_first();
        }

        // The face bitmap is shared per order id through BitmapInstance; when none is held, a
        // default drawable is shown instead.
        Bitmap bitmap = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap();
        if (bitmap!= null){
            mIvHeader.setImageBitmap(bitmap);
        }else {
            mIvHeader.setImageDrawable(getResources().getDrawable(R.drawable.ic_sex_man));
        }

        // Only auth with OCR first leads to a liveness step after this screen, so only then is the
        // button relabeled and the liveness tip shown.
        if (mAuth){
            if (mIsOCRFirst){
                tv_sure.setText(getResources().getString(R.string.international_next_in_vivo_detection));
                mLlLivenessTip.setVisibility(View.VISIBLE);
            }else{
                tv_sure.setText(getResources().getString(R.string.international_OK));
            }
        }else{
            tv_sure.setText(getResources().getString(R.string.international_OK));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the OCR text is taken from the new intent; mSpecifyParms keeps the object from
        // onCreate, including any retry count this screen incremented. getIntent still returns the
        // first intent because setIntent is not called.
        Bundle bundle = intent.getExtras();
        mIdCardText = (InternationIDCardText) bundle.getSerializable("idcardtext");
        // Rows hidden by an earlier pass are never made visible again here, so a type's layout
        // carries over.
        if (mIdCardText!= null) {
            if (mSpecifyParms.getInternationType() == 1) {
                mEtCardNo.setText(mIdCardText.getIdNo());
                mEtName.setText(mIdCardText.getName());
                mEt_blood_type.setText(mIdCardText.getBloodType());
                mEt_religion.setText(mIdCardText.getReligion());
                mEt_gender.setText(mIdCardText.getGender());
                mEt_birth_place_birthday.setText(mIdCardText.getBirthPlaceBirthday());
                mEt_province.setText(mIdCardText.getProvince());
                mEt_city.setText(mIdCardText.getCity());
                mEt_district.setText(mIdCardText.getDistrict());
                mEt_village.setText(mIdCardText.getVillage());
                mEt_rtrw.setText(mIdCardText.getRtrw());
                mEt_address.setText(mIdCardText.getAddress());
                mEt_occupation.setText(mIdCardText.getOccupation());
                mEt_expiry_date.setText(mIdCardText.getExpiryDate());
                mEt_nationality.setText(mIdCardText.getNationality());
                mEt_marital_status.setText(mIdCardText.getMaritalStatus());
            } else if(mSpecifyParms.getInternationType() == 2){
                mLl_name.setVisibility(View.GONE);
                mLlLoadmore.setVisibility(View.GONE);
                mEtCardNo.setText(mIdCardText.getIdNo());
            } else {
                mTv_birthday.setText(getResources().getString(R.string.international_birthday));
                mEtName.setText(mIdCardText.getName());
                mEtCardNo.setText(mIdCardText.getIdNumber());
                mEt_gender.setText(mIdCardText.getGender());
                mEt_birth_place_birthday.setText(mIdCardText.getBirthday());

                mLl_blood_type.setVisibility(View.GONE);
                mLl_religion.setVisibility(View.GONE);
                mLl_province.setVisibility(View.GONE);
                mLl_city.setVisibility(View.GONE);
                mLl_village.setVisibility(View.GONE);
                mLl_rtrw.setVisibility(View.GONE);
                mLl_address.setVisibility(View.GONE);
                mLl_occupation.setVisibility(View.GONE);
                mLl_expiry_date.setVisibility(View.GONE);
                mLl_nationality.setVisibility(View.GONE);
                mLl_marital_status.setVisibility(View.GONE);
            }
        }

        // Re-read so the header follows whatever face bitmap is now held for the order.
        Bitmap bitmap = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap();
        if (bitmap!= null){
            mIvHeader.setImageBitmap(bitmap);
        }else{
            mIvHeader.setImageDrawable(getResources().getDrawable(R.drawable.ic_sex_man));
        }
    }

    /**
     * Ends the screen after the modify step. In this class it is also the fallback when the modify
     * task cannot be built, and any close flags already set by the caller are kept.
     */
    public void afterPostModify(){
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_loadmore) {//展开或收起更多卡信息
            // Each tap flips the state, so taps alternate between showing and hiding the panel.
            mIsStrench = !mIsStrench;
            if (mIsStrench) {
                mLlOtherInfo.setVisibility(View.VISIBLE);
                mTvLoadmore.setText(getResources().getString(R.string.international_fold));
                mIvLoadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_up));
            } else {
                mLlOtherInfo.setVisibility(View.GONE);
                mTvLoadmore.setText(getResources().getString(R.string.international_more));
                mIvLoadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_down));
            }
        } else if (id == R.id.tv_sure) {
            useCancel = false;
            String name_sure = mEtName.getText().toString().trim();
            String cardNo_sure = mEtCardNo.getText().toString().trim();

            // Collects the confirmed values; postModifyInfo turns them into the edits JSON.
            InternationNewIDCardInFo fo = new InternationNewIDCardInFo();

            // A name is required only for types 1 and 3. Type 2 hides the name row, so fo gets no
            // name on that type.
            if (mSpecifyParms.getInternationType() == 1 || mSpecifyParms.getInternationType() == 3) {
                if (TextUtils.isEmpty(name_sure)){
                    Toast.makeText(this," Please enter the name",Toast.LENGTH_SHORT).show();
                    return;
                }
                fo.setNewName(name_sure);
            }

            // An ID number is required for every type.
            if (TextUtils.isEmpty(cardNo_sure)){
                Toast.makeText(this,"Please enter the ID number",Toast.LENGTH_SHORT).show();
                return;
            }
            fo.setNewIdNo(cardNo_sure);

            // Auth with OCR first hands off to the liveness activity, auth without it sends the
            // stored liveness images now, and no auth only posts edits.
            if (mAuth){
                if (mIsOCRFirst){
                    //OCR后活体
                    mSpecifyParms.setId_no(cardNo_sure);
                    mSpecifyParms.setName(name_sure);

                    // The edited ID and name travel inside mSpecifyParms, and the edits JSON
                    // travels as newIdCardInfo, which is "" when nothing changed.
                    Intent intent = new Intent(this, ZQInternationFaceLivenessActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("specify_parms",mSpecifyParms);
                    bundle.putString("newIdCardInfo",postModifyInfo(fo));

                    intent.putExtras(bundle);
                    startActivity(intent);
                    // finish does not return, so the SUCCESS report below still runs on this path.
                    finish();
                }else{

                    // The wait dialog appears after a 500 ms delay, and only when it has an owner
                    // activity that is not finishing.
                    mLivenessWaitDialog = new InternationLivenessWaitDialog(this);
                    if (null != mLivenessWaitDialog) {
                        Activity ownerActivity = mLivenessWaitDialog.getOwnerActivity();
                        if (ownerActivity != null && !ownerActivity.isFinishing()){
                            mLivenessWaitDialog.showDelay(500);
                        }
                    }

                    LivenessRequest request = new LivenessRequest();
                    request.setLastStep(true);
                    request.setId_no(cardNo_sure);
                    request.setName(name_sure);
                    request.setModifyInfo(postModifyInfo(fo));
                    // When there are edits, modify_info is appended. For example, if only the ID
                    // number changed, the commands become "liveness,liveness_detect" plus the
                    // compare commands for the type, then ",modify_info".
                    if (!TextUtils.isEmpty(postModifyInfo(fo))){
                        request.setCommands("liveness,liveness_detect" + ZQInternationFaceLivenessActivity.authCompareCommands(mSpecifyParms.getInternationType()) + ",modify_info");
                    }else{
                        request.setCommands("liveness,liveness_detect" + ZQInternationFaceLivenessActivity.authCompareCommands(mSpecifyParms.getInternationType()));
                    }
                    // Images captured earlier for this order id are reused; no new capture happens
                    // on this screen.
                    request.setLivenessImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
                    request.setActionImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
                    request.setOrderId(mSpecifyParms.getZqOrderId());

                    try {
                        InternationFaceidLivenessService faceidLivenessService = new InternationFaceidLivenessService(
                                CommonEngine.zqInternationEngineCallback,
                                CommonEngine.getRunEnv(),
                                mSpecifyParms.getAppKey(),
                                mSpecifyParms.getSecretKey(),
                                mSpecifyParms.getToken(),
                                mSpecifyParms.isRealAuth(),
                                mSpecifyParms.getZqOrderId(),
                                request
                        );
                        // The service is given this activity. Nothing in this class calls
                        // afterLivenessService or notifyUserTimeout, which are public entry points
                        // that end this screen.
                        faceidLivenessService.invokeLivenessAsyncTask(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure building or starting the service is reported as PRO_ERROR. The
                        // close flag is not set on this path, so onDestroy posts no sdk_close.
                        CommonEngine.zqInternationEngineCallback.notifyLivenessCompareResult(
                                InternationErrorCode.PRO_ERROR.getCode(),
                                InternationErrorCode.PRO_ERROR.getErrorDesp(),
                                e.getMessage(),
                                mSpecifyParms.getZqOrderId(),
                                null);
                        finish();
                    }
                }
            }else{//非认证方式
                // Status 4 is the field's default and is also what afterLivenessService uses; 1
                // marks a cancel and 2 a timeout.
                closeSdkType = 4;
                sendCloseCommand = true;

                if (TextUtils.isEmpty(postModifyInfo(fo))){// 不需要走api请求
                    finish();
                }else{
                    // With edits, the screen is not finished here; the modify request is sent with
                    // the modify_info command.
                    requestOCRModify(fo);
                }
            }
            // Reached by every branch above that did not return, including those that already
            // called finish. The confirmed name and ID number are therefore reported as SUCCESS
            // right after any request starts, not after its result.
            CommonEngine.zqInternationEngineCallback.notifyIDCardModifyResult(
                    InternationErrorCode.SUCCESS.getCode(),
                    InternationErrorCode.SUCCESS.getErrorDesp(),
                    InternationErrorCode.SUCCESS.getErrorDetail(),
                    mSpecifyParms.getZqOrderId(),
                    name_sure,
                    cardNo_sure
            );
        } else if (id == R.id.ll_back) {
            backActiivty();
        } else if (id == R.id.tv_front_retry) {
            // The check comes before the increment. A count of 4 becomes 5 and opens OCR once
            // more, and the next tap at 5 ends the flow.
            if (mSpecifyParms.getOcrRetryTimes() >= 5) {//OCR重试5次
                notifyUserRetryTimesOut();
                return;
            }

            mSpecifyParms.setOcrRetryTimes(mSpecifyParms.getOcrRetryTimes() + 1);
            Bundle bundle = new Bundle();
            mSpecifyParms.setIdCardOperationType(1);
            mSpecifyParms.setNeedUserGuide(false);
            bundle.putSerializable("specify_parms", mSpecifyParms);
            // This screen is not finished here, so it stays in the back stack behind the OCR
            // screen.
            Intent intent = new Intent(ZQInternationCardInfoActivity.this, ZQInternationOCRActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Ends the flow when OCR retries run out. It reports OCR_TIMESOUT with null name and number,
     * and marks the close as status 2 with that code.
     */
    private void notifyUserRetryTimesOut() {
        closeSdkType = 2;
        closeErrorCode = InternationErrorCode.OCR_TIMESOUT.getCode()+"";
        sendCloseCommand = true;
        CommonEngine.zqInternationEngineCallback.notifyIDCardModifyResult(
                InternationErrorCode.OCR_TIMESOUT.getCode(),
                InternationErrorCode.OCR_TIMESOUT.getErrorDesp(),
                InternationErrorCode.OCR_TIMESOUT.getErrorDetail(),
                mSpecifyParms.getZqOrderId(),
                null,
                null
        );
        finish();
    }

    /**
     * Sends only the edits for this order id, using the single modify_info command.
     */
    private void requestOCRModify(InternationNewIDCardInFo fo){
        IdCardOcrRequest request = new IdCardOcrRequest();

        request.setLastStep(true);
        request.setOrderId(mSpecifyParms.getZqOrderId());
        request.setModifyInfo(postModifyInfo(fo));
        request.setCommands("modify_info");

        InternationModifyIDCardOcrAsyncTask task;

        try {
            task = new InternationModifyIDCardOcrAsyncTask(
                    this,
                    CommonEngine.getRunEnv(),
                    mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(),
                    request

            );
        } catch (Exception e) {
            e.printStackTrace();
            // 任务建不起来时不上报修改，按已设的关闭标志结束
            afterPostModify();
            return;
        }

        // The task is handed this activity, and the screen stays open after execute returns.
        task.execute();
    }

    /**
     * Builds a JSON object holding only the fields the user changed from the OCR result, and
     * returns "" when nothing changed. Callers treat "" as "no edits". For example, OCR name "A"
     * and idNo "123" with the user typing "124" gives {"idNo":"124"}. A name left unchanged is not
     * sent. The ID number is compared with the field the screen showed (getIdNumber for types
     * other than 1 and 2).
     */
    private String postModifyInfo(InternationNewIDCardInFo fo){
        // Each comparison has its own try, so if one throws (for instance on a null value), only
        // that field is skipped.
        JSONObject jsonObject = new JSONObject();

        try {
            if (!fo.getNewName().equals(mIdCardText.getName())){
                jsonObject.put("name",fo.getNewName());
            }
        } catch (Exception e) {
        }

        try {
            int type = mSpecifyParms.getInternationType();
            if (!fo.getNewIdNo().equals(type == 1 || type == 2 ? mIdCardText.getIdNo() : mIdCardText.getIdNumber())){
                jsonObject.put("idNo",fo.getNewIdNo());
            }
        } catch (Exception e) {
        }

        try {
            String json = jsonObject.toString();
            // An empty object prints as {}, which is mapped to "" so callers can test the result
            // with isEmpty.
            if (!"{}".equals(json)){
                return json;
            }

        } catch (Exception e) {
            return "";
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // The hardware back key and the back row share one cancel path.
        backActiivty();
    }

    private void backActiivty() {
        useCancel = true;
        // A cancel reports empty strings for name and number, whereas the OCR retry timeout passes
        // null.
        CommonEngine.zqInternationEngineCallback.notifyIDCardModifyResult(
                InternationErrorCode.USER_CANCEL.getCode(),
                InternationErrorCode.USER_CANCEL.getErrorDesp(),
                InternationErrorCode.USER_CANCEL.getErrorDetail(),
                mSpecifyParms.getZqOrderId(),
                "",
                "");
        closeSdkType = 1;
        closeErrorCode =InternationErrorCode.USER_CANCEL.getCode()+"";
        sendCloseCommand = true;
        finish();
    }

    /**
     * Set just before finish by the exit paths and read in onDestroy; an empty closeErrorCode
     * leaves the event's error code unset.
     */
    protected String closeErrorCode = "";
    protected boolean sendCloseCommand = false;
    /**
     * Values used in this class: 1 for a cancel, 2 for an OCR retry or user timeout, and 4 for the
     * other closes.
     */
    private int closeSdkType = 4;
    @Override
    protected void onDestroy() {
        // sdk_close is sent only when an exit path asked for it and an order id exists to key the
        // track list.
        if (mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null && sendCloseCommand){
            // The order's track bean is filled in, then the whole event list for the order is
            // posted with its service code.
            TrackEventBean bean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();

            bean.setEvent_name("sdk_close");
            // The close time is taken when the screen is destroyed, in epoch milliseconds.
            bean.setEvent_start_time(System.currentTimeMillis()+"");
            bean.setEvent_status(closeSdkType+"");

            if (!TextUtils.isEmpty(closeErrorCode)){
                bean.setEvent_error_code(closeErrorCode);
            }

            new InternationBusinessCloseAsyncTask(
                    ZQInternationCardInfoActivity.this,
                    CommonEngine.getRunEnv(),
                    mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(),
                    mSpecifyParms.getZqOrderId(),
                    TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getServiceCode(),
                    TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBeansList()
            ).execute();
        }
        super.onDestroy();
    }

    // 操作超时
    public void notifyUserTimeout(boolean hasLivenessTry, boolean httpFlowCompleted, boolean livenessPassed, String criticalLivenessErrorCode) {
        // Reports USER_TIMEOUT with empty name and number, records the liveness attempt, and
        // closes with status 2 and that error code.
        closeSdkType = 2;
        closeErrorCode = InternationErrorCode.USER_TIMEOUT.getCode()+"";
        sendCloseCommand = true;
        CommonEngine.zqInternationEngineCallback.notifyIDCardModifyResult(
                InternationErrorCode.USER_TIMEOUT.getCode(),
                InternationErrorCode.USER_TIMEOUT.getErrorDesp(),
                InternationErrorCode.USER_TIMEOUT.getErrorDetail(),
                mSpecifyParms.getZqOrderId(),
                "",
                "");

        livenessDetectTrackEvent(livenessPassed, criticalLivenessErrorCode);
        finish();
    }

    /**
     * Records the liveness result, closes with status 4, hides the wait dialog if it is still
     * shown, then finishes.
     */
    public void afterLivenessService(boolean livenessPassed, String liveness_errorCode) {

        livenessDetectTrackEvent(livenessPassed, liveness_errorCode);
        closeSdkType = 4;
        sendCloseCommand = true;
        // The dialog is dismissed only while its owner activity exists and is not finishing.
        if (null != mLivenessWaitDialog && mLivenessWaitDialog.isShowing()) {
            Activity ownerActivity = mLivenessWaitDialog.getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isFinishing())
                mLivenessWaitDialog.dismissLoading();
        }
        finish();
    }

    /**
     * Fills the order's current track bean as a liveness_detect event: the start time comes from
     * the launcher, the end time is now, and the status is 1 on a pass and 0 on a fail.
     */
    private void livenessDetectTrackEvent(boolean livenessPassed, String liveness_errorCode){
        TrackEventBean bean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        bean.setEvent_name("liveness_detect");
        bean.setEvent_start_time(mStartLivenessTime+"");
        bean.setEvent_end_time(System.currentTimeMillis()+"");
        if (livenessPassed) {
            bean.setEvent_status("1");
        } else {
            bean.setEvent_status("0");
            // On a failure the error code picks the message. Network or server errors give a
            // network-error message, an expired order id gives an order-timeout message, and any
            // other code gives a no-face-found message.
            if (liveness_errorCode.equals(ApiErrorCode.NET_ERROR.getCode()) ||
                    liveness_errorCode.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {// 网络异常或服务器内部错误
                bean.setEvent_error_message("网络异常");
            } else if (liveness_errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())){
                bean.setEvent_error_message("订单超时");
            } else {
                bean.setEvent_error_message("图片找不到人脸");
            }
        }
    }

}
