/*
 * Lets the user drag an image inside a bounded area and records where it was dropped. The
 * constructor stores the area's left and top offsets and its bottom limit, and reads the screen
 * size from a ShowChatPictureActivity context. While the finger moves, the view is laid out at the
 * new position clamped to that area. On release, the position is fixed with RelativeLayout
 * margins, and the offset from the area's corner plus the image bitmap is stored in
 * IServerAddress.map under the view id.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravetor.kiden.dynamic.ShowChatPictureActivity;
import com.bravetor.kiden.utils.IServerAddress;

import java.util.HashMap;

/**
 * 重写imageview类，实现移动图片
 */
public class MoveImageView extends ImageView {

	private int lastX = 0;  
    private int lastY = 0; 
	/**
	 * Static, so all instances share the size read by the most recent constructor.
	 */
	private static int screenWidth;// 屏幕的宽
    private static int screenHeight;// 屏幕的高
	private int left, top, right, bottom;//左，上，右，下的位置  
    private int moveleft,movetop,relahight;//移动画面（需要截取的图片）的左上角，下边y轴的坐标
	public MoveImageView(Context context, AttributeSet attrs,int moveleft,int movetop,int relahight) {
		super(context, attrs);
		//获取屏幕的宽与高
		WindowManager wm = ((ShowChatPictureActivity)context).getWindowManager();
		MoveImageView.screenHeight = wm.getDefaultDisplay().getHeight();
		MoveImageView.screenWidth = wm.getDefaultDisplay().getWidth();
		this.relahight = relahight;
		this.moveleft = moveleft;
		this.movetop = movetop;
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {  
        switch (event.getAction()) {  
         //手指按下，记录位置
         case MotionEvent.ACTION_DOWN:  
             // Raw coordinates are screen-based, so they stay stable while the view itself moves
             // under the finger.
             lastX = (int) event.getRawX();  
             lastY = (int) event.getRawY();  
             // 不拖动就抬起时，图片留在原处
             left = getLeft();
             top = getTop();
             break;  
         case MotionEvent.ACTION_MOVE:
	  		//移动后的位置
	      	int dx = (int) event.getRawX() - lastX;
	      	int dy = (int) event.getRawY() - lastY;
      		// Moves the view by the finger's change since the last event, then clamps each edge.
      		// For example, with moveleft 20, a left of 5 becomes 20 and right becomes 20 plus the
      		// width.
      		left = getLeft() + dx;
      		top = getTop() + dy;
      		right = getRight() + dx;
      		bottom = getBottom() + dy;
      		//当控件移动到超出左边、顶边、右边、底边时，特殊处理
      		if(left<moveleft){
      			left = moveleft;
      			right = left+ getWidth();
      		}
      		if(right>screenWidth-moveleft){
      			right = MoveImageView.screenWidth-moveleft;
      			left = right - getWidth();
      		}
      		if(top<movetop){
      			top = movetop;
      			bottom = top + getHeight();
      		}
      		// The bottom limit is relahight minus movetop, so the gap kept below the image equals
      		// the gap kept above it.
      		if(bottom>relahight-movetop){
      			bottom = relahight-movetop;
      			top = bottom - getHeight();
      		}
      		//根据坐标重画位置
      		layout(left, top, right, bottom);
			Log.e("location11","left:"+left+" top:"+top+" right:"+right+" bottom:"+bottom+" moveleft:"+moveleft+" movetop:"+movetop+"@@"+getId());
			//记录本次移动结束时位置
	      	lastX = (int) event.getRawX();
	      	lastY = (int) event.getRawY();
	      	break;
         case MotionEvent.ACTION_UP:  
        	//在手指抬起时，用布局参数固定图片位置
     		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
             // Margins taken from the last clamped position keep the view there after the next
             // layout pass, which would otherwise undo the layout() calls.
             params.leftMargin = left;
             params.topMargin = top;
             setLayoutParams(params);
             //获取截图图片信息
             HashMap<String,Object> map1 = new HashMap<String,Object>();
             //已有记录时先清除
             if(IServerAddress.map.get(this.getId())!=null){
            	 IServerAddress.map.remove(this.getId());
             }
            //图片相对移动画面水平方向的位置
             map1.put("left", left-moveleft);
             // The same map object is put after each field, so the entry ends up holding left, top
             // and img together. A left of 120 with moveleft 20 stores 100.
             IServerAddress.map.put(this.getId(), map1);
             //图片相对移动画面竖直方向的位置
             map1.put("top", top-movetop);
             IServerAddress.map.put(this.getId(), map1);
             //截图后的图片，用于拼接图片
             BitmapDrawable bd =  (BitmapDrawable)((ImageView)this.findViewById(this.getId())).getDrawable();
        	 map1.put("img", bd.getBitmap());
        	 IServerAddress.map.put(this.getId(), map1);
             break;  
    }  
  // Consuming every event keeps the move and up events coming to this view.
  return true;  
 }
}
