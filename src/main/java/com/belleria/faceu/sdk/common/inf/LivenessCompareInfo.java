/*
 * Carries the outcome of a liveness check with optional face comparison and real-person
 * verification: scores, verification status and failure reason, a feature string, the live face
 * bitmap and per-action bitmaps. Producers fill it through setters. Consumers read getters or
 * build one of three JSON views, each a different subset, with bitmaps encoded by
 * BitmapUtil.bitmapToBase64. The object keeps the Bitmap references it is given and release or
 * recycleBitmap recycles them, so serialization and any other image use must come first.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测及人脸识别（可选）结果信息
 */

public class LivenessCompareInfo {
    private float livenessScore;//活体检测分数
    private float similarity;//识别相似度
    private boolean idStatus;//身份证归属比对结果
    private boolean nameStatus;//姓名归属比对结果
    private String liveImageFeature;//活体图片特征
    private Bitmap faceImage;//活体图片
    private Bitmap[] actionImages;//活体检测过程中的动作图片集
    private int verifyStatus;//实名认证结果
    private String reason;//实名认证失败信息
    private int reasonCode;//实名认证失败码
    private float realAuthSimilarity;//实名认证时IDFace与ActionFace的相似度

    /**
     * Scores start at 0 and reasonCode at -1, so an unset failure code is distinct from 0;
     * verifyStatus, idStatus and nameStatus keep Java's 0 and false, and reason, liveImageFeature
     * and actionImages stay null.
     */
    public LivenessCompareInfo(){
        livenessScore = 0f;
        similarity = 0f;
        reasonCode = -1;
        realAuthSimilarity = 0f;
        faceImage = null;
    }

    /**
     * 获取活体图片特征
     * @return
     */
    public String getLiveImageFeature() {
        return liveImageFeature;
    }

    /**
     * 设置活体图片特征
     * @param liveImageFeature
     */
    public void setLiveImageFeature(String liveImageFeature) {
        this.liveImageFeature = liveImageFeature;
    }

    /**
     * 获取活体检测分数
     * @return
     */
    public float getLivenessScore() {
        return livenessScore;
    }

    /**
     * 设置活体检测分数
     * @param livenessScore
     */
    public void setLivenessScore(float livenessScore) {
        this.livenessScore = livenessScore;
    }

    /**
     * 获取识别相似度
     * @return
     */
    public float getSimilarity() {
        return similarity;
    }

    /**
     * 设置识别相似度
     * @param similarity
     */
    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    /**
     * 获取活体图片
     * @return
     */
    public Bitmap getFaceImage() {
        return faceImage;
    }

    /**
     * 设置活体图片
     * @param faceImage
     */
    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    /**
     * 获取动作Face图片
     * @return
     */
    public Bitmap[] getActionImages() {
        return actionImages;
    }

    /**
     * 设置动作Face图片
     * @param actionImages
     */
    public void setActionImages(Bitmap[] actionImages) {
        this.actionImages = actionImages;
    }

    /**
     * 获取实人认证结果
     * @return
     */
    public int getVerifyStatus() {
        return verifyStatus;
    }

    /**
     * 设置实人认证结果
     * @param verifyStatus
     */
    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    /**
     * 获取实人认证失败结果原因
     * @return
     */
    public String getReason() {
        return reason;
    }

    /**
     * 设置实人认证失败原因
     * @param reason
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * 获取实人认证结果相似度分数
     * @return
     */
    public float getRealAuthSimilarity() {
        return realAuthSimilarity;
    }

    /**
     * 设置实人认证比对相似度分数
     * @param realAuthSimilarity
     */
    public void setRealAuthSimilarity(float realAuthSimilarity) {
        this.realAuthSimilarity = realAuthSimilarity;
    }

    /**
     * 获取实人认证失败码
     * @return
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * 设置实人认证失败码
     * @param reasonCode
     */
    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public boolean isIdStatus() {
        return idStatus;
    }

    public void setIdStatus(boolean idStatus) {
        this.idStatus = idStatus;
    }

    public boolean isNameStatus() {
        return nameStatus;
    }

    public void setNameStatus(boolean nameStatus) {
        this.nameStatus = nameStatus;
    }

