/*
 * Hosts a single SurfaceView and lays it out to a fixed camera-preview aspect ratio. The view
 * takes whatever size the parent's measure specs allow. On a layout with changed bounds, FIT_WIDTH
 * (the default) makes the surface full width with a height of width * 16 / 9. FIT_HEIGHT insets it
 * 60dp on each side with a height of 4/3 of the remaining width. The surface may extend past the
 * view's own height.
 */
package com.belleria.faceu.sdk.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.scanner.CardScanner;

public class Preview  extends ViewGroup {

    private static final String TAG = "Preview";
    private Context mContext;
    // 预览界面的高宽
    private int mPreviewHeight;
    private int mPreviewWidth;
    /*
    *屏幕显示类型
    */
    public static final int FIT_HEIGHT = 0;// 填充高度
    public static final int FIT_WIDTH = 1;// 填充宽度

    private int fitType = FIT_WIDTH;

    public Preview(Context context) {
        this(context, null);
    }

    public Preview(Context context, AttributeSet attrs) {
        this(context, attrs, CardScanner.mPreviewWidth, CardScanner.mPreviewHeight);
    }

    /**
     * The surface is created here and is the only child added.
     */
    public Preview(Context context, AttributeSet attrs, int previewHeight, int previewWidth) {
        super( context, attrs );
        mContext = context;
        mPreviewHeight = previewHeight;
        mPreviewWidth = previewWidth;
        mSurfaceView = new SurfaceView( context );
        addView( mSurfaceView );
    }

    /**
     * The new type takes effect only on the next onLayout call whose bounds changed.
     */
    public void setFitType(int fitType) {
        this.fitType = fitType;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public SurfaceHolder getSurfaceHolder() {
        try {
            // If getHolder throws, the method returns null instead.
            return getSurfaceView().getHolder();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw( canvas );
        // Fills opaque red behind the surface.
        canvas.drawARGB( 255, 255, 0, 0 );
    }

    SurfaceView mSurfaceView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the spec size under EXACTLY, the suggested minimum capped at the
        // spec size under AT_MOST, and the minimum itself under UNSPECIFIED.
        setMeasuredDimension( resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec ),
                resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec ) );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ZQLog.i(TAG, "onLayout:  left="+l + "  top="+t + "  right="+r+"  bottom="+b);
        // Layout is skipped when the bounds have not changed, so repeated passes keep the surface
        // where it is.
        if (changed && getChildCount() > 0) {
            final int width = r - l;
            int previewHeight;
            if (fitType != FIT_HEIGHT) {
                // Example: width 1080 gives a height of 1920.
                previewHeight = width * 16 / 9;
                // child coordinates are relative to this view
                mSurfaceView.layout(0, 0, width, previewHeight );
            } else {
                // Example: width 1080 at density 3 gives 1080 - 360 = 720, times 4/3 = 960; the
                // surface spans x from 180 to 900.
                previewHeight =  (width - dip2px(mContext, 120)) * 4 / 3;
                mSurfaceView.layout(dip2px(mContext, 60), 0, width - dip2px(mContext, 60), previewHeight );
            }

        }

    }
    public static int dip2px(Context context, float dpValue) {
        // Converts dp to pixels, rounded to the nearest pixel for positive values.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
