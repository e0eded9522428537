/*
 * Draws a horizontal two-thumb range selector and lets the user drag either thumb along a track
 * inset 50 pixels from each edge. Thumb positions are read from and written back to
 * FilterBean.newInstance(), so they carry over between layouts, and every drag step reports the
 * range to the OnChangeListener. onLayout must run before touches or drawing make sense, since it
 * sets the track bounds.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravetor.kiden.bean.FilterBean;

public class ChooseAgeView extends View {
    private float leftX;
    private float rightX, width;
    private float startLeftX, startRightX;
    private float circleY;
    /**
     * Thumb radius in pixels; also half the side of the square hit box in isTouchCircle.
     */
    private static final float CIRCLE_R = 25;
    private static final int TOUCH_LEFT = 0;
    private static final int TOUCH_RIGHT = 1;
    private static final int TOUCH_NONE = 2;
    private final float PADDING = 50;
    private int touchWho;
    private float endX;
    private OnChangeListener listener;


    public ChooseAgeView(Context context) {
        this(context, null);
    }

    public ChooseAgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchWho = TOUCH_NONE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // 左边坐标，取默认值
        // 右边坐标，默认值为控件宽度 - padding
        leftX = FilterBean.newInstance().getLeftX();

        // Right end of the track; with a 600-pixel wide view it is 550.
        endX = getWidth() - PADDING;
        // A stored right position of 0 means none has been saved yet, so the right thumb starts at
        // the track end.
        if (FilterBean.newInstance().getRightX() == 0) {
            FilterBean.newInstance().setRightX(endX);
        }
        rightX = FilterBean.newInstance().getRightX();

        startLeftX = PADDING;
        startRightX = endX;
        // Track length: for a 600-pixel view, 550 − 50 = 500, passed to the listener with every
        // change.
        width = startRightX - PADDING;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // 取控件高度的一半
        circleY = getHeight() / 2;
        initView(canvas);
        super.onDraw(canvas);
    }

    private void initView(Canvas canvas) {
        Log.e("cz", "initView:" + leftX + "-" + rightX);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#eeeeee"));
        paint.setStrokeWidth(5f);
        canvas.drawLine(PADDING, circleY, getWidth() - PADDING, circleY, paint);
        paint.setColor(Color.parseColor("#0000ab"));
        // Draws the selected range over the grey track, then each thumb as a white fill with a
        // one-pixel grey outline.
        canvas.drawLine(leftX, circleY, rightX, circleY, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(leftX, circleY, CIRCLE_R, paint);
        canvas.drawCircle(rightX, circleY, CIRCLE_R, paint);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(leftX, circleY, CIRCLE_R, paint);
        canvas.drawCircle(rightX, circleY, CIRCLE_R, paint);
    }

    /**
     * Moves both thumbs from outside and redraws; unlike dragging, it does not save the positions
     * to FilterBean or notify the listener.
     */
    public void changeView(float extentLeft, float extentRight) {
        leftX = extentLeft;
        rightX = extentRight;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 是否触摸左侧小球
                if (isTouchCircle(CIRCLE_R, leftX, circleY, event.getX(), event.getY())) {
                    touchWho = TOUCH_LEFT;
                }
                // 是否触摸右侧小球
                else if (isTouchCircle(CIRCLE_R, rightX, circleY, event.getX(), event.getY())) {
                    touchWho = TOUCH_RIGHT;
                } else {
                    touchWho = TOUCH_NONE;
                }
                // Consuming ACTION_DOWN is what makes the view receive the following ACTION_MOVE
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // 如果触摸左侧，不得超出右侧
                if (touchWho == TOUCH_LEFT) {
                    // A move outside [PADDING, rightX) leaves the thumb where it last was rather
                    // than clamping it, so the two thumbs never cross.
                    if (event.getX() >= PADDING && event.getX() < rightX) {
                        leftX = event.getX();
                    }
                    invalidate();
                    FilterBean.newInstance().setLeftX(leftX);
                    FilterBean.newInstance().setRightX(rightX);
                    // Called on every move of a grabbed thumb, so setOnChangeListener must be
                    // called before any drag.
                    listener.change(startLeftX, leftX, startRightX, rightX, width);
                    return true;
                }
                // 如果触摸右侧，不得超出左侧
                else if (touchWho == TOUCH_RIGHT) {
                    // Mirror of the left rule: the right thumb stays within (leftX, endX].
                    if (event.getX() > leftX && event.getX() <= endX) {
                        rightX = event.getX();
                    }
                    invalidate();
                    FilterBean.newInstance().setLeftX(leftX);
                    FilterBean.newInstance().setRightX(rightX);
                    listener.change(startLeftX, leftX, startRightX, rightX, width);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 取消触摸事件
                if (touchWho != TOUCH_NONE) {
                    touchWho = TOUCH_NONE;
                }
                // Positions are saved on release even when no thumb was grabbed.
                FilterBean.newInstance().setLeftX(leftX);
                FilterBean.newInstance().setRightX(rightX);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isTouchCircle(float r, float circleX, float circleY, float touchX, float touchY) {
        // Tests a square of side 2r centred on the thumb, not the circle itself.
        return touchX >= (circleX - r) && touchX <= (circleX + r) && touchY >= (circleY - r) && touchY <= (circleY + r);
    }

   public void setOnChangeListener(OnChangeListener listener){
        this.listener = listener;
   }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnChangeListener{

        void change(float startLeft, float left, float startRight, float right, float width);
    }
}
