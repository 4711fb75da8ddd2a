/*
 * Paints a white mask over the whole view except a circular hole, then draws a bitmap centred on
 * that hole. The circle is centred horizontally, its centre sits 60dp above the half-width mark,
 * and its radius is half the width minus 60dp, so its top touches the view's top edge. initBitmap
 * chooses the bitmap and its drawn size: 65dp square, or an empty rectangle that draws nothing.
 * The constructor passes an empty rectangle, so no icon is visible until initBitmap is called with
 * emptyRect false.
 */
package com.belleria.faceu.sdk.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.belleria.faceu.sdk.common.R;

public class FaceCircleView extends View {
    private Paint mPaint;
    private Paint mBitPaint;

    private Context mContext;
    private Resources mResources;
    private Bitmap mBitmap;
    private Rect mSrcRect;
    private Rect mDestRect;

    public FaceCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mResources = getResources();
        initPaint();
        initBitmap(R.drawable.ic_action_suceess, true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());//设置个新的长方形，扫描测量
        canvas.clipRect(rectF);//剪裁
        Path path = new Path();
        // Example: width 1080 px at density 3 gives 60dp = 180 px, so the centre is (540, 360) and
        // the radius is 360.
        path.addCircle(getMeasuredWidth() / 2, getMeasuredWidth() / 2 - dip2px(mContext, 60), getMeasuredWidth() / 2 - dip2px(mContext, 60), Path.Direction.CCW);//画个圆
        // DIFFERENCE removes the circle from the clip, so drawColor only paints the area outside
        // the hole.
        canvas.clipPath(path, Region.Op.DIFFERENCE);//和上面的矩形扫描，设置差异显示
        canvas.drawColor(Color.parseColor("#ffffff"));
        // Restoring here drops the circular clip, so the bitmap is not cut by it.
        canvas.restore();
        canvas.save();
        // mDestRect starts at (0,0), so this translation puts its centre on the circle's centre; a
        // 65dp icon at density 3 is 195 px and is shifted to x = 540 - 97 = 443.
        canvas.translate(getMeasuredWidth() / 2 - mDestRect.width() / 2, getMeasuredWidth() / 2 - dip2px(mContext, 60) - mDestRect.height() / 2);
        canvas.drawBitmap(mBitmap, mSrcRect, mDestRect, mBitPaint);
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitPaint.setFilterBitmap(true);
        mBitPaint.setDither(true);
    }

    public void initBitmap(int resId, boolean emptyRect) {
        // The resource must be a BitmapDrawable, or the cast throws ClassCastException.
        mBitmap = ((BitmapDrawable) mResources.getDrawable(resId)).getBitmap();
        int originWidth = mBitmap.getWidth();
        mSrcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        if (!emptyRect) {
            mDestRect = new Rect(0, 0, dip2px(mContext, 65), dip2px(mContext, 65));
        } else {
            // A zero-size destination makes drawBitmap draw nothing, which hides the icon.
            mDestRect = new Rect(0, 0, 0, 0);
        }
        invalidate();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 65dp at
        // density 2.75 is 178.75, which becomes 179.
        return (int) (dpValue * scale + 0.5f);
    }
}
