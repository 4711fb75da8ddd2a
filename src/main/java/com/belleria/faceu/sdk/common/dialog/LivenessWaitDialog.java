/*
 * Adds nothing to InternationLivenessWaitDialog but a name for the domestic flow; the context goes
 * straight to it.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.content.Context;

import com.belleria.faceu.sdk.common.internation.dialog.InternationLivenessWaitDialog;

/**
 * 国内流程的等待框: 与海外的 InternationLivenessWaitDialog 是同一个 (context 须为 Activity)
 */
public class LivenessWaitDialog extends InternationLivenessWaitDialog {
    public LivenessWaitDialog(Context context) {
        super(context);
    }
}
