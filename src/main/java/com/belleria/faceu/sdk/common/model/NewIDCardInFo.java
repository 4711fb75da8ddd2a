/*
 * Holds the ID card fields the user edited on the info page, each defaulting to an empty string.
 * toJSONObject turns them into a JSON object whose keys are exactly the field names.
 */
package com.belleria.faceu.sdk.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户在信息页修改后的身份证信息，未修改的字段为空串。
 */
public class NewIDCardInFo {

    /**
     * An empty string, not null, marks an unchanged field, so toJSONObject normally writes all
     * eight keys. If a setter is given null, that key drops out of the JSON, because
     * JSONObject.put removes a key whose value is null.
     */
    private String newName = "";
    private String newIdNo = "";
    private String newGender = "";
    private String newBirth = "";
    private String newRace = "";
    private String newAddress = "";
    private String newIssuedBy = "";
    private String newValidDate = "";

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewIdNo() {
        return newIdNo;
    }

    public void setNewIdNo(String newIdNo) {
        this.newIdNo = newIdNo;
    }

    public String getNewGender() {
        return newGender;
    }

    public void setNewGender(String newGender) {
        this.newGender = newGender;
    }

    public String getNewBirth() {
        return newBirth;
    }

    public void setNewBirth(String newBirth) {
        this.newBirth = newBirth;
    }

    public String getNewRace() {
        return newRace;
    }

    public void setNewRace(String newRace) {
        this.newRace = newRace;
    }

    public String getNewAddress() {
        return newAddress;
    }

    public void setNewAddress(String newAddress) {
        this.newAddress = newAddress;
    }

    public String getNewIssuedBy() {
        return newIssuedBy;
    }

    public void setNewIssuedBy(String newIssuedBy) {
        this.newIssuedBy = newIssuedBy;
    }

    public String getNewValidDate() {
        return newValidDate;
    }

    public void setNewValidDate(String newValidDate) {
        this.newValidDate = newValidDate;
    }

    /**
     * Builds a new object on each call. For example, after only setNewName("A") it yields newName
     * "A" and the other seven keys with empty strings. The throws clause comes from
     * JSONObject.put.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject resObj = new JSONObject();
        resObj.put("newName", newName);
        resObj.put("newIdNo", newIdNo);
        resObj.put("newGender", newGender);
        resObj.put("newBirth", newBirth);
        resObj.put("newRace", newRace);
        resObj.put("newAddress", newAddress);
        resObj.put("newIssuedBy", newIssuedBy);
        resObj.put("newValidDate", newValidDate);
        return resObj;
    }
}
