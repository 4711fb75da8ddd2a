/*
 * Shows the ID card fields recognized on an earlier screen and lets the user edit those the
 * configuration allows. On confirm it either hands off to face liveness capture, sends a liveness
 * request, or sends only the changed fields. onCreate reads SpecifyParms and IDCardText from the
 * intent extras and sets visibility and editability from the displayInfo and modifyInfo sets;
 * onClick drives confirm, expand and collapse, the pickers and OCR retakes; onNewIntent refreshes
 * the fields after a retake. postModifyInfo turns the differences from the original IDCardText
 * into a JSON string, and an empty result means no modify request is sent. Each exit path sets
 * closeSdkType, closeErrorCode and sendCloseCommand, which onDestroy reads to record tracking
 * events and to post the close event.
 */
package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.BusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.api.ModifyIDCardOcrAsyncTask;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.SelectSexDialog;
import com.belleria.faceu.sdk.common.dialog.SelectValidDateDialog;
import com.belleria.faceu.sdk.common.dialog.SureAndCancelDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.NewIDCardInFo;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.tool.IdCardUtil;
import com.belleria.faceu.sdk.common.view.CircleImageView;

import java.util.Calendar;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener: it is registered on the back, confirm, load-more and both
 * retry views in onCreate, and on the gender, birth and date fields only when those are
 * modifiable.
 */
public class ZQCardInfoActivity extends Activity implements View.OnClickListener{

    private LinearLayout mLlOtherInfo,mLlFrontInfo,mLlBackInfo,mLlLivenessTip;
    private RelativeLayout mRlHeader;
    private EditText mEtName,mEtCardNo,mEtGender,mEtNation,mEtAddress,mEtPolice,mEtBirth,mEtEnddate,mEtStartdate;
    private TextView mTvLoadmore,mTvFrontRetry,mTvBackRetry;
    private ImageView mIvLoadmore,mIvCardDivider;
    private CircleImageView mIvHeader;
    private SpecifyParms mSpecifyParms;
    private IDCardText mIdCardText;
    private LinearLayout mLlGender,mLlRace,mLlBirth,mLlAddress,mLlIssuedby,mLlStartDate,mLlEndDate;
    /**
     * mDispalyInfo decides which rows are visible and mModifyInfo which are editable; both are
     * copied from mSpecifyParms in onCreate and later code calls contains on them directly, so
     * they must be set before any click arrives.
     */
    private Set<Integer> mDispalyInfo,mModifyInfo;
    /**
     * mIsStrench is the expanded state of the extra-info block; mIsOCRFirst routes an
     * authenticated confirm to the liveness screen instead of a direct liveness request; mAuth
     * picks the authentication path over the modify-only path.
     */
    private boolean mIsStrench,mIsOCRFirst,mAuth;
    private LivenessWaitDialog mLivenessWaitDialog;
    /**
     * Holds one of the IDCardOperation constants; it selects which card sides onCreate shows and
     * which branch onClick and backActiivty take.
     */
    private int idCardOperation;
    /**
     * Page start in milliseconds, reported as the start time of the result_page event in
     * resultPage.
     */
    private Long mStartTime;
    /**
     * Two halves of the validity period, split from and rejoined with "-" as start-end; mEndDate
     * can also hold "长期" from the long-term option of the end-date dialog.
     */
    private String mStartDate,mEndDate;
    /**
     * mStartLivenessTime comes from the previous screen and becomes the liveness_detect start
     * time; the mNew fields are filled from the text boxes on confirm or from the pickers.
     */
    private String mStartLivenessTime, mNewGender, mNewBirth, mNewRace, mNewAddress, mNewIssuedBy;
    /**
     * True when the user left through back or the system back key, false after confirm; resultPage
     * turns it into status 1 or 2 of the result_page event.
     */
    private boolean useCancel;
    protected String closeErrorCode = "";  //关闭错误码
    protected boolean sendCloseCommand = false;  //是否发送关闭命令
    /**
     * Status written to the sdk_close event in onDestroy: 4 after a normal finish, 1 after a user
     * cancel, 2 after a timeout or too many OCR retakes.
     */
    private int closeSdkType = 4;
    //结果页
    private boolean modifyName,modifyIdNo,modifyGender,modifyRace,modifyAddress,modifyBirth,modifyIssuedBy,modifyValidDate;


