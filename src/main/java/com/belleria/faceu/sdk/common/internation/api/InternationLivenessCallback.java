/*
 * Receives one order's liveness outcome: a score; a score with similarity; a score, similarity and
 * two status flags; or an error code and message.
 */
package com.belleria.faceu.sdk.common.internation.api;

public interface InternationLivenessCallback {

    public void notifyLivenessSuccess(String orderId, String livenessScore);

    public void notifyLivenessSuccess(String orderId, String livenessScore, String similary);

    public void notifyLivenessSuccess(String orderId, String livenessScore, String similary, boolean idStatus, boolean nameStatus);

    public void notifyLivenessFail(String orderId, String error_code, String message);

}
