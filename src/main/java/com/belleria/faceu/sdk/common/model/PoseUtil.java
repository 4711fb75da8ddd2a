/*
 * Factory that only wraps the Pose constructor and returns an unfinished pose.
 */
package com.belleria.faceu.sdk.common.model;

public class PoseUtil {
    public static Pose newPose(int type) {
        return new Pose(type);
    }
}