    /** 释放资源*/
    public void release(){
        // Recycling frees pixel memory, so the bitmaps can no longer be drawn or encoded, yet the
        // fields keep pointing at them. Since the setters store the caller's references, any other
        // holder of the same Bitmap is affected too. The isRecycled guards let a second call pass
        // over bitmaps already freed.
        if(null != faceImage && !faceImage.isRecycled()){
            faceImage.recycle();
        }
        // Null entries inside the array are skipped individually.
        if(null != actionImages){
            for(Bitmap bitmap : actionImages){
                if(null != bitmap && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public String toString() {
        // Bitmaps are shown only as 有/无 markers plus the action count, keeping pixel data out of
        // log text; three action images print as 有(3).
        StringBuilder builder = new StringBuilder();
        builder.append("LivenessCompareInfo{");
        builder.append("livenessScore=").append(Float.toString(livenessScore));
        builder.append(", similarity=").append(Float.toString(similarity));
        builder.append(", liveImageFeature=").append(liveImageFeature);
        builder.append(", verifyStatus=").append(Integer.toString(verifyStatus));
        builder.append(", reason=").append(reason);
        builder.append(", reasonCode=").append(reasonCode);
        builder.append(", realAuthSimilarity=").append(Float.toString(realAuthSimilarity));
        builder.append(", faceImage=").append((null == faceImage) ? "无":"有");
        builder.append(", actionImages=").append((null == actionImages) ? "无":String.format("有(%s)",actionImages.length));
        builder.append(", idStatus='").append(idStatus).append('\'');
        builder.append(", nameStatus='").append(nameStatus).append('\'');
        builder.append('}');
        return builder.toString();
    }

    /**
     * 返回予实人认证部分的参数转化
     * @return
     * @throws JSONException
     */
    public JSONObject authToJSONObject() throws JSONException {
        // Real-person view: scores, verification fields, feature and images; idStatus and
        // nameStatus appear in none of the three views.
        JSONObject jsonObject = new JSONObject();
        // Floats widen to double for put, so 0.9f is written as 0.8999999761581421, and a NaN or
        // infinite score makes put throw JSONException.
        jsonObject.put("livenessScore",livenessScore);
        jsonObject.put("similarity",similarity);
        jsonObject.put("verifyStatus",verifyStatus);
        // org.json's put removes the key for a null value, so a null reason or liveImageFeature
        // leaves that key out instead of writing null.
        jsonObject.put("reason",reason);
        jsonObject.put("reasonCode",reasonCode);
        jsonObject.put("realAuthSimilarity",realAuthSimilarity);
        jsonObject.put("liveImageFeature",liveImageFeature);

        // By the same rule, if the encoder returns null the faceImage key is absent.
        jsonObject.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        // actionImages is written only for a non-empty array; null and zero-length both omit the
        // key, and entries keep their array order.
        if(null != actionImages && actionImages.length > 0){
            JSONArray imagesByteList = new JSONArray();
            for(Bitmap bitmap : actionImages){
                imagesByteList.put(BitmapUtil.bitmapToBase64(bitmap));
            }
            jsonObject.put("actionImages",imagesByteList);
        }
        return jsonObject;
    }

    /**
     * 返回予活体检测部分的参数转化
     * @return
     * @throws JSONException
     */
    public JSONObject livenessToJSONObject() throws JSONException {
        // The auth view minus verifyStatus, reason, reasonCode and realAuthSimilarity.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("livenessScore", livenessScore);
        jsonObject.put("similarity", similarity);
        jsonObject.put("liveImageFeature",liveImageFeature);

        jsonObject.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        if(null != actionImages && actionImages.length > 0){
            JSONArray imagesByteList = new JSONArray();
            for(Bitmap bitmap : actionImages){
                imagesByteList.put(BitmapUtil.bitmapToBase64(bitmap));
            }
            jsonObject.put("actionImages", imagesByteList);
        }
        return jsonObject;
    }

    /**
     * 返回予免密登陆部分的参数转化
     * @return
     * @throws JSONException
     */
    public JSONObject faceLoginJSONObject() throws JSONException {
        // Login view carries images only, no scores or feature.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        if(null != actionImages && actionImages.length > 0){
            JSONArray imagesByteList = new JSONArray();
            for(Bitmap bitmap : actionImages){
                imagesByteList.put(BitmapUtil.bitmapToBase64(bitmap));
            }
            jsonObject.put("actionImages", imagesByteList);
        }
        return jsonObject;
    }

    /**
     * 释放图片
     */
    public void recycleBitmap(){
        // Same effect as release; the extra length check only skips an empty loop.
        if(null != faceImage && !faceImage.isRecycled()){
            faceImage.recycle();
        }
        if(null != actionImages && actionImages.length > 0){
            for(Bitmap bitmap : actionImages){
                if(null != bitmap && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        }
    }
}
