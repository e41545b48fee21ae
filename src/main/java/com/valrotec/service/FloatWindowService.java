/*
 * Adds a small overlay button at the right edge of the screen while the service runs; tapping it
 * brings ViVoActivity forward. If adding the overlay fails, mFloatView is set to null so onDestroy
 * skips removeView. The window is not focusable, so key input still goes to the app underneath.
 */
package com.valrotec.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.valrotec.ViVoActivity;
import com.mimi6612.R;

/**
 * 桌面悬浮按钮：点击回到应用，停止服务时移除
 */
public class FloatWindowService extends Service {

	private WindowManager mWindowManager;
	private Button mFloatView;

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mFloatView = new Button(this);
		mFloatView.setText(R.string.float_tip);
		mFloatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(FloatWindowService.this, ViVoActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(it);
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		try {
			mWindowManager.addView(mFloatView, params);
		} catch (Exception e) {
			// 没有悬浮窗权限
			e.printStackTrace();
			mFloatView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFloatView != null) {
			mWindowManager.removeView(mFloatView);
			mFloatView = null;
		}
	}
}
