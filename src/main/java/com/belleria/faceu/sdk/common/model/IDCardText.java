/*
 * Serializable holder for the text read from a mainland ID card: name, number, gender, race,
 * birth, address, issuedBy and validDate. All fields start null and are set one at a time.
 */
package com.belleria.faceu.sdk.common.model;

import java.io.Serializable;

/**
 * 识别出的身份证文字，以 "idcardtext" 传给信息页。
 */
public class IDCardText implements Serializable {

    /**
     * Values are stored exactly as given; nothing here trims or validates them, and
     * IdCardUtil.isValidIdCardNo is a separate check for idNo.
     */
    private String name;
    private String idNo;
    private String gender;
    private String race;
    private String birth;
    private String address;
    private String issuedBy;
    private String validDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
