/*
 * Shows the tariff description text. It first shows a cached copy from the local msg_db database,
 * then asks the server for a fresh copy. getLocalMsg loads both the cached text and its version
 * into fields. getMsg posts the request with this activity as the callback, and postExecute shows
 * the reply and writes it back into the same database row. Because getMsg runs after getLocalMsg
 * in onCreate, the version is already loaded when a reply is stored.
 */
package com.valrotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask1;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.utils.MD5;
import com.mimi6612.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ChargeIntroActivity extends Activity implements
		RequestTaskInterface {

	private Button title_btn_back;
	private Button title_btn_ok;
	private static final String tag = "ChargeInfoActivity";
	private TextView mTitleView;

	private ProgressDialog mProgressDialog;
	private Handler mHandler;

	private String mInfo;
	private String mReturnErrMSG;
	private TextView mText;

	private String introMsg = "";

	private ProgressDialog progressDialog = null;

	/**
	 * Key of the msg_db row that holds this text. getMsg sends the same value as the literal "2".
	 */
	private int type = 2;
	/**
	 * Starts as "1.0" and is replaced by the cached row's version in getLocalMsg. postExecute
	 * stores it back unchanged, and nothing in this class changes it otherwise.
	 */
	private String version = "1.0";
	private String TAG = "ChargeIntroActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chargeintro);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_chargeintro);

		mText = (TextView) findViewById(R.id.chargeintro_msg);

		// The cached text is shown before the network call, so the screen has content while
		// waiting. Stored text holds literal backslash-n pairs, which the replace turns into real
		// line breaks.
		introMsg = getLocalMsg();
		if (introMsg != null && introMsg.length() > 0) {
			mText.setText(introMsg.replace("\\n", "\n"));
		}

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.VISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.VISIBLE);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		getMsg();

	}

	/**
	 * Reads only the first row for type and sets version as a side effect. It returns "" when no
	 * row exists, so onCreate leaves the layout's text in place.
	 */
	private String getLocalMsg() {
		String str = "";
		DatabaseHelper mDbHelper = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor cursor = mDbHelper.getCursor(type);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			version = cursor.getString(cursor
					.getColumnIndex("version"));
			str = cursor.getString(cursor
					.getColumnIndex("string"));
			cursor.close();
			mDbHelper.close();
		} else {
			cursor.close();
			mDbHelper.close();
		}
		return str;
	}

	/**
	 * 获取资费说明
	 */

	private void getMsg() {

		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.app_progress_title),
				getString(R.string.app_progress_tip), true, false);
		// The dialog is created non-cancelable and then made cancelable, so the back key can
		// dismiss it while the request runs.
		mProgressDialog.setCancelable(true);

		String url = Common.getMsgPathNew();
		Map<String, String> send = new HashMap<String, String>();
		send.put("mobile", Common.iMyPhoneNumber);
		send.put("softid", Common.iAgentId);

		send.put("type", "2");
		send.put("platform", "android");
		send.put("multiAgent", Common.iMultiAgent);
		try {
			// The digest covers phone number, the type "2", agent id and a fixed suffix, in that
			// order. If MD5 is unavailable, the request goes out without an md5 field.
			send.put(
					"md5",
					MD5.getMD5(Common.iMyPhoneNumber + "2" + Common.iAgentId
							+ "ysw"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Passes this activity as its RequestTaskInterface, so the reply lands in postExecute,
		// with flag 0 and the "getmsg" label.
		RequestTask1 sendRequest = new RequestTask1(this, url, send,
				"POST", this, 0, "getmsg");
		sendRequest.execute(url);

		Log.i(TAG, " submitGetMsg send ==== " + send);
		Log.i(TAG, " submitGetMsg url ==== " + url);
	}

	@Override
	public void postExecute(String result, int flag) {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// The reply is pipe-separated. For "1|Line one\nLine two", strResults[0] is "1" and
		// strResults[1] becomes mInfo. A null reply, any other status, or an empty second field
		// keeps the cached text on screen and leaves the database untouched.
		if (result != null) {
			Log.i("资费说明", result);
			String[] strResults = Common.split(result, "|");
			if (strResults[0].equals("1")) {
				if (strResults[1].length() != 0) {
					mInfo = strResults[1];
					if (mInfo != null && mInfo.length() > 0) {
						mText.setText(mInfo.replace("\\n", "\n"));
					}

					// Updates the row when one exists for type, otherwise inserts one, so the next
					// launch shows this text from getLocalMsg.
					DatabaseHelper mDbHelper = new DatabaseHelper(this, "msg_db", null, 1);
					Cursor cursor=mDbHelper.getCursor(type);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							mDbHelper.update(type, version, mInfo);
						}else{
							mDbHelper.insert(type, version, mInfo);
						}
					}
					cursor.close();
					mDbHelper.close();
				}
			}
		}

	}

}
