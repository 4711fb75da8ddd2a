/*
 * Draws a capture guide over a preview. The guide rectangle is shifted by the preview rectangle's
 * top-left corner and rotated about its own centre. Its edge is stroked, then everything outside
 * it is darkened with MASK_COLOR. Each setter stores its value and invalidates, so the next onDraw
 * uses the latest guide, offset, rotation and colour together.
 */
package com.belleria.faceu.sdk.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框遮罩: 引导框外半透明变暗, 框边用 guideColor 描边 (0 为不描边)
 */
public class OverlayView extends View {
    private static final int MASK_COLOR = 0x99000000;
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mGuide;
    /**
     * Starts as an empty rect, so the guide is drawn unshifted until setCameraPreviewRect is
     * called.
     */
    private Rect mPreviewRect = new Rect();
    private int mRotation;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 density-independent pixels, scaled to physical pixels here.
        mGuidePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setGuideColor(int color) {
        // A colour of 0 is fully transparent, so the stroke draws nothing while the mask is still
        // applied.
        mGuidePaint.setColor(color);
        invalidate();
    }

    /**
     * 预览区域; 引导框按其左上角偏移
     */
    public void setCameraPreviewRect(Rect rect) {
        mPreviewRect = rect;
        invalidate();
    }

    /**
     * 引导框 (屏幕像素) 与绕框中心的旋转角度
     */
    public void setGuideAndRotation(Rect guide, int rotation) {
        mGuide = guide;
        mRotation = rotation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn, not even the mask, until a guide has been set.
        if (mGuide == null) {
            return;
        }
        // The guide is copied so the offset below never changes the caller's rect. For example,
        // guide (10, 20, 110, 120) with a preview top-left of (0, 50) becomes (10, 70, 110, 170).
        Rect frame = new Rect(mGuide);
        frame.offset(mPreviewRect.left, mPreviewRect.top);
        canvas.save();
        // The rotation applies to both the stroke and the clip below, so the darkened area stays
        // aligned with the tilted frame.
        canvas.rotate(mRotation, frame.exactCenterX(), frame.exactCenterY());
        canvas.drawRect(frame, mGuidePaint);
        // A DIFFERENCE clip leaves only the area outside the frame drawable, so drawColor darkens
        // everything except the frame's interior.
        canvas.clipRect(frame, Region.Op.DIFFERENCE);
        canvas.drawColor(MASK_COLOR);
        canvas.restore();
    }
}