    @Override
    protected void onCreate( @Nullable final Bundle savedInstanceState) {
        // Reads the launch extras, fills the text boxes, then lays out the card sides according to
        // idCardOperation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_zq_cardinfo);

        /**
         * 记录页面开始时间
         * */
        mStartTime = System.currentTimeMillis();

        // Only click listeners and visibility are set on llBack, llLoadmore and tvSure, so they
        // stay local; every other view is kept in a field for later clicks and refreshes.
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        LinearLayout llLoadmore = (LinearLayout) findViewById(R.id.ll_loadmore);
        TextView tvSure = (TextView) findViewById(R.id.tv_sure);
        mIvHeader = (CircleImageView) findViewById(R.id.iv_header);
        mLlOtherInfo = (LinearLayout) findViewById(R.id.ll_other_info);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtCardNo = (EditText) findViewById(R.id.et_cardno);
        mEtGender = (EditText) findViewById(R.id.et_gender);
        mEtNation = (EditText) findViewById(R.id.et_nation);
        mEtAddress = (EditText) findViewById(R.id.et_address);
        mEtPolice = (EditText) findViewById(R.id.et_police);
        mEtBirth = (EditText) findViewById(R.id.et_birth);
        mEtEnddate = (EditText) findViewById(R.id.et_enddate);
        mEtStartdate = (EditText) findViewById(R.id.et_startdate);
        mTvLoadmore = (TextView) findViewById(R.id.tv_loadmore);
        mIvLoadmore = (ImageView) findViewById(R.id.iv_loadmore);
        mLlFrontInfo = (LinearLayout) findViewById(R.id.ll_front_info);
        mLlBackInfo = (LinearLayout) findViewById(R.id.ll_back_info);
        mIvCardDivider = (ImageView) findViewById(R.id.iv_card_divider);
        mRlHeader = (RelativeLayout) findViewById(R.id.rl_header);
        mLlLivenessTip = (LinearLayout) findViewById(R.id.ll_liveness_tip);
        mLlGender = (LinearLayout) findViewById(R.id.ll_gender);
        mLlRace = (LinearLayout) findViewById(R.id.ll_race);
        mLlBirth = (LinearLayout) findViewById(R.id.ll_birth);
        mLlAddress = (LinearLayout) findViewById(R.id.ll_address);
        mLlIssuedby = (LinearLayout) findViewById(R.id.ll_issuedby);
        mLlStartDate = (LinearLayout) findViewById(R.id.ll_startdate);
        mLlEndDate = (LinearLayout) findViewById(R.id.ll_enddate);
        mTvFrontRetry = (TextView) findViewById(R.id.tv_front_retry);
        mTvBackRetry = (TextView) findViewById(R.id.tv_back_retry);

        // The gender, birth and date boxes are not registered here; displayFrontStyle and
        // dispalyBackStyle add the listener only to fields marked modifiable.
        llBack.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        llLoadmore.setOnClickListener(this);
        mTvFrontRetry.setOnClickListener(this);
        mTvBackRetry.setOnClickListener(this);

        // The extras must be present; the keys read here are the same ones this class writes when
        // it relaunches ZQOcrActivity or starts ZQFaceLivenessActivity.
        Bundle preBundle = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) preBundle.getSerializable("specify_parms");
        mIdCardText = (IDCardText) preBundle.getSerializable("idcardtext");
        mStartLivenessTime = preBundle.getString("mStartLivenessTime");

