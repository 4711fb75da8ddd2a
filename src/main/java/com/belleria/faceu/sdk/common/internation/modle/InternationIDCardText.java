/*
 * Serializable holder for text read from an international ID card, one nullable string per
 * possible field. InternationIDCardInfo.fromJson fills these fields by reflection from same-named
 * JSON keys. addCardText copies every field from another instance the same way.
 */
package com.belleria.faceu.sdk.common.internation.modle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 国际版证件文字（印尼、越南、菲律宾各取所需字段），以 "idcardtext" 传给信息页。
 */
public class InternationIDCardText implements Serializable {

    /**
     * Field names double as the JSON keys read by InternationIDCardInfo.fromJson, so renaming a
     * field changes which server key fills it. A field that is never set stays null here, while
     * fromJson gives missing keys an empty string instead. idNo and idNumber are separate fields,
     * each filled from its own key.
     */
    private String idNo;
    private String name;
    private String gender;
    private String bloodType;
    private String religion;
    private String birthPlaceBirthday;
    private String province;
    private String city;
    private String district;
    private String village;
    private String rtrw;
    private String address;
    private String occupation;
    private String expiryDate;
    private String nationality;
    private String maritalStatus;
    private String idNumber;
    private String birthday;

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

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getBirthPlaceBirthday() {
        return birthPlaceBirthday;
    }

    public void setBirthPlaceBirthday(String birthPlaceBirthday) {
        this.birthPlaceBirthday = birthPlaceBirthday;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getRtrw() {
        return rtrw;
    }

    public void setRtrw(String rtrw) {
        this.rtrw = rtrw;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * 复制识别结果里的全部文字字段。
     */
    public void addCardText(InternationIDCardText info) {
        // No setAccessible call is needed, because reflection runs from inside the class that
        // declares these private fields.
        try {
            // getDeclaredFields lists only this class's own fields, so subclass fields such as the
            // bitmaps in InternationIDCardInfo are never copied.
            for (Field field : InternationIDCardText.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // Copies every value, nulls included, so fields that are empty in the source
                    // overwrite this object's values. A null info makes field.get throw
                    // NullPointerException.
                    field.set(this, field.get(info));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
