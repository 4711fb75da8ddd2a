/*
 * Holds the inputs of one liveness step as public fields with getters and setters.
 * LivenessAsyncTask reads orderId, commands, isLastStep, faceImage, faceImageType and
 * livenessImage to build and sign its upload.
 */
package com.belleria.faceu.sdk.common.api;

import android.graphics.Bitmap;

public class LivenessRequest {

    public String getModifyInfo() {
        return modifyInfo;
    }

    public void setModifyInfo(String modifyInfo) {
        this.modifyInfo = modifyInfo;
    }

    public int getReturnFeature() {
        return returnFeature;
    }

    public void setReturnFeature(int returnFeature) {
        this.returnFeature = returnFeature;
    }

    /**
     * 业务订单ID
     */
    public String orderId;
    /**
     * 要检测的动作指令
     */
    public String commands;

    /**
     * 比对用的人脸图片
     */
    public Bitmap faceImage;

    /**
     * 人脸图片类型
     */
    public int faceImageType;

    /**
     * 活体数据
     */
    public Bitmap livenessImage;
    /**
     * 是否是最后一步
     */
    public boolean isLastStep;

    /**
     * 动作截图
     */
    public Bitmap[] actionImage;

    public String  id_no;

    public String name;

    /**
     * Starts as an empty string rather than null.
     */
    public String modifyInfo="";

    public int returnFeature;

    public LivenessRequest() {
        faceImage = null;
        livenessImage = null;
        actionImage = null;
    }

    public void setOrderId(String orderId){
        this.orderId =orderId;
    }
    public void setCommands(String commands){
        this.commands =commands;
    }

    /**
     * A non-null face image switches LivenessAsyncTask to comparison mode: it uploads this image
     * too, signs and sends faceImageType, and reports a similarity score.
     */
    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }
    /**
     * Sent only when a face image is set, posted as its decimal string; for example, 2 is sent as
     * "2".
     */
    public void setFaceImageType(int faceImageType){
        this.faceImageType = faceImageType;
    }
    public void setLivenessImage(Bitmap livenessImage){
        this.livenessImage = livenessImage;
    }
    /**
     * Sent to the server as "1" for true and "0" for false.
     */
    public void setLastStep(boolean lastStep) {
        isLastStep = lastStep;
    }
    public void setActionImage(Bitmap[] actionImage){
        this.actionImage = actionImage;
    }


    public String getOrderId() {
        return orderId;
    }

    public String getCommands() {
        return commands;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public int getFaceImageType() {
        return faceImageType;
    }

    public Bitmap getLivenessImage() {
        return livenessImage;
    }

    public Bitmap[] getActionImage() {
        return actionImage;
    }

    public String getId_no() {
        return id_no;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLastStep() {
        return isLastStep;
    }

    /**
     * Prints only orderId, commands and isLastStep, so logging a request never writes bitmap
     * contents.
     */
    @Override
    public String toString() {
        return "LivenessRequest{" +
                "orderId=" + orderId +
                ", commands=" + commands +
                ", isLastStep=" + (isLastStep?"true":"false") +
                '}';
    }
}
