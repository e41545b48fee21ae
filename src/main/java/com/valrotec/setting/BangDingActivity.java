/*
 * Binds a phone number. The form's number and password go to the binding path with the agent id
 * and an md5 signature, and the pipe-separated reply decides the result. When the reply starts
 * with 1 and has at least three fields, the number becomes both phone number and account, the
 * password and certificate are stored, everything is saved to preferences and the screen closes.
 * Otherwise the reply's message is shown.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.Common;
import com.valrotec.http.RequestTask1;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.utils.MD5;
import com.mimi6612.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机：用手机号码和密码登录，保存号码、密码与证书
 */
public class BangDingActivity extends Activity implements RequestTaskInterface {

	private EditText metPhone;
	private EditText metPassword;
	private String mPhone;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding);
		((TextView) findViewById(R.id.app_title_center)).setText(R.string.bangding_title);
		findViewById(R.id.title_btn1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		metPhone = (EditText) findViewById(R.id.bangding_phone);
		metPhone.setText(Common.iMyPhoneNumber);
		metPassword = (EditText) findViewById(R.id.bangding_password);
		findViewById(R.id.bangding_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBangding();
			}
		});
	}

	private void submitBangding() {
		mPhone = metPhone.getText().toString().trim();
		mPassword = metPassword.getText().toString().trim();
		if (mPhone.length() == 0 || mPassword.length() == 0) {
			Toast.makeText(this, R.string.bangding_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> send = new HashMap<String, String>();
		send.put("mobile", mPhone);
		send.put("password", mPassword);
		send.put("softid", Common.iAgentId);
		// md5:mobile+softid+password+ysw
		try {
			// If MD5 is unavailable, the md5 field is simply left out of the request.
			send.put("md5", MD5.getMD5(mPhone + Common.iAgentId + mPassword + "ysw"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Request id 3 comes back to postExecute; this screen sends only one kind of request and
		// does not check the id.
		new RequestTask1(this, Common.bangdingPath(), send, "POST", this, 3,
				"login").execute(Common.bangdingPath());
	}

	@Override
	public void postExecute(String result, int id) {
		if (result == null || result.length() == 0) {
			Toast.makeText(this, R.string.bangding_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] s = Common.split(result, "|");
		// split always returns at least one field, so s[0] is safe. For example, "1|bound|abc"
		// stores certificate abc and shows "bound", while "0|wrong password" shows "wrong
		// password".
		if (s[0].equals("1") && s.length >= 3) {
			Common.iMyPhoneNumber = mPhone;
			Common.iAccount = mPhone;
			Common.iPassword = mPassword;
			Common.iCertification = s[2];
			Common.saveUserInfo(this);
			Toast.makeText(this, s[1], Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, s.length >= 2 ? s[1] : result, Toast.LENGTH_SHORT).show();
		}
	}
}
