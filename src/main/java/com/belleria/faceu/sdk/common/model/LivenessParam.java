/*
 * Liveness settings with defaults of three actions, no saved action images and a candidate list
 * holding all five actions. Callers change them through setters or by clearing the list and adding
 * actions back, and toString prints all three values for logging.
 */
package com.belleria.faceu.sdk.common.model;

import com.belleria.faceu.sdk.common.inf.LivenessOperation;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 活体参数：动作个数、可选动作(0眨眼 1微笑 2左转 3右转 6摇头)、是否保存动作图
 */
public class LivenessParam {
    private int mActionNum = 3;
    private boolean mSaveActionImage = false;
    /**
     * The list is wrapped in a new ArrayList because a bare Arrays.asList result is fixed-size and
     * would reject clear and add.
     */
    private ArrayList<Integer> mSpecifiedActions = new ArrayList<>(Arrays.asList(LivenessOperation.ACTION_BLINK, LivenessOperation.ACTION_FACE_TO_LEFT, LivenessOperation.ACTION_FACE_TO_RIGHT, LivenessOperation.ACTION_SWING_HEAD, LivenessOperation.ACTION_SMILE));

    public static LivenessParam getDefaultLivenessParam() {
        return new LivenessParam();
    }

    public int getActionNum() {
        return mActionNum;
    }

    public void setActionNum(int actionNum) {
        mActionNum = actionNum;
    }

    public boolean isSaveActionImage() {
        return mSaveActionImage;
    }

    public void setSaveActionImage(boolean saveActionImage) {
        mSaveActionImage = saveActionImage;
    }

    /**
     * Returns the internal list itself, so any change the caller makes to it alters this object.
     */
    public ArrayList<Integer> getSpecifiedActions() {
        return mSpecifiedActions;
    }

    public void clearSpecifiedActions() {
        mSpecifiedActions.clear();
    }

    /**
     * Accepts any int and keeps duplicates.
     */
    public void addSpecifiedAction(int action) {
        mSpecifiedActions.add(action);
    }

    @Override
    public String toString() {
        return "LivenessParam{actionNum=" + mActionNum + ", saveActionImage=" + mSaveActionImage + ", actions=" + mSpecifiedActions + "}";
    }
}
