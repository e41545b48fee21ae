/*
 * Builds the More tab as a list of four entries, each a title string with the same icon, and opens
 * the matching screen on tap. TITLES and SCREENS are parallel arrays: the row at position i
 * launches SCREENS[i], so both must keep the same length and order. It reuses the chongzhilist
 * layout and shows that layout's centre title with the More label.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.SettingActivity;
import com.mimi6612.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 更多页：充值、资费说明、绑定手机与设置
 */
public class HomeActivity extends Activity {

	private static final int[] TITLES = { R.string.chongzhi_zhcz,
			R.string.app_chargeintro, R.string.bangding_title, R.string.app_setting };
	private static final Class<?>[] SCREENS = { ChongZhiListActivity.class,
			ChargeIntroActivity.class, BangDingActivity.class, SettingActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);
		TextView title = (TextView) findViewById(R.id.index_center_tx2);
		title.setText(R.string.bar_more);
		title.setVisibility(View.VISIBLE);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < TITLES.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(TITLES[i]));
			map.put("img", R.drawable.more);
			list.add(map);
		}
		CornerListView listView = (CornerListView) findViewById(R.id.chongzhi_list);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.more_list_item,
				new String[] { "title", "img" }, new int[] { R.id.title, R.id.img }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position maps straight into SCREENS; a title added without a screen would throw
				// ArrayIndexOutOfBoundsException when its row is tapped.
				startActivity(new Intent(HomeActivity.this, SCREENS[position]));
			}
		});
	}
}
