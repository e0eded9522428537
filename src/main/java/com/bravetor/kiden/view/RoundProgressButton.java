/*
 * Draws a round progress indicator: a thin outlined ring around a white filled disc and, once made
 * visible, a wider track ring with a colored arc that sweeps clockwise from the top. The
 * constructor reads the colors, the maximum and the ring width from styled attributes. onDraw
 * makes a new paint, keeps the canvas in a field, then calls the two draw helpers in order. The
 * helpers share the mCenter and mRadius values computed by the first. setProgress clamps and
 * stores the value and the visibility flag, then posts a redraw.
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

public class RoundProgressButton extends View {
    private Paint mPaint=null;
    private Canvas mCanvas=null;
    private int Max=100;   //进度最大值
    private int mProgress = 0; //设置进度
    private float roundWidth=0; //弧形宽度
    private  int mCenter=0; //绘制圆形的中心点
    private  int mRadius=0; //绘制圆形的半径
    private boolean isVisiable=false;
    private int roundColor;
    private int roundProgressColor;
    public RoundProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The ring width defaults to 5 px.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.RoundButton);
        roundColor = ta.getColor(R.styleable.RoundButton_rb_roundColor,Color.RED);
        roundProgressColor = ta.getColor(R.styleable.RoundButton_rb_roundProgressColor,Color.GREEN);
        Max = ta.getInteger(R.styleable.RoundButton_rb_max,100);
        roundWidth = ta.getDimension(R.styleable.RoundButton_rb_roundWidth,5);
        ta.recycle();
    }
    public RoundProgressButton(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public RoundProgressButton(Context context) {
        this(context,null);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* 设置自定义view的大小规则*/
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredViewSize(widthMeasureSpec),measuredViewSize(heightMeasureSpec));
    }

    /**
     * Keeps the spec size for EXACTLY, caps AT_MOST at 120 px and uses 120 px when UNSPECIFIED.
     * For example, an AT_MOST limit of 300 gives 120, and a limit of 90 gives 90.
     */
    private int measuredViewSize(int measureSpec) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode){
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                specSize = Math.min(120,specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                specSize = 120;
                break;
        }

        return specSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint = new Paint();//新建画笔
        mCanvas=canvas;
        //初始化圆形。然后判断是否绘制进度的圆弧
        drawSideCircle();
        //根据isVisiable来判断是否绘制进度指示
        drawProgressCircle();
    }

    //初始化圆形。设置白色
    private  void drawSideCircle(){
        // Half the width is used for both x and y. The radius is pulled in by half the ring width
        // so the stroke stays inside the view. For example, width 120 and roundWidth 30 give
        // center 60 and radius 45.
        mCenter = getWidth()/2; //获取view的中心坐标点
        //连接中心点老绘制圆形 关于圆环的内径和外径 实际上就是半径+-线宽/2
        mRadius = (int)(mCenter - roundWidth/2);//定义圆环的半径 暂时就用线宽
        mPaint.setColor(roundColor);//设置画笔颜色
        mPaint.setAntiAlias(true); //消除锯齿
        mPaint.setStyle(Paint.Style.STROKE);//线的模式
        mPaint.setStrokeWidth(roundWidth/3);//画笔线宽
        mCanvas.drawCircle(mCenter,mCenter,mRadius,mPaint);//通过参数。画一个圆环
        mPaint.setColor(Color.WHITE);//设置填充颜色
        mPaint.setStyle(Paint.Style.FILL); //填充模式
        mPaint.setStrokeWidth(1);//画笔线宽
        // The inner disc is 10 px smaller in radius than the ring.
        mCanvas.drawCircle(mCenter,mCenter,mRadius-10,mPaint);//通过参数。画一个实心圆
    }
    //当isVisiable为true时，绘制进度带颜色的圆环。
    public void drawProgressCircle(){
        if(isVisiable){
            mPaint.setColor(roundColor);//设置画笔颜色
            mPaint.setAntiAlias(true); //消除锯齿
            mPaint.setStyle(Paint.Style.STROKE);//线的模式
            mPaint.setStrokeWidth(roundWidth - 20);//画笔线宽
            mCanvas.drawCircle(mCenter,mCenter,mRadius,mPaint);//通过参数。画一个圆环
            mPaint.setColor(roundProgressColor);//设置画笔颜色
            mPaint.setStrokeWidth(10);//画笔线宽
            mPaint.setAntiAlias(true); //消除锯齿
            // The arc's bounding oval reaches 45 px past the ring radius on every side.
            RectF oval = new RectF(mCenter-mRadius-45,mCenter - mRadius - 45,
                    mCenter + mRadius + 45,mCenter + mRadius + 45);
            mPaint.setStyle(Paint.Style.STROKE);
            // The sweep uses integer math and starts at -90 degrees, which is the top. Progress 25
            // of 100 gives 90 degrees, a quarter circle. Progress 1 of 7 gives 360/7, truncated to
            // 51.
            mCanvas.drawArc(oval, -90, mProgress *360 /Max, false, mPaint);
        }
    }
    /**
     * Negative progress throws, and values above Max are clamped to Max. postInvalidate only
     * schedules the redraw, so the visibility flag set after it is in place when onDraw runs.
     */
    public synchronized void setProgress(int progress,boolean isVisiable   ) {
        if (progress < 0)
        {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > Max)
        {
            progress = Max;
        }
        if (progress <= Max)
        {
            mProgress = progress;
            postInvalidate();
        }
        this.isVisiable = isVisiable;
    }
}
