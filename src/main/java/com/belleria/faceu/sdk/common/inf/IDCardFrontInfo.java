/*
 * Holds the front-side fields of a scanned ID card together with the full card bitmap and a face
 * bitmap. fromJson fills the six text fields from snake_case keys, and toJSONObject writes them
 * under camelCase keys with both images encoded by BitmapUtil. toString lists only the text
 * fields. Both bitmaps are transient, so a deserialized copy has neither image, and release and
 * recycleBitmap free them with the same checks.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardFrontInfo implements Serializable {

    /**
     * The text fields start non-null, so an object built by the constructor can be printed or
     * exported before any setter runs.
     */
    String idNo = "";
    String name = "";
    String gender = "";
    String birth = "";
    String race = "";
    String address = "";

    transient Bitmap cardImage;
    transient Bitmap faceImage;

    /**
     * Every key is required: getString throws JSONException if, for example, id_no is missing, and
     * no partial object is returned. Only text fields are read, so images must be attached through
     * the setters.
     */
    public static IDCardFrontInfo fromJson(JSONObject jsonObject) throws JSONException {
        IDCardFrontInfo cardFrontInfo = new IDCardFrontInfo();

        cardFrontInfo.address = jsonObject.getString("address");
        cardFrontInfo.birth = jsonObject.getString("birth");
        cardFrontInfo.gender = jsonObject.getString("gender");
        cardFrontInfo.idNo = jsonObject.getString("id_no");
        cardFrontInfo.race = jsonObject.getString("race");
        cardFrontInfo.name = jsonObject.getString("name");

        return cardFrontInfo;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Each bitmap is checked separately, so a null card image does not stop the face image
        // from being recycled.
        if (cardImage != null) {
            if (!cardImage.isRecycled()) {
                cardImage.recycle();
            }
        }

        if (faceImage != null) {
            if (!faceImage.isRecycled()) {
                faceImage.recycle();
            }
        }
    }

    @Override
    public String toString() {
        return "IDCardFrontInfo{" +
                "idNo=" + idNo +
                ", name=" + name +
                ", gender=" + gender +
                ", birth=" + birth +
                ", race=" + race +
                ", address=" + address +
                '}';
    }

    /**
     * The output key idNo differs from the id_no key fromJson reads, and the same split applies to
     * the other fields that fromJson names in snake_case.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject resObj = new JSONObject();

        resObj.put("name", name);
        resObj.put("idNo", idNo);
        resObj.put("address", address);
        resObj.put("birth", birth);
        resObj.put("gender", gender);
        resObj.put("race", race);
        resObj.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        resObj.put("cardImage", BitmapUtil.bitmapToBase64(cardImage));
        return resObj;
    }

    /**
     * Same effect as release but in the opposite order, face image first and then card image;
     * references are kept, and the isRecycled tests make repeated calls harmless.
     */
    public void recycleBitmap(){
        if(faceImage != null && !faceImage.isRecycled()){
            faceImage.recycle();
        }

        if(cardImage != null && !cardImage.isRecycled()){
            cardImage.recycle();
        }
    }
}
