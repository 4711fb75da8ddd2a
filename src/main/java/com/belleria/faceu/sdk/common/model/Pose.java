/*
 * Pairs a fixed action type with a mutable completion flag that stays false until setSuccess is
 * called.
 */
package com.belleria.faceu.sdk.common.model;

/**
 * 一个活体动作及其是否完成
 */
public class Pose {
    private final int mType;
    private boolean mSuccess;

    public Pose(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
