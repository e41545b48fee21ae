/*
 * Holds the contact list and the call log as static lists shared by the tabs. Setters replace the
 * whole list object, and getters return the stored instance directly rather than a copy.
 */
package com.valrotec;

import android.app.Application;

import com.valrotec.contacts.KaguPhones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用：保存联系人与通话记录，供各标签页使用
 */
public class ViVoApplication extends Application {

	private static List<KaguPhones> mContactList = new ArrayList<KaguPhones>();
	private static List<HashMap<String, Object>> mCallLogData = new ArrayList<HashMap<String, Object>>();

	public static synchronized void setContactList(List<KaguPhones> list) {
		mContactList = list;
	}

	public static synchronized List<KaguPhones> getContactList() {
		return mContactList;
	}

	public static synchronized void setCallLogData(List<HashMap<String, Object>> list) {
		mCallLogData = list;
	}

	public static synchronized List<HashMap<String, Object>> getCallLogData() {
		return mCallLogData;
	}
}
