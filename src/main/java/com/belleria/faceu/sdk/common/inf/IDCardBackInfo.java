/*
 * Holds the back-side fields of a scanned ID card plus the card bitmap. It is built from a
 * snake_case JSON result and exported as camelCase JSON, with the image encoded by BitmapUtil. The
 * bitmap is transient, so Java serialization drops it, and release or recycleBitmap frees its
 * pixels when the owner is done.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardBackInfo implements Serializable {

    String issuedBy = "";
    String validDate = "";
    transient Bitmap cardImage;//身份证原图

    /**
     * getString throws JSONException when issued_by or valid_date is missing, so a partial result
     * produces no object rather than one with empty fields.
     */
    public static IDCardBackInfo fromJson(JSONObject jsonObject) throws JSONException {
        IDCardBackInfo cardBackInfo = new IDCardBackInfo();

        cardBackInfo.issuedBy = jsonObject.getString("issued_by");
        cardBackInfo.validDate = jsonObject.getString("valid_date");

        return cardBackInfo;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    /**
     * 释放资源
     */
    public void release() {
        // The field keeps its reference after recycling, and the isRecycled test makes repeated
        // calls harmless.
        if (cardImage != null) {
            if (!cardImage.isRecycled()) {
                cardImage.recycle();
            }
        }
    }

    @Override
    public String toString() {
        return "IDCardBackInfo{" +
                "issuedBy=" + issuedBy +
                ", validDate=" + validDate +
                '}';
    }


    /**
     * Keys differ from those fromJson reads, for example issuedBy here versus issued_by there, so
     * this output is not in the format fromJson parses.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject resObj = new JSONObject();

        resObj.put("issuedBy", issuedBy);
        resObj.put("validDate", validDate);
        resObj.put("cardImage", BitmapUtil.bitmapToBase64(cardImage));
        return resObj;
    }

    public void recycleBitmap(){
        if(cardImage != null && !cardImage.isRecycled()){
            cardImage.recycle();
        }
    }
}
