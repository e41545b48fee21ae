/*
 * Runs the dial tab. Keypad buttons append to numberTextView, the delete key trims one character,
 * and each text change toggles the call bar on the main activity. The call log list comes from
 * ViVoApplication, fills in the number on tap and is rebuilt on fresh_contact_ui broadcasts. If
 * advert_db holds type-9 adverts, their images replace the call log list. sumbitCall2 stores the
 * number and any matching contact name in Common before starting CallWaitActivity; the static
 * instance lets other classes reach the live activity.
 */
package com.valrotec;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.contacts.KaguPhones;
import com.valrotec.db.AdvertBaseHelper;
import com.mimi6612.R;

/**
 * 拨号页：拨号键盘、通话记录与拨号面板广告
 */
public class DialActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here, so an older
	 * activity's teardown cannot wipe a newer one.
	 */
	private static DialActivity instance;
	public TextView numberTextView;
	public LinearLayout mlayDial;
	public ListView mDiallogList;
	public LinearLayout mlayOval;

	private BroadcastReceiver mFreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bindCallLog();
		}
	};

	public static DialActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial);
		instance = this;
		numberTextView = (TextView) findViewById(R.id.dial_number);
		mlayDial = (LinearLayout) findViewById(R.id.dial_keypad);
		mDiallogList = (ListView) findViewById(R.id.dial_log_list);
		mlayOval = (LinearLayout) findViewById(R.id.dial_oval);
		// Must run after setContentView so the keypad's child views exist.
		bindKeys(mlayDial);
		numberTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text shows the call bar; deleting the last digit hides it again.
				showCallBar(s.length() > 0);
			}
		});
		mDiallogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes whatever list getCallLogData returns now, which matches the
				// rows only while it is the same list the adapter was built from.
				numberTextView.setText((String) ViVoApplication.getCallLogData()
						.get(position).get("number"));
			}
		});
		bindCallLog();
		loadAdert();
		registerReceiver(mFreshReceiver, new IntentFilter("fresh_contact_ui"),
				Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Recurses into nested layouts, so every Button at any depth, including the delete key, routes
	 * to onClick.
	 */
	private void bindKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup) {
				bindKeys((ViewGroup) v);
			} else if (v instanceof Button) {
				v.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		String number = numberTextView.getText().toString();
		// Delete on empty text does nothing; any other button appends its own label text to the
		// number.
		if (v.getId() == R.id.dial_delete) {
			if (number.length() > 0) {
				numberTextView.setText(number.substring(0, number.length() - 1));
			}
		} else {
			numberTextView.setText(number + ((Button) v).getText());
		}
	}

	/** 有号码时显示呼叫栏，隐藏标签栏 */
	private void showCallBar(boolean show) {
		// Does nothing while the main activity or its call bar is not available.
		ViVoActivity main = ViVoActivity.getInstant();
		if (main != null && main.mlayCallBar != null) {
			main.mlayCallBar.setVisibility(show ? View.VISIBLE : View.GONE);
			main.mlayMainTabGroup.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	private void bindCallLog() {
		mDiallogList.setAdapter(new SimpleAdapter(this, ViVoApplication.getCallLogData(),
				android.R.layout.simple_list_item_2, new String[] { "name", "number" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	/** 拨号面板广告（advert_db 类型 9） */
	private void loadAdert() {
		// If the stored database has a lower version than 8, AdvertBaseHelper.onUpgrade drops and
		// recreates the table and all stored adverts are lost.
		AdvertBaseHelper helper = new AdvertBaseHelper(this, "advert_db", null, 8);
		Cursor c = helper.queryByType(9);
		// Based on the row count alone, so any type-9 row makes it true.
		Common.iIsHasAD = c.getCount() > 0;
		while (c.moveToNext()) {
			byte[] data = c.getBlob(c.getColumnIndex("bitmap"));
			final String link = c.getString(c.getColumnIndex("url"));
			ImageView image = new ImageView(this);
			image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
			// A row without a url still shows its image but is not clickable.
			if (link != null) {
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				});
			}
			mlayOval.addView(image);
		}
		c.close();
		helper.close();
		// With adverts, the call log list is hidden and the advert strip shown in its place;
		// without adverts the layout's own visibility stays.
		if (Common.iIsHasAD) {
			mDiallogList.setVisibility(View.GONE);
			mlayOval.setVisibility(View.VISIBLE);
		}
	}

	/** 呼叫当前号码 */
	public void sumbitCall2() {
		String number = numberTextView.getText().toString();
		// Empty input shows a toast and starts nothing.
		if (number.length() == 0) {
			Toast.makeText(this, R.string.dial_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Common.iCallNumber = number;
		Common.iCallName = "";
		// Compares normalised numbers, so a contact saved as "+86 138-0000-0000" matches a dialled
		// "13800000000". The first match wins; no match leaves the name empty.
		for (KaguPhones phone : ViVoApplication.getContactList()) {
			if (phone.getPhoneNum() != null
					&& Common.analysePhoneNumber(phone.getPhoneNum()).equals(
							Common.analysePhoneNumber(number))) {
				Common.iCallName = phone.getDisplayName();
				break;
			}
		}
		startActivity(new Intent(this, CallWaitActivity.class));
	}

	/** 新建联系人 */
	public void insertContact() {
		// Opens the system insert-contact screen with the typed number already filled in.
		Intent it = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		it.putExtra(ContactsContract.Intents.Insert.PHONE, numberTextView.getText().toString());
		startActivity(it);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFreshReceiver);
		if (instance == this) {
			instance = null;
		}
	}
}
