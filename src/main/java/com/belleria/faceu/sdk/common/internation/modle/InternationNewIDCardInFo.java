/*
 * Plain holder for the name and ID number edited on the international info page; both stay null
 * until set.
 */
package com.belleria.faceu.sdk.common.internation.modle;

/**
 * 国际版信息页修改后的姓名和证件号。
 */
public class InternationNewIDCardInFo {

    private String newName;
    private String newIdNo;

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
}
