/*
 * Lists two recharge options and opens ChongZhiActivity for the one tapped. It passes a mode
 * number and title in a bundle under "KEY": 3 for the card option and 5 for flow recharge. Taps
 * are refused while no phone number is bound, which depends on onCreate loading user info into
 * Common first.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mimi6612.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChongZhiListActivity extends Activity {

	private TextView mTitileView;
	private long mLastSystime;

	private CornerListView mCornerListView;

	/**
	 * Builds rows from parallel arrays, with the count taken from the image array. For example,
	 * two images need at least two name ids, or reading a name throws.
	 */
	private SimpleAdapter getMenuAdapter(int[] imageResourceArray, int[] menuNameArray) {
		ArrayList<HashMap<String, Object>> mAList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < imageResourceArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(menuNameArray[i]));
			map.put("img", imageResourceArray[i]);
			mAList.add(map);
		}
		return new SimpleAdapter(this, mAList, R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);

		// Loads the saved user details into Common before the click handler reads
		// Common.iMyPhoneNumber.
		Common.getUserInfo(ChongZhiListActivity.this);

		initView();
		bindData();
		initListener();
	}

	private void initView() {
		mTitileView = (TextView) findViewById(R.id.index_center_tx2);
		mTitileView.setText(R.string.chongzhi_zhcz);
		mTitileView.setVisibility(View.VISIBLE);

		mCornerListView = (CornerListView) findViewById(R.id.chongzhi_list);
	}

	private void bindData() {

		int[] menu_image_array = { R.drawable.yaloeka, 
										R.drawable.yaloeka
								};

		// Row order must match the click switch: position 0 is the card option (type 3) and
		// position 1 is flow recharge (type 5).
		mCornerListView.setAdapter(getMenuAdapter(menu_image_array, new int[] { R.string.app_chongzhika_3, 
																		R.string.chongzhi_flow_recharge
	}));
	}

	private void initListener() {
		mCornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
										View view, int position, long id) {
				if (Common.iMyPhoneNumber.length() == 0) {
					Toast.makeText(ChongZhiListActivity
									.this, R.string.app_tip_bangding, Toast.LENGTH_SHORT).show();
				} else {
					// Positions other than 0 and 1 keep type 3 with a null name.
					int miType = 3;
					String mName = null;
					// name
					switch (position) {
					case 0:
						miType = 3;
						mName = getString(R.string.app_chongzhika_3);
						break;
					case 1:
						miType = 5;
						mName = getString(R.string.chongzhi_flow_recharge);
						break;
					}

					// bundle
					Bundle mBundle = new Bundle();
					mBundle.putInt("TYPE", miType);
					mBundle.putString("NAME", mName);
					Intent it = new Intent();
					// Nested under "KEY" because ChongZhiActivity.initVarible reads TYPE and NAME
					// from that bundle.
					it.putExtra("KEY", mBundle);
					it.setClass(ChongZhiListActivity.this, ChongZhiActivity.class);

					startActivity(it);

				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the adapter each time the screen comes back to the front. On first launch this
		// follows the bindData call in onCreate.
		bindData();
	}

}
