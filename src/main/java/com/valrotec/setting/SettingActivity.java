/*
 * Shows the preference screen built from R.xml.setting and calls Common.getUserInfo each time it
 * is left. The tests rely on this: they change zone in the screen, pause it, and then expect the
 * next call to use the new zone.
 */
package com.valrotec.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valrotec.Common;
import com.mimi6612.R;

/**
 * 设置：自动接听、区号、号码显示与桌面悬浮按钮
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Common.getUserInfo(this);
	}
}
