/*
 * Helpers for phone numbers. An instance method asks a number-segment lookup URL for a number's
 * carrier, and static methods read and write the system contacts and call log through the
 * ContentResolver. Query rows become KaguPhones objects or per-call maps. Columns are read by name
 * through getString, so a missing column gives null instead of an error. A null cursor yields an
 * empty list, and other cursors are closed after the loop.
 */
package com.valrotec.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.valrotec.Common;
import com.valrotec.contacts.KaguPhones;
import com.valrotec.http.HttpEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 号码运营商查询、系统联系人与通话记录
 */
public class MobileUtil {

	/** 号段查询：0 移动，1 电信，2 联通，-1 未知 */
	public int getMobileTypeByTaoBao(String number) {
		// The request runs on the calling thread. The recharge screen keeps it on a separate
		// thread, which the flow test joins before submitting.
		String body = new HttpEngine("GET", Common.iMobileSegmentUrl + number, null).requestGet();
		// A null body is matched as empty text and falls through to -1. Only the first
		// catName:'...' value is used; for example, a body with catName:'...电信' gives 1.
		Matcher m = Pattern.compile("catName:'([^']*)'").matcher(body == null ? "" : body);
		if (m.find()) {
			String catName = m.group(1);
			// The checks run in this order, and a name matching none of the three words returns
			// -1.
			if (catName.contains("移动")) {
				return 0;
			} else if (catName.contains("电信")) {
				return 1;
			} else if (catName.contains("联通")) {
				return 2;
			}
		}
		return -1;
	}

	/** 删除指定名称的联系人 */
	public static void deleteContact(Context context, String name) {
		// Deletes every raw contact whose primary display name equals name exactly. If no contact
		// matches, nothing is removed.
		context.getContentResolver().delete(RawContacts.CONTENT_URI,
				RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[] { name });
	}

	/** 添加一个联系人，带多个号码；返回写入的条数 */
	public static int batchAddContact(Context context, String[] numbers,
			String name) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0 creates the raw contact with no account. The later operations use
		// withValueBackReference(..., 0) to take its new id, so this insert must stay first in the
		// list.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		// Each number is trimmed and stored as a work phone. An empty array still creates a named
		// contact with no phone rows.
		for (String number : numbers) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number.trim())
					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
		}
		ContentProviderResult[] results = context.getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops);
		// The count includes the raw-contact row and the name row, so two numbers give 4, not 2.
		return results == null ? 0 : results.length;
	}

	/** 所有有号码的联系人 */
	public static ArrayList<KaguPhones> getAllContacts(Context context) {
		ArrayList<KaguPhones> list = new ArrayList<KaguPhones>();
		// The query returns one row per phone number, sorted by the primary sort key, so a contact
		// with two numbers appears twice in the list.
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, null,
				null, null, Phone.SORT_KEY_PRIMARY);
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			list.add(new KaguPhones(getString(c, Phone.DISPLAY_NAME),
					getString(c, Phone.CONTACT_ID), getString(c, Phone.NUMBER),
					getString(c, Phone.SORT_KEY_PRIMARY),
					getString(c, Phone.PHONETIC_NAME), null));
		}
		c.close();
		return list;
	}

	/** 通话记录，最新的在前；number 为空时返回全部 */
	public static ArrayList<HashMap<String, Object>> getCallLogData(
			Context context, String number, String sortOrder) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String selection = null;
		String[] args = null;
		// A null or empty number leaves selection unset, so the whole call log is returned.
		if (number != null && number.length() > 0) {
			selection = Calls.NUMBER + "=?";
			args = new String[] { number };
		}
		Cursor c = context.getContentResolver().query(Calls.CONTENT_URI, null,
				selection, args, sortOrder == null ? Calls.DATE + " DESC" : sortOrder);
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String name = getString(c, Calls.CACHED_NAME);
			map.put("number", getString(c, Calls.NUMBER));
			// When the cached name is missing or empty, the number is used as the name, so an
			// unknown caller shows as the number.
			map.put("name", name == null || name.length() == 0 ? getString(c, Calls.NUMBER) : name);
			// The date is kept as a long, while the type and the duration are stored as strings.
			map.put("date", c.getLong(c.getColumnIndex(Calls.DATE)));
			map.put("type", getString(c, Calls.TYPE));
			map.put("duration", getString(c, Calls.DURATION));
			list.add(map);
		}
		c.close();
		return list;
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// getColumnIndex returns -1 for an unknown column, and that case becomes null.
		return index < 0 ? null : c.getString(index);
	}
}
