/*
 * Draws a horizontal row of numbered circles from 1 to length, which works as a step indicator.
 * Circles before index are blue and the rest are gray. Each circle's diameter equals the view
 * height, the circles are spaced 80dp apart, and a short white line joins neighbours. When the row
 * fits, it is centred. Otherwise it is shifted so the current circle sits in the middle, clamped
 * so neither end of the row leaves a gap. setLength and setIndex trigger a redraw.
 */
package com.belleria.faceu.sdk.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class NumberView extends View {
    private int length = 0;
    private int index = 0;
    private int firstX = 0;
    /**
     * firstX is reused in onDraw as the x of the centre of the circle currently being drawn.
     */
    private int offsetX = 0;
    private int padding = 50;
    private int size = 30;

    Paint paint;
    private int color_blue;
    private int color_white;
    private int color_gray;
    private LinearGradient mLinearGradient;
    private Context mContext;

    public NumberView(Context context) {
        this(context, null);
    }

    public NumberView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0);
        paint.setTextAlign(Paint.Align.CENTER);
        color_blue = Color.parseColor("#12ADDD");
        color_white = Color.parseColor("#ffffff");
        color_gray = Color.parseColor("#cfcfcf");
        //创建线性渐变
        mLinearGradient = new LinearGradient( 0, 0, getMeasuredWidth(), 0, new int[] { 0xFF4BA7E4,
                0xFF5CD0CF }, null, Shader.TileMode.REPEAT );
    }

    public void setLength(int length) {
        this.length = length;
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        // index may equal length, which marks every circle as done. Unchanged values are ignored
        // to avoid a redraw.
        if (index > length) {
            return;
        }
        if (index == this.index) {
            return;
        }
        this.index = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (length == 0) {
            return;
        }
        // size is the circle diameter; padding is the gap between neighbouring circle edges.
        size = getHeight();
        padding = dip2px(mContext, 80);
        // the total width need the number's count
        int length_view_width = (size + padding) * (length - 1) + size;
        int index_current = (size + padding) * index;
        // distance of the first box X to left position
        if (length_view_width > getWidth()) {
            // The first circle's centre is placed so that the current circle's centre, firstX +
            // index_current, lands at width / 2.
            firstX = getWidth() / 2 - index_current;
            // Clamp so the first circle's left edge does not move right of x = 0.
            if (firstX > size / 2) {
                firstX = size / 2;
            } else if (firstX - size / 2 + length_view_width < getWidth()) {
                // Pins the last circle's right edge to the view's right edge. Example: width 1000,
                // total 1120, index 3 gives firstX = -70, and the last centre is -70 + 1020 = 950.
                firstX = getWidth() - length_view_width + size / 2;
            }
        } else {
            // Centre the row; width 1200 and total 1120 give 40, plus a 50 radius, so firstX = 90.
            firstX = (getWidth() - length_view_width) / 2;
            firstX = firstX + size / 2;
        }

        for (int i = 0; i < length; i++) {
            // Circles wholly off-screen are skipped, but firstX still advances below.
            if (firstX + size / 2 < 0 || firstX - size / 2 > getWidth()) {
            } else {
                // draw the circle
                paint.setColor(color_blue);
                canvas.drawCircle(firstX, size / 2, size / 2, paint);
                if (i >= index) {
                    paint.setColor(color_gray);
                }
                // The circle is drawn blue first and repainted gray from index onward.
                canvas.drawCircle(firstX, size / 2, size / 2, paint);

                paint.setTextSize(size - 15);
                //draw the line
                if (i < length - 1) {
                    paint.setColor(color_white);
                    // The connector is 60 px long and centred in the gap, whose middle is firstX +
                    // size / 2 + padding / 2.
                    canvas.drawLine(firstX + size / 2 + padding / 2 - 30, size / 2,
                            firstX + size / 2 + padding / 2 + 30, size / 2, paint);
                }

                if (i < index) {
                    paint.setColor(color_gray);
                } else {
                    paint.setColor(color_blue);
                }

                Paint.FontMetrics fm = paint.getFontMetrics();
                // 调整字体位置
                float text_height = fm.bottom - fm.top;
                float padding_buttom = (size - text_height) / 2;
                // The baseline centres the text's top-to-bottom box vertically within the circle.
                float baseY = size - padding_buttom - fm.bottom;
                //draw the number
                paint.setColor(color_white);
                canvas.drawText((i + 1) + "", firstX, baseY, paint);
            }
            // Step to the next circle's centre, one diameter plus one gap further right.
            firstX = size + padding + firstX;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
