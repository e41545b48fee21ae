/*
 * Shows a centered text as the whole screen. Tapping it opens ViVoActivity with a nested bundle
 * under "key" holding visit=1. It then finishes, so Back from the main screen doesn't return here.
 */
package com.valrotec.welecome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valrotec.ViVoActivity;
import com.mimi6612.R;

/**
 * 欢迎页：点击后回到主界面，不再显示欢迎页
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(22);
		view.setText(R.string.welcome_msg);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("visit", 1);
				Intent it = new Intent(WelcomeActivity.this, ViVoActivity.class);
				it.putExtra("key", b);
				startActivity(it);
				finish();
			}
		});
		setContentView(view);
	}
}