        if (mIdCardText != null){
            mEtName.setText(mIdCardText.getName());
            mEtCardNo.setText(mIdCardText.getIdNo());
            mEtGender.setText(mIdCardText.getGender());
            mEtNation.setText(mIdCardText.getRace());
            mEtAddress.setText(mIdCardText.getAddress());
            mEtBirth.setText(mIdCardText.getBirth());
            mEtPolice.setText(mIdCardText.getIssuedBy());

            // The validity text is expected as start-end, so "A-B" gives mStartDate "A" and
            // mEndDate "B". Text without "-" makes index 1 throw, which is caught and leaves
            // mEndDate unset. The boxes themselves are filled later by dispalyBackStyle.
            if (!TextUtils.isEmpty(mIdCardText.getValidDate())){
                try {
                    String[] dateData = mIdCardText.getValidDate().split("-");
                    mStartDate = dateData[0];
                    mEndDate = dateData[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Copies the configuration flags and the two field sets that the rest of onCreate and
        // every click handler rely on.
        if (mSpecifyParms != null) {
            mAuth = mSpecifyParms.isAuth();
            idCardOperation = mSpecifyParms.getIdCardOperation();
            mIsOCRFirst = mSpecifyParms.isOcr_first();
            mDispalyInfo = mSpecifyParms.getDisplayInfo();
            mModifyInfo = mSpecifyParms.getModifyInfo();
        }

        // The face crop is looked up per order id, the same key used for the liveness and action
        // images sent later.
        Bitmap face = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap();

        // Only the authenticated OCR-first flow changes the button to the "next step" face-capture
        // label and shows the liveness tip; every other combination shows the plain confirm label.
        if (mAuth) {//是否认证
            if (mIsOCRFirst) {//是否OCR优先
                tvSure.setText("下一步,人脸拍摄");
                mLlLivenessTip.setVisibility(View.VISIBLE);
            } else {
                tvSure.setText("确认");
            }
        } else {
            tvSure.setText("确认");
        }

        // With INFO_FACEIMAGE displayed, the header shows the face crop or is cleared when no crop
        // exists. Otherwise a gender icon is shown: "女" gives the woman icon and any other
        // non-empty gender the man icon. An empty gender leaves the header as the layout defines
        // it.
        if (mDispalyInfo.contains(IDCardOperation.INFO_FACEIMAGE)) {//头像显示
            if (face != null) {
                mIvHeader.setImageBitmap(face);
            }else {
                mIvHeader.setImageBitmap(null);
            }
        } else {
            if (mIdCardText != null && !TextUtils.isEmpty(mIdCardText.getGender())) {
                if ("女".equals(mIdCardText.getGender())) {
                    mIvHeader.setImageDrawable(getResources().getDrawable(R.drawable.ic_sex_woman));
                } else {
                    mIvHeader.setImageDrawable(getResources().getDrawable(R.drawable.ic_sex_man));
                }
            }

        }

        // Both-sides layout: the back section and divider are hidden when neither validity nor
        // issuer is displayed, and the front card then takes the fully rounded background.
        // Load-more is offered only when one of gender, race, address or birth is displayed.
        if (idCardOperation == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE){//OCR_正反面
            if (!mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_VALIDDATE) && !mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_ISSUEDBY)){
                mLlBackInfo.setVisibility(View.GONE);
                mIvCardDivider.setVisibility(View.GONE);
                mLlFrontInfo.setBackground(getResources().getDrawable(R.drawable.white_all_card));
            }

            if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_GENDER)
                    || mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_RACE)
                    || mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_ADDRESS)
                    || mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_BIRTH)) {
                llLoadmore.setVisibility(View.VISIBLE);
            } else {
                llLoadmore.setVisibility(View.GONE);
            }
            displayFrontStyle();
            dispalyBackStyle();
        }else if (idCardOperation == IDCardOperation.BACK_RECOGNIZE){
            mLlFrontInfo.setVisibility(View.GONE);
            mIvCardDivider.setVisibility(View.GONE);
            mRlHeader.setVisibility(View.GONE);
            mLlBackInfo.setBackground(getResources().getDrawable(R.drawable.white_all_card));
            dispalyBackStyle();
        }else {
            // Any other operation is treated as front-only: the extra info is shown expanded with
            // no load-more toggle and no back section.
            mLlBackInfo.setVisibility(View.GONE);
            mIvCardDivider.setVisibility(View.GONE);
            llLoadmore.setVisibility(View.GONE);
            mLlOtherInfo.setVisibility(View.VISIBLE);
            mLlFrontInfo.setBackground(getResources().getDrawable(R.drawable.white_all_card));
            displayFrontStyle();
        }

    }


    /**
     * Closes the screen. The close-state fields were already set to a normal close before the
     * modify request was sent, so onDestroy reports them.
     */
    public void afterPostModify() {
        finish();
    }


    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Confirm clears useCancel first, so resultPage records status 2 even if an earlier back
        // press was declined in the dialog.
        if (id == R.id.tv_sure) {//确认
            useCancel = false;
            // Any flow that includes the front collects every front and back field; the back-only
            // flow is handled further down.
            if (idCardOperation != IDCardOperation.BACK_RECOGNIZE){
                //获取是否修改的结果
                String name = mEtName.getText().toString().trim();
                String cardNo = mEtCardNo.getText().toString().trim();
                mNewGender = mEtGender.getText().toString().trim();
                mNewRace = mEtNation.getText().toString().trim();
                mNewBirth = mEtBirth.getText().toString().trim();
                mNewAddress = mEtAddress.getText().toString().trim();
                mNewIssuedBy = mEtPolice.getText().toString().trim();

                // The name must pass isChineseName even when it is not modifiable, so a recognized
                // name that fails the pattern blocks confirm.
                if (!isChineseName(name)) {
                    Toast.makeText(ZQCardInfoActivity.this, "姓名不符合规则", Toast.LENGTH_SHORT).show();
                    return;
                }

                // An invalid ID number blocks confirm only when the number is modifiable; a
                // read-only number is passed on as recognized.
                if (!IdCardUtil.isValidIdCardNo(cardNo)) {
                    if (mModifyInfo.contains(IDCardOperation.INFO_IDNO)) {
                        Toast.makeText(ZQCardInfoActivity.this, "身份证号有误，请重新输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Holds every current value; postModifyInfo later reduces it to the fields that
                // differ from the recognized text.
                final NewIDCardInFo newIDCardInFo = new NewIDCardInFo();
                newIDCardInFo.setNewName(name);
                newIDCardInFo.setNewIdNo(cardNo);
                newIDCardInFo.setNewGender(mNewGender);
                newIDCardInFo.setNewRace(mNewRace);
                newIDCardInFo.setNewBirth(mNewBirth);
                newIDCardInFo.setNewAddress(mNewAddress);

                // The validity is set only when both halves are non-empty, joined as start-end,
                // the same shape the recognized text is split from.
                if (!TextUtils.isEmpty(mStartDate) && !TextUtils.isEmpty(mEndDate))
                    newIDCardInFo.setNewValidDate(mStartDate + "-" + mEndDate);
                newIDCardInFo.setNewIssuedBy(mNewIssuedBy);

                //是否认证
                if (mAuth) {
                    // OCR-first hands the confirmed name and ID number to the liveness screen
                    // through mSpecifyParms, along with the changed-fields JSON, and closes this
                    // screen.
                    if (mIsOCRFirst) {
                        mSpecifyParms.setId_no(cardNo);
                        mSpecifyParms.setName(name);
                        Intent it = new Intent(ZQCardInfoActivity.this, ZQFaceLivenessActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("specify_parms", mSpecifyParms);
                        bundle.putString("newIdCardInfo", postModifyInfo(newIDCardInFo));
                        it.putExtras(bundle);
                        startActivity(it);
                        finish();
                    } else {
                        // The wait dialog is shown only after 500 ms, and only if its owner
                        // activity exists and is not finishing.
                        mLivenessWaitDialog = new LivenessWaitDialog(ZQCardInfoActivity.this);
                        if (mLivenessWaitDialog != null) {
                            Activity ownerActivity = mLivenessWaitDialog.getOwnerActivity();
                            if (ownerActivity != null && !ownerActivity.isFinishing())
                                mLivenessWaitDialog.showDelay(500L);
                        }

                        LivenessRequest request = new LivenessRequest();
                        request.setLastStep(true);
                        request.setId_no(cardNo);
                        request.setName(name);
                        request.setModifyInfo(postModifyInfo(newIDCardInFo));

                        //构建请求参数
                        if (mSpecifyParms.isRealAuth()) {
                            if (mSpecifyParms.isNeedFaceCompare()) {
                                if (!TextUtils.isEmpty(postModifyInfo(newIDCardInFo)))
                                    request.setCommands("liveness,liveness_detect,face_compare,real_auth,face_feature,modify_info");
                                else
                                    request.setCommands("liveness,liveness_detect,face_compare,real_auth,face_feature");
                            } else {
                                if (!TextUtils.isEmpty(postModifyInfo(newIDCardInFo)))
                                    request.setCommands("liveness,liveness_detect,real_auth,face_feature,modify_info");
                                else
                                    request.setCommands("liveness,liveness_detect,real_auth,face_feature");
                            }
                        } else {
                            if (!TextUtils.isEmpty(postModifyInfo(newIDCardInFo)))
                                request.setCommands("liveness,liveness_detect,face_compare,face_feature,modify_info");
                            else
                                request.setCommands("liveness,liveness_detect,face_compare,face_feature");
                        }

                        // The images captured earlier are fetched from the per-order bitmap store,
                        // keyed by the same order id the request carries.
                        request.setLivenessImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
                        request.setActionImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
                        request.setOrderId(mSpecifyParms.getZqOrderId());

                        //调用server
                        try {
                            // The result arrives later through CommonEngine.zqEngineCallback;
                            // afterLivenessService and notifyUserTimeout are public so the outcome
                            // can close this screen.
                            new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(),
                                    mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                                    mSpecifyParms.getToken(), mSpecifyParms.isRealAuth(),
                                    mSpecifyParms.getZqOrderId(), request)
                                    .invokeLivenessAsyncTask(ZQCardInfoActivity.this);
                        } catch (Exception e) {
                            // If building or starting the service throws, the failure is reported
                            // as PRO_ERROR on the liveness callback with the exception message,
                            // and the screen closes.
                            e.printStackTrace();
                            CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.PRO_ERROR.getCode(),
                                    ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage(),
                                    mSpecifyParms.getZqOrderId(), null);
                            ZQCardInfoActivity.this.finish();
                        }
                    }
                } else {

                    // The modify-only path marks a normal close before acting: with nothing
                    // changed it finishes at once, otherwise the request closes the screen when
                    // done.
                    closeSdkType = 4;
                    sendCloseCommand = true;

                    if (TextUtils.isEmpty(postModifyInfo(newIDCardInFo))) {
                        finish();
                    }else {
                        requestOCRModify(newIDCardInFo);
                    }

                }

                // finish() does not return, so these flags and the success notification below run
                // on every confirm path that passed validation, including the authenticated ones.
                // The ID flag counts only when the number is modifiable. Validity is compared as
                // start-end, so unset halves give "null-null".
                if (!name.equals(mIdCardText.getName())){
                    modifyName = true;
                }
                if (!cardNo.equals(mIdCardText.getIdNo())){
                    if (mModifyInfo.contains(IDCardOperation.INFO_IDNO))
                        modifyIdNo = true;
                }
                if (!mNewGender.equals(mIdCardText.getGender())){
                    modifyGender = true;
                }
                if (!mNewAddress.equals(mIdCardText.getAddress())){
                    modifyAddress = true;
                }
                if (!mNewBirth.equals(mIdCardText.getBirth())){
                    modifyBirth = true;
                }
                if (!mNewRace.equals(mIdCardText.getRace())){
                    modifyRace = true;
                }
                if (!mNewIssuedBy.equals(mIdCardText.getIssuedBy())){
                    modifyIssuedBy = true;
                }
                if (!(mStartDate + "-" + mEndDate).equals(mIdCardText.getValidDate())){
                    modifyValidDate = true;
                }

                CommonEngine.zqEngineCallback.notifyIDCardModifyResult(ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(), ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(), newIDCardInFo);

            } else {
                // Back-only confirm skips the name and ID checks and sends at most the issuer and
                // validity, following the same rule: finish if unchanged, otherwise send a modify
                // request.
                closeSdkType = 4;
                sendCloseCommand = true;

                mNewIssuedBy = mEtPolice.getText().toString().trim();

                final NewIDCardInFo newIDCardInFo = new NewIDCardInFo();

                if (!TextUtils.isEmpty(mStartDate) && !TextUtils.isEmpty(mEndDate))
                    newIDCardInFo.setNewValidDate(mStartDate + "-" + mEndDate);
                newIDCardInFo.setNewIssuedBy(mNewIssuedBy);
                if (TextUtils.isEmpty(postModifyInfo(newIDCardInFo))) {
                    finish();
                }else {
                    requestOCRModify(newIDCardInFo);
                }

            }
        } else if (id == R.id.ll_loadmore) {//查看更多
            // Flips the expanded state and updates the label and arrow to match; the extra-info
            // block starts collapsed unless the front-only layout forced it visible.
            mIsStrench = !mIsStrench;
            if (mIsStrench) {
                mLlOtherInfo.setVisibility(View.VISIBLE);
                mTvLoadmore.setText("收起更多");
                mIvLoadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_up));
            } else {
                mLlOtherInfo.setVisibility(View.GONE);
                mTvLoadmore.setText("查看更多");
                mIvLoadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_down));
            }
        } else if (id == R.id.ll_back) {
            backActiivty();
        } else if (id == R.id.et_gender) {
            // The gender box is not focusable, so the dialog is the only way to change it, limited
            // to the two values it offers.
            SelectSexDialog selectSexDialog = new SelectSexDialog(ZQCardInfoActivity.this);
            selectSexDialog.setOnSelectSexLisenter(new SelectSexDialog.OnSelectSexLisenter() {
                @Override
                public void man() {
                    mNewGender = "男";
                    mEtGender.setText(mNewGender);
                }

                @Override
                public void woman() {
                    mNewGender = "女";
                    mEtGender.setText(mNewGender);
                }
            });
            selectSexDialog.show();
        } else if (id == R.id.et_birth) {
            // Type codes for showPick: 1 fills birth, 2 fills the validity start, 3 fills the
            // validity end.
            showPick(1);
        } else if (id == R.id.et_startdate) {
            showPick(2);
        } else if (id == R.id.et_enddate) {
            // The end date offers either a picked date, through showPick(3), or the long-term
            // value "长期", which is stored directly as mEndDate.
            SelectValidDateDialog selectValidDateDialog = new SelectValidDateDialog(ZQCardInfoActivity.this);
            selectValidDateDialog.setOnSelectDateLisenter(new SelectValidDateDialog.OnSelectDateLisenter() {
                @Override
                public void chooseDate() {
                    showPick(3);
                }

                @Override
                public void longDate() {
                    mEndDate = "长期";
                    mEtEnddate.setText(mEndDate);
                }
            });
            selectValidDateDialog.show();
        } else if (id == R.id.tv_front_retry) {

            // The retake count lives in mSpecifyParms and travels with it to the OCR screen, so it
            // accumulates across retakes. From a count of 0, five retakes are allowed; the sixth
            // request reports OCR_TIMESOUT and closes.
            if (mSpecifyParms.getOcrRetryTimes() >= 5){
                notifyUserRetryTimesOut();
                return;
            }else {
                mSpecifyParms.setOcrRetryTimes(mSpecifyParms.getOcrRetryTimes() + 1);
            }

            // Relaunches OCR for the front only, marked as a retake without the user guide,
            // passing the current recognized text along. This screen is not finished; onNewIntent
            // reads an "idcardtext" extra to refresh it.
            Bundle pictureBundle = new Bundle();
            mSpecifyParms.setNewIdCardOperation(IDCardOperation.FRONT_RECOGNIZE);
            mSpecifyParms.setIdCardOperationType(1);
            mSpecifyParms.setNeedUserGuide(false);
            pictureBundle.putSerializable("specify_parms", mSpecifyParms);
            pictureBundle.putSerializable("idcardtext", mIdCardText);
            Intent intent = new Intent(ZQCardInfoActivity.this, ZQOcrActivity.class);
            intent.putExtras(pictureBundle);
            startActivity(intent);
        } else if (id == R.id.tv_back_retry) {

            if (mSpecifyParms.getOcrRetryTimes() >= 5){
                notifyUserRetryTimesOut();
                return;
            }else {
                mSpecifyParms.setOcrRetryTimes(mSpecifyParms.getOcrRetryTimes() + 1);
            }

            // Same as the front retake but for the back side, under the same shared retake limit.
            Bundle pictureBundle1 = new Bundle();
            mSpecifyParms.setNewIdCardOperation(IDCardOperation.BACK_RECOGNIZE);
            mSpecifyParms.setIdCardOperationType(1);
            mSpecifyParms.setNeedUserGuide(false);
            pictureBundle1.putSerializable("specify_parms", mSpecifyParms);
            pictureBundle1.putSerializable("idcardtext", mIdCardText);
            Intent intent1 = new Intent(ZQCardInfoActivity.this, ZQOcrActivity.class);
            intent1.putExtras(pictureBundle1);
            startActivity(intent1);
        }
    }
    /**
     * Builds a last-step request that carries only the modify_info command and the changed-fields
     * JSON for this order.
     */
    private void requestOCRModify(final NewIDCardInFo newIDCardInFo) {
        IdCardOcrRequest request = new IdCardOcrRequest();
        request.setLastStep(true);
        request.setOrderId(mSpecifyParms.getZqOrderId());
        request.setModifyInfo(postModifyInfo(newIDCardInFo));
        request.setCommands("modify_info");

        ModifyIDCardOcrAsyncTask modifyIDCardOcrAsyncTask = null;

        try {
            // The task is given this activity; any constructor exception is only logged before
            // execute is called.
            modifyIDCardOcrAsyncTask = new ModifyIDCardOcrAsyncTask(this,
                    CommonEngine.getRunEnv(),
                    mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(),
                    request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        modifyIDCardOcrAsyncTask.execute();
    }


    /**
     * Compares each new value with the recognized one and adds only the changed fields, under the
     * keys name, idNo, gender, address, birth, race, issuedBy and validDate. Example: only the
     * address edited gives {"address": new value}. No change, or a JSON error, gives an empty
     * string, which callers treat as nothing to send. It calls equals on every new value, so all
     * of them must be non-null.
     */
    private String postModifyInfo(NewIDCardInFo newIDCardInFo) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!newIDCardInFo.getNewName().equals(mIdCardText.getName())) {
                jsonObject.put("name", newIDCardInFo.getNewName());
            }
            if (!newIDCardInFo.getNewIdNo().equals(mIdCardText.getIdNo())) {
                jsonObject.put("idNo", newIDCardInFo.getNewIdNo());
            }
            if (!newIDCardInFo.getNewGender().equals(mIdCardText.getGender())) {
                jsonObject.put("gender", newIDCardInFo.getNewGender());
            }
            if (!newIDCardInFo.getNewAddress().equals(mIdCardText.getAddress())) {
                jsonObject.put("address", newIDCardInFo.getNewAddress());
            }
            if (!newIDCardInFo.getNewBirth().equals(mIdCardText.getBirth())) {
                jsonObject.put("birth", newIDCardInFo.getNewBirth());
            }
            if (!newIDCardInFo.getNewRace().equals(mIdCardText.getRace())) {
                jsonObject.put("race", newIDCardInFo.getNewRace());
            }
            if (!newIDCardInFo.getNewIssuedBy().equals(mIdCardText.getIssuedBy())) {
                jsonObject.put("issuedBy", newIDCardInFo.getNewIssuedBy());
            }
            if (!newIDCardInFo.getNewValidDate().equals(mIdCardText.getValidDate())) {
                jsonObject.put("validDate", newIDCardInFo.getNewValidDate());
            }
            String data = jsonObject.toString();
            if (!"{}".equals(data)){
                return data;
            }else {
                return "";
            }
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 重新识别后刷新信息
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The retake result becomes the new baseline, so postModifyInfo and the modify flags
        // compare against it afterwards.
        mIdCardText = (IDCardText) intent.getExtras().getSerializable("idcardtext");

        if (mIdCardText != null){
            // Only non-empty recognized fields overwrite the boxes, so a side that was not retaken
            // keeps the user's current text.
            if (!TextUtils.isEmpty(mIdCardText.getName()))
                mEtName.setText(mIdCardText.getName());
            if (!TextUtils.isEmpty(mIdCardText.getIdNo()))
                mEtCardNo.setText(mIdCardText.getIdNo());
            if (!TextUtils.isEmpty(mIdCardText.getGender()))
                mEtGender.setText(mIdCardText.getGender());
            if (!TextUtils.isEmpty(mIdCardText.getRace()))
                mEtNation.setText(mIdCardText.getRace());
            if (!TextUtils.isEmpty(mIdCardText.getAddress()))
                mEtAddress.setText(mIdCardText.getAddress());
            if (!TextUtils.isEmpty(mIdCardText.getBirth()))
                mEtBirth.setText(mIdCardText.getBirth());
            if (!TextUtils.isEmpty(mIdCardText.getIssuedBy()))
                mEtPolice.setText(mIdCardText.getIssuedBy());
            Bitmap face = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap();
            // The face crop is replaced only when it is displayed and a crop exists, which leaves
            // the gender icon untouched.
            if (mDispalyInfo.contains(IDCardOperation.INFO_FACEIMAGE) && face != null)
                mIvHeader.setImageBitmap(face);

            // Unlike onCreate, this writes the split dates both into mStartDate and mEndDate and
            // into the boxes, because dispalyBackStyle is not rerun here.
            if (!TextUtils.isEmpty(mIdCardText.getValidDate())){
                try {
                    String[] dateData = mIdCardText.getValidDate().split("-");
                    mEtStartdate.setText(mStartDate = dateData[0]);
                    mEtEnddate.setText(mEndDate = dateData[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }


    @Override
    public void onBackPressed() {
        backActiivty();
    }



    /**
     * Flows that include the front ask for confirmation; on OK they report USER_CANCEL to the
     * modify callback and close with status 1. Back-only exits at once with the same close state
     * but without the callback. useCancel is set before the dialog, even if the user then
     * declines.
     */
    private void backActiivty() {
        useCancel = true;
        if (idCardOperation != IDCardOperation.BACK_RECOGNIZE) {
            SureAndCancelDialog sureAndCancelDialog = new SureAndCancelDialog(ZQCardInfoActivity.this);
            sureAndCancelDialog.setOnOkClickLisenter(new SureAndCancelDialog.OnOkClickLisenter() {
                @Override
                public void OnOK() {
                    CommonEngine.zqEngineCallback.notifyIDCardModifyResult(ErrorCode.USER_CANCEL.getCode(), ErrorCode.USER_CANCEL.getErrorDesp(), ErrorCode.USER_CANCEL.getErrorDetail(), mSpecifyParms.getZqOrderId(), null);
                    closeSdkType = 1;
                    closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                    sendCloseCommand = true;
                    finish();
                }
            });
            sureAndCancelDialog.show();
        }else {
            closeSdkType = 1;
            closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
            sendCloseCommand = true;
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        // Result-page events are filled on every destroy, before the close event is built, so they
        // are already in the list posted below.
        resultPage();

        // The close event and the upload run only when an exit path set sendCloseCommand. Leaving
        // through a retake relaunch alone does not set it.
        if (mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null && sendCloseCommand) {

            TrackEventBean trackEventBean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
            // The sdk_close event takes the current time as its start, closeSdkType as its status,
            // and an error code only when one was recorded.
            trackEventBean.setEvent_name("sdk_close");
            trackEventBean.setEvent_start_time(System.currentTimeMillis() + "");
            trackEventBean.setEvent_status(closeSdkType + "");
            if (!TextUtils.isEmpty(closeErrorCode)) {
                trackEventBean.setEvent_error_code(closeErrorCode);
            }

            // Posts every tracking event collected for this order, together with the order's
            // service code.
            new BusinessCloseAsyncTask(ZQCardInfoActivity.this,
                    CommonEngine.getRunEnv(),
                    mSpecifyParms.getAppKey(),
                    mSpecifyParms.getSecretKey(),
                    mSpecifyParms.getToken(),
                    mSpecifyParms.getZqOrderId(),
                    TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getServiceCode(),
                    TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBeansList()).execute();
        }

        super.onDestroy();
    }

    /**
     * 结果页数据通知
     * */
    private void resultPage() {
        /**
         * 结果页
         * */
        TrackEventBean trackEventBean3 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        // The page event spans from mStartTime to now; status 1 means the user backed out, 2 means
        // the user confirmed or the screen was closed another way.
        trackEventBean3.setEvent_name("result_page");
        trackEventBean3.setEvent_start_time(mStartTime + "");
        trackEventBean3.setEvent_end_time(System.currentTimeMillis() + "");
        if (useCancel){
            trackEventBean3.setEvent_status("1");
        }else {
            trackEventBean3.setEvent_status("2");
        }

        // One event per field follows, named result_page_ plus the field, with status 1 when the
        // matching modify flag was set on confirm and 0 otherwise.
        TrackEventBean trackEventBean31 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean31.setEvent_name("result_page_name");
        if (modifyName){
            trackEventBean31.setEvent_status("1");
        }else {
            trackEventBean31.setEvent_status("0");
        }

        TrackEventBean trackEventBean32 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean32.setEvent_name("result_page_id_no");
        if (modifyIdNo){
            trackEventBean32.setEvent_status("1");
        }else {
            trackEventBean32.setEvent_status("0");
        }

        TrackEventBean trackEventBean33 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean33.setEvent_name("result_page_gender");
        if (modifyGender){
            trackEventBean33.setEvent_status("1");
        }else {
            trackEventBean33.setEvent_status("0");
        }

        TrackEventBean trackEventBean34 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean34.setEvent_name("result_page_race");
        if (modifyRace){
            trackEventBean34.setEvent_status("1");
        }else {
            trackEventBean34.setEvent_status("0");
        }

        TrackEventBean trackEventBean35 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean35.setEvent_name("result_page_address");
        if (modifyAddress){
            trackEventBean35.setEvent_status("1");
        }else {
            trackEventBean35.setEvent_status("0");
        }

        TrackEventBean trackEventBean36 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean36.setEvent_name("result_page_birth");
        if (modifyBirth){
            trackEventBean36.setEvent_status("1");
        }else {
            trackEventBean36.setEvent_status("0");
        }

        TrackEventBean trackEventBean37 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean37.setEvent_name("result_page_issuedBy");
        if (modifyIssuedBy){
            trackEventBean37.setEvent_status("1");
        }else {
            trackEventBean37.setEvent_status("0");
        }

        TrackEventBean trackEventBean38 = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        trackEventBean38.setEvent_name("result_page_validDate");
        if (modifyValidDate){
            trackEventBean38.setEvent_status("1");
        }else {
            trackEventBean38.setEvent_status("0");
        }
    }


    /**
     * Ends the flow as a timeout: close status 2 with the USER_TIMEOUT code, a USER_TIMEOUT report
     * to the modify callback, and a liveness event built from isSuccess and errorCode.
     */
    public void notifyUserTimeout(boolean compareSuccess, boolean isLiveness, boolean isSuccess, String errorCode) {
        closeSdkType = 2;
        closeErrorCode = ErrorCode.USER_TIMEOUT.getCode() + "";
        sendCloseCommand = true;

        CommonEngine.zqEngineCallback.notifyIDCardModifyResult(ErrorCode.USER_TIMEOUT.getCode(), ErrorCode.USER_TIMEOUT.getErrorDesp(),
                ErrorCode.USER_TIMEOUT.getErrorDetail(), mSpecifyParms.getZqOrderId(), null);
        livenessDetectTrackEvent(isSuccess, errorCode);
        finish();
    }

    /**
     * Reached when the shared retake count has reached 5; it reports OCR_TIMESOUT and closes with
     * status 2.
     */
    private void notifyUserRetryTimesOut() {
        closeSdkType = 2;
        closeErrorCode = ErrorCode.OCR_TIMESOUT.getCode() + "";
        sendCloseCommand = true;

        CommonEngine.zqEngineCallback.notifyIDCardModifyResult(ErrorCode.OCR_TIMESOUT.getCode(), ErrorCode.OCR_TIMESOUT.getErrorDesp(),
                ErrorCode.OCR_TIMESOUT.getErrorDetail(), mSpecifyParms.getZqOrderId(), null);
        finish();
    }

    /**
     * Records the liveness outcome, marks a normal close, and dismisses the wait dialog only when
     * it is showing and its owner is alive, then closes.
     */
    public void afterLivenessService(boolean isSuccess, String errorCode) {
        livenessDetectTrackEvent(isSuccess, errorCode);
        closeSdkType = 4;
        sendCloseCommand = true;

        if (mLivenessWaitDialog != null && mLivenessWaitDialog.isShowing()) {
            Activity activity = mLivenessWaitDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing())
                mLivenessWaitDialog.dismissLoading();
        }
        finish();
    }

    private void livenessDetectTrackEvent(boolean isSuccess, String errorCode) {
        /**
         * 处理活体检测埋点
         * */
        TrackEventBean trackEventBean = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        // The event spans from the liveness start time passed in by the previous screen to now; on
        // failure errorCode must be non-null because equals is called on it.
        trackEventBean.setEvent_name("liveness_detect");
        trackEventBean.setEvent_start_time(mStartLivenessTime + "");
        trackEventBean.setEvent_end_time(System.currentTimeMillis() + "");

        if (isSuccess) {
            trackEventBean.setEvent_status("1");
        } else {
            trackEventBean.setEvent_status("0");
            // NET_ERROR and SERVER_EXCEPTION map to the network message, EXPIRED_ORDER_ID maps to
            // the order-timeout message, and any other code falls back to the no-face-found
            // message.
            if (errorCode.equals(ApiErrorCode.NET_ERROR.getCode()) || errorCode.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {
                trackEventBean.setEvent_error_message("网络异常");
            } else if (errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                trackEventBean.setEvent_error_message("订单超时");
            } else {
                trackEventBean.setEvent_error_message("图片找不到人脸");
            }
        }
    }


    /**
     * 判断所有中国姓名
     */
    public static boolean isChineseName(String chineseName) {
        // Empty input, or fewer than two characters after trimming, is rejected before the pattern
        // is tried.
        if (TextUtils.isEmpty(chineseName) || chineseName.trim().length() < 2) {//判断姓名的合法性
            return false;
        }

        // Accepts runs of CJK characters from the two listed ranges, optionally joined by single
        // middle dots. Two such characters pass; a leading or trailing dot fails because each dot
        // must sit between characters; Latin letters or spaces fail. The pattern is matched
        // against the untrimmed input, which onClick has already trimmed.
        String regex = "^([\\u4e00-\\u9fa5\\u3400-\\u4db5]+(\u00b7" +
                "[\\u4e00-\\u9fa5\\u3400-\\u4db5]+)*)$";//汉字
        return Pattern.matches(regex, chineseName);
    }


    /**
     * 获取当前年月日，显示
     */
    int mDay, mMonth, mYear;

    /**
     * Opens a picker at today's date and writes the chosen date as year.MM.dd into the field
     * selected by type. Example: a year Y, month index 2 and day 5 give Y.03.05, because the month
     * is shifted from 0-based and both parts are zero-padded.
     */
    private void showPick(final int type) {
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT
                , new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                mYear = year;
                // DatePicker months are 0-based, so one is added before formatting; after a
                // selection mMonth holds the 1-based value.
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;

                String month;
                if (mMonth < 10) {
                    month = "0" + mMonth;
                } else {
                    month = "" + mMonth;
                }

                String day;
                if (mDay < 10) {
                    day = "0" + mDay;
                } else {
                    day = "" + mDay;
                }

                // Type 1 sets mNewBirth; that value is overwritten on confirm by whatever the
                // birth box then shows. Types 2 and 3 set mStartDate and mEndDate, which confirm
                // reads directly.
                if (type == 1) {
                    mNewBirth = mYear + "." + month + "." + day;
                    mEtBirth.setText(mNewBirth);
                } else if (type == 2) {
                    mStartDate = mYear + "." + month + "." + day;
                    mEtStartdate.setText(mStartDate);
                } else if (type == 3) {
                    mEndDate = mYear + "." + month + "." + day;
                    mEtEnddate.setText(mEndDate);
                }
            }
        }
                , mYear, mMonth, mDay);
        datePickerDialog.show();
    }


    /**
     * 展示正面
     * */
    private void displayFrontStyle() {
        // Name and ID rows are always visible. A modifiable text field becomes focusable with the
        // gray box background; a read-only one loses focus and background so it reads as plain
        // text.
        if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_NAME)) {
            mEtName.setFocusable(true);
            mEtName.setFocusableInTouchMode(true);
            mEtName.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
        } else {
            mEtName.setFocusable(false);
            mEtName.setFocusableInTouchMode(false);
            mEtName.setBackground(null);
        }
        if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_IDNO)) {
            mEtCardNo.setFocusable(true);
            mEtCardNo.setFocusableInTouchMode(true);
            mEtCardNo.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
        } else {
            mEtCardNo.setFocusable(false);
            mEtCardNo.setFocusableInTouchMode(false);
            mEtCardNo.setBackground(null);
        }
        // Gender and birth are picker-driven: even when modifiable they stay unfocusable so no
        // keyboard opens, and instead become clickable with this activity as their listener.
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_GENDER)) {
            mLlGender.setVisibility(View.VISIBLE);
            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_GENDER)) {
                mEtGender.setClickable(true);
                mEtGender.setOnClickListener(ZQCardInfoActivity.this);
                mEtGender.setFocusable(false);
                mEtGender.setFocusableInTouchMode(false);
                mEtGender.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtGender.setClickable(false);
                mEtGender.setFocusable(false);
                mEtGender.setFocusableInTouchMode(false);
                mEtGender.setBackground(null);
            }
        } else {
            mLlGender.setVisibility(View.GONE);
        }
        // Race and address are edited by typing, so being modifiable only makes them focusable and
        // gives them the gray background.
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_RACE)) {
            mLlRace.setVisibility(View.VISIBLE);
            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_RACE)) {
                mEtNation.setFocusable(true);
                mEtNation.setFocusableInTouchMode(true);
                mEtNation.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtNation.setFocusable(false);
                mEtNation.setFocusableInTouchMode(false);
                mEtNation.setBackground(null);
            }
        } else {
            mLlRace.setVisibility(View.GONE);
        }
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_ADDRESS)) {
            mLlAddress.setVisibility(View.VISIBLE);
            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_ADDRESS)) {
                mEtAddress.setFocusable(true);
                mEtAddress.setFocusableInTouchMode(true);
                mEtAddress.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtAddress.setFocusable(false);
                mEtAddress.setFocusableInTouchMode(false);
                mEtAddress.setBackground(null);
            }
        } else {
            mLlAddress.setVisibility(View.GONE);
        }
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_BIRTH)) {
            mLlBirth.setVisibility(View.VISIBLE);
            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_BIRTH)) {
                mEtBirth.setClickable(true);
                mEtBirth.setOnClickListener(ZQCardInfoActivity.this);
                mEtBirth.setFocusable(false);
                mEtBirth.setFocusableInTouchMode(false);
                mEtBirth.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtBirth.setClickable(false);
                mEtBirth.setFocusable(false);
                mEtBirth.setFocusableInTouchMode(false);
                mEtBirth.setBackground(null);
            }
        } else {
            mLlBirth.setVisibility(View.GONE);
        }
    }

    /**
     * 展示反面
     * */
    private void dispalyBackStyle() {
        // Issuer is a typed field and follows the same focus-and-background rule as race and
        // address.
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_ISSUEDBY)) {
            mLlIssuedby.setVisibility(View.VISIBLE);
            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_ISSUEDBY)) {
                mEtPolice.setFocusable(true);
                mEtPolice.setFocusableInTouchMode(true);
                mEtPolice.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtPolice.setFocusable(false);
                mEtPolice.setFocusableInTouchMode(false);
                mEtPolice.setBackground(null);
            }
        } else {
            mLlIssuedby.setVisibility(View.GONE);
        }
        // Both validity rows share one display flag and one modify flag. The boxes are filled from
        // the recognized start-end text here, and when modifiable they open the pickers instead of
        // taking typed input.
        if (mSpecifyParms.getDisplayInfo().contains(IDCardOperation.INFO_VALIDDATE)) {
            mLlStartDate.setVisibility(View.VISIBLE);
            mLlEndDate.setVisibility(View.VISIBLE);

            if (mIdCardText != null && !TextUtils.isEmpty(mIdCardText.getValidDate())){
                try {
                    String[] dateData = mIdCardText.getValidDate().split("-");
                    mEtStartdate.setText(dateData[0]);
                    mEtEnddate.setText(dateData[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mSpecifyParms.getModifyInfo().contains(IDCardOperation.INFO_VALIDDATE)) {
                mEtStartdate.setClickable(true);
                mEtStartdate.setOnClickListener(ZQCardInfoActivity.this);
                mEtStartdate.setFocusable(false);
                mEtStartdate.setFocusableInTouchMode(false);
                mEtStartdate.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
                mEtEnddate.setClickable(true);
                mEtEnddate.setOnClickListener(ZQCardInfoActivity.this);
                mEtEnddate.setFocusable(false);
                mEtEnddate.setFocusableInTouchMode(false);
                mEtEnddate.setBackground(getResources().getDrawable(R.drawable.shape_gray_0r));
            } else {
                mEtStartdate.setClickable(false);
                mEtStartdate.setFocusable(false);
                mEtStartdate.setFocusableInTouchMode(false);
                mEtStartdate.setBackground(null);
                mEtEnddate.setClickable(false);
                mEtEnddate.setFocusable(false);
                mEtEnddate.setFocusableInTouchMode(false);
                mEtEnddate.setBackground(null);
            }
        } else {
            mLlStartDate.setVisibility(View.GONE);
            mLlEndDate.setVisibility(View.GONE);
        }
    }
}
