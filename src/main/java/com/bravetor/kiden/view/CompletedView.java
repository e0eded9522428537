/*
 * Draws a circular progress indicator: a filled inner circle, a full background ring around it,
 * and a colored arc for the progress. The constructor reads sizes and colors from the
 * TasksCompletedView styleable attributes, and initVariable then builds the paints from them.
 * setProgress stores a value measured against a fixed total of 100 and requests a redraw from any
 * thread, and onDraw centers everything on the view each time.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravetor.kiden.R;

public class CompletedView extends View {

    /**当前进度**/
    private int mProgress;
    /**总值**/
    private int mTotalProgress = 100 ;
    /**内圆半径**/
    private float mRadius;
    /**圆环宽度**/
    private float mStrokeWidth;
    /**圆环颜色**/
    private int mRingColor;
    /**圆环背景色**/
    private int mRingBgColor;
    /**圆环半径**/
    private float mRingRadius;
    /**环内圆点  xy**/
    private int mXCenter;
    private int mYCenter;

    private Paint mCirclePaint;

    private Paint mRingPaint;

    private Paint mRingPaintBg;

    private Paint mTextPaint;
    /**
     * 环内圆颜色
     */
    private int mCircleColor;
    /**
     * 字的高度
     */
    private float mTxtHeight;
    /**
     * 字的宽度
     */
    private float mTxtWidth;

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before initVariable, because the paints copy the colors and
        // stroke width when they are created; later changes to those fields would not reach the
        // paints.
        initAttrs(context, attrs);

        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TasksCompletedView, 0, 0);
        // Defaults are a radius of 80 px, a stroke of 10 px, and white for all colors.
        mRadius = typedArray.getDimension(R.styleable.TasksCompletedView_tc_radius, 80);
        mStrokeWidth = typedArray.getDimension(R.styleable.TasksCompletedView_tc_strokeWidth, 10);
        mCircleColor = typedArray.getColor(R.styleable.TasksCompletedView_tc_circleColor, Color.WHITE);
        mRingColor = typedArray.getColor(R.styleable.TasksCompletedView_tc_ringColor, Color.WHITE);
        mRingBgColor = typedArray.getColor(R.styleable.TasksCompletedView_tc_ringBgColor, Color.WHITE);
        // The ring's center line sits half a stroke outside the inner circle, so the stroke's
        // inner edge touches it. With the defaults, 80 + 10 / 2 gives 85.
        mRingRadius = mRadius + mStrokeWidth / 2 ;
    }

    private void initVariable() {

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaintBg = new Paint();
        mRingPaintBg.setAntiAlias(true);
        mRingPaintBg.setColor(mRingBgColor);
        mRingPaintBg.setStyle(Paint.Style.STROKE);
        mRingPaintBg.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mRingColor);
        // Text size is half the inner radius, which is 40 px with the default radius.
        mTextPaint.setTextSize(mRadius / 2);

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The center is recomputed on every draw, so the drawing follows any change in the view's
        // size.
        mXCenter = getWidth() / 2 ;
        mYCenter = getHeight() / 2 ;

        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

        RectF oval = new RectF();
        // The oval is the square bounding the ring's center line, with a side of 2 * mRingRadius.
        oval.left = (mXCenter - mRingRadius);
        oval.top = (mYCenter - mRingRadius);
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);

        canvas.drawArc(oval, 0, 360, false, mRingPaintBg);
        // Zero or negative progress draws only the background ring.
        if (mProgress>0) {
            RectF oval2 = new RectF();
            oval2.left = (mXCenter - mRingRadius);
            oval2.top = (mYCenter - mRingRadius);
            oval2.right = mRingRadius * 2 + (mXCenter - mRingRadius);
            oval2.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);

            // The arc starts at -90 degrees (the top) and sweeps clockwise by progress / 100 of a
            // turn, so progress 25 gives a 90 degree sweep. The float cast keeps integer division
            // from truncating the fraction to 0.
            canvas.drawArc(oval2, -90, (float) mProgress / mTotalProgress * 360, false, mRingPaint);
        }


    }

    public void setProgress(int progress) {
        mProgress = progress;
        // postInvalidate lets callers on a worker thread trigger the redraw.
        postInvalidate();
    }

}
