/*
 * Draws a circular button: an outline ring in roundColor with a white disc inside, and, once
 * setProgress turns it on, a heavier ring plus an arc in roundProgressColor that grows clockwise
 * from the top in proportion to mProgress over Max. onDraw stores a fresh Paint and the canvas in
 * fields, and drawSideCircle must run before drawProgressCircle because it computes the centre and
 * radius the arc uses. setProgress redraws through postInvalidate, so it can be called off the UI
 * thread.
 */
package com.bravetor.kiden.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravetor.kiden.R;

public class RoundProgressButton extends View {
    private Paint mPaint;
    private Canvas mCanvas;
    private int roundColor;
    private int roundProgressColor;
    /**
     * Upper bound for progress; the arc sweep divides by it.
     */
    private int Max;
    private int mProgress;
    private float roundWidth;
    private int mCenter, mRadius;
    private boolean isVisiable;

    public RoundProgressButton(Context context) {
        this(context, null);
    }

    public RoundProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressButton(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = null;
        mCanvas = null;
        Max = 100;
        mProgress = 0;
        roundWidth = 0;
        mCenter = 0;
        mRadius = 0;
        isVisiable = false;

        // Defaults: max 100, ring colour red, progress colour green, ring width 5.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundButton);
        roundColor = mTypedArray.getColor(R.styleable.RoundButton_rb_roundColor, Color.RED);
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundButton_rb_roundProgressColor, Color.GREEN);
        Max = mTypedArray.getInteger(R.styleable.RoundButton_rb_max, 100);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundButton_rb_roundWidth, 5);
        
        mTypedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredViewSize(widthMeasureSpec), measuredViewSize(heightMeasureSpec));
    }

    /**
     * Honours an exact size, otherwise asks for 120 px, cut to the available space under AT_MOST:
     * AT_MOST 100 gives 100, UNSPECIFIED gives 120.
     */
    private int measuredViewSize(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int resultSize;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
            	resultSize = specSize;
                break;
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(120, specSize);
                break;
            default:
                resultSize = 120;
                break;
        }
        return resultSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint = new Paint();
        mCanvas = canvas;
        drawSideCircle();
        drawProgressCircle();
    }
    /**
     * Uses half the width for both coordinates, so the circles are centred only in a square view.
     * With width 120 and roundWidth 5, centre is 60 and radius is 57 after truncating 57.5, so the
     * white disc has radius 47.
     */
    private void drawSideCircle() {
        int centre = getWidth() / 2 ;
        int radius = (int) (centre - roundWidth / 2); // 画圆圈的半径
        mCenter = centre;
        mRadius = radius;
        mPaint.setColor(roundColor); // 设置圆圈的颜色
        mPaint.setAntiAlias(true); // 设置定点圆滑抗锯齿
        mPaint.setStyle(Paint.Style.STROKE); // 空心
        mPaint.setStrokeWidth(roundWidth / 3); // 设置圆圈的宽度
        mCanvas.drawCircle(centre, centre, radius, mPaint); // 画出圆圈

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        mCanvas.drawCircle(mCenter, mCenter, mRadius - 10, mPaint);
    }

    /**
     * Paints nothing until setProgress has passed true for visiable; it reuses the paint and
     * centre left by drawSideCircle.
     */
    public void drawProgressCircle() {
    	if(isVisiable){
	        mPaint.setColor(roundColor); // 设置圆弧的颜色
	        mPaint.setAntiAlias(true);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeWidth(roundWidth - 20);
	        mCanvas.drawCircle(mCenter, mCenter, mRadius, mPaint);
	
	        mPaint.setColor(roundProgressColor);
	        mPaint.setStrokeWidth(10);
	        mPaint.setAntiAlias(true); // 设置定点圆滑抗锯齿
	
	
	        // The arc's bounding square reaches 45 px past the ring radius on every side.
	        RectF oval = new RectF(mCenter - mRadius - 45,
	                mCenter - mRadius - 45,
	                mCenter + mRadius + 45,
	                mCenter + mRadius + 45);
	        mPaint.setStyle(Paint.Style.STROKE);
	        // Integer sweep: progress 25 of 100 gives 90 degrees, starting at -90, which is the
	        // top.
	        mCanvas.drawArc(oval, -90, 360 * mProgress / Max, false, mPaint);
    	}
    }

    /**
     * Rejects negative values, clamps values above Max, and stores the flag that decides whether
     * drawProgressCircle paints anything.
     */
    public synchronized void setProgress(int progress, boolean visiable) {
        // 判断进度是否小于0
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > Max) {
            progress = Max;
        }
        if (progress <= Max) { // 当进度小于等于最大时
            mProgress = progress;
            postInvalidate();

        }
        isVisiable = visiable;
    }
}
