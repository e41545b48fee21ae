/*
 * Shows the shared contact list from ViVoApplication as two-line name and number rows, and
 * rebuilds it whenever a fresh_contact_ui broadcast arrives. The receiver is registered as not
 * exported in onCreate, so only this app's broadcasts reach it, and it is unregistered in
 * onDestroy.
 */
package com.valrotec;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.valrotec.contacts.KaguPhones;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 通讯录页：联系人姓名与号码，收到 fresh_contact_ui 时刷新
 */
public class ContactsActivity extends ListActivity {

	private BroadcastReceiver mFreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds a new adapter from the current list instead of notifying the old one, because
			// setContactList may have swapped in a different list object.
			bindContacts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindContacts();
		registerReceiver(mFreshReceiver, new IntentFilter("fresh_contact_ui"),
				Context.RECEIVER_NOT_EXPORTED);
	}

	private void bindContacts() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (KaguPhones phone : ViVoApplication.getContactList()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", phone.getDisplayName());
			map.put("number", phone.getPhoneNum());
			list.add(map);
		}
		setListAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFreshReceiver);
	}
}
