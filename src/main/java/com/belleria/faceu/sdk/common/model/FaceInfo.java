/*
 * Mutable record of one frame's face detection result, exposed as public fields; errorString
 * starts empty rather than null.
 */
package com.belleria.faceu.sdk.common.model;

/**
 * 单帧人脸检测结果：人脸框(faceX, faceY, faceSize 为正方形边长)及耗时(ms)
 */
public class FaceInfo {
    public boolean hasFace;
    public boolean isFaceToScreen;
    public int faceX;
    public int faceY;
    public int faceSize;
    public String errorString = "";
    /** 相机帧间隔、调用间隔、算法耗时 */
    public int cameraTime;
    public int frameTime;
    public int useTime;
}
