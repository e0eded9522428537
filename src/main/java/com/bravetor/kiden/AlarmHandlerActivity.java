/*
 * Wakes the screen if it is off and shows a two-button notice dialog. The activity has no other
 * content, so all three ways out of the dialog (confirm, cancel, or dismissing it with back)
 * finish the activity.
 */
package com.bravetor.kiden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;

public class AlarmHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		getApplication();

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();// 如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。

		if (!isScreenOn) {
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			// The lock is released right after it is acquired, so it does not keep the screen lit.
			// The ACQUIRE_CAUSES_WAKEUP flag turns the screen on at the moment of acquiring.
			wl.acquire();
			wl.release();
		}
		
		AlertDialog.Builder bulider = new AlertDialog.Builder(this);
		bulider.setTitle("示例商店");
		bulider.setMessage("消息提示");
		bulider.setIcon(R.drawable.logo_update);
		bulider.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		bulider.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				finish();
			}
		});
		// Without this listener, closing the dialog with back would leave the empty activity on
		// screen.
		bulider.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		bulider.show();
	}
	
}
