/*
 * Submits a recharge for the bound phone number, in one of two modes chosen by the TYPE value in
 * the launching intent's "KEY" bundle. Type 3 takes card number and password with a fixed amount
 * and posts through RequestTask1; the reply comes back in postExecute. Type 5 first shows a
 * confirmation dialog with the number and its carrier label, then posts through InterfaceServer;
 * the reply goes to resultAnalysis. A background thread started in onCreate fills in the carrier
 * label. The back key leads to ViVoActivity's dial screen when the screen was opened from there.
 */
package com.valrotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.http.InterfaceServer;
import com.valrotec.http.RequestTask1;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.utils.CustomFlowChargeDialog;
import com.valrotec.utils.LogUtil;
import com.valrotec.utils.MD5;
import com.valrotec.utils.MobileUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.mimi6612.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

// 充值有话费充值，手机有流量充值

public class ChongZhiActivity extends Activity implements RequestTaskInterface {

	// 充值区域
	private Button mbtnBack;
	private Button mbtnChongzhi;
	// 卡号密码 充值类型
	private EditText metCardNumber;
	private EditText metCardPassword;
	private EditText metChongZhiAcount;

	private TextView mtvPhoneNumber;
	private TextView mtvCert;
	private String TAG= "ChongZhiActivity";

	private EditText metCert;
	private String cardNumber;
	private String password;
	private String acount;
	private String certNumber;
	private String mChonbgZhiFailMSG;
	private TextView mTitileView;
	private TextView mtvChongZhiTip;
	private TextView mtvChongZhiText;
	private String mCardIntro;
	private String mCardName;
	/**
	 * Replaced in initVarible. 3 means card recharge and 5 means flow recharge; for any other
	 * value, chongZhi validates the fields and then submits nothing.
	 */
	private int miType = 10;

	private Handler mHandler;
	private ProgressDialog mProgressDialog = null;
	private int mRequestNum = 0;
	private long mLastSystime;
	/**
	 * Written by the getmobiletype thread and read when the flow dialog fills its views. It keeps
	 * the unknown label until the lookup finishes.
	 */
	private String mOperator = "未知";
	/**
	 * Read only in onKeyDown to decide where the back key goes.
	 */
	private String mComeFromClassName = null;

	private LinearLayout mLyFlowChargeTip; // 流量说明

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);
		// The carrier lookup starts first so it runs alongside the layout setup.
		getmobiletype.start();
		// initVarible must run before initView, which shows mCardName and mCardIntro. hideAcount
		// must come after initView because it uses the views initView binds.
		initVarible();
		initView();
		initListener();
		hideAcount();

		Intent it = getIntent();

		try {
			mComeFromClassName = it.getStringExtra(Common.INTENT_COME_FROME);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Thread getmobiletype = new Thread(new Runnable() {
		@Override
		public void run() {
			getMobileType();
		}
	});

	/**
	 * Maps lookup results 0, 1 and 2 to carrier labels. Anything else falls to the unknown label,
	 * including the -1 left when the lookup throws.
	 */
	private void getMobileType() {
		int mobileType = -1;

		MobileUtil mu=new MobileUtil();
		try {
			mobileType = mu.getMobileTypeByTaoBao(Common.iMyPhoneNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (mobileType) {
		case 0:
			mOperator = "中国移动";
			break;
		case 1:
			mOperator = "中国电信";
			break;
		case 2:
			mOperator = "中国联通";
			break;
		default:
			mOperator = "未知";
			break;

		}
	}

	// 初始化变量
	private void initVarible() {

		// Needs the "KEY" bundle from the caller. Type 3 gets its intro string; type 5 and every
		// other type leave mCardIntro null, so the tip view shows no text.
		Bundle mBundle = getIntent().getBundleExtra("KEY");
		mCardName = mBundle.getString("NAME");
		miType = mBundle.getInt("TYPE");

		// 设置充值内容
		switch (miType) {
		case 3:
			mCardIntro = getString(R.string.chongzhi_intro3);
			break;
		case 5:
			mCardIntro = null;
			break;
		default:
			break;

		}
	}

	// 初始化充值布局
	private void initView() {
		// 绑定标签
		mtvPhoneNumber = (TextView) findViewById(R.id.czs1_tip1);
		// 设置手机号码
		mtvPhoneNumber.setText(getString(R.string.app_telephone_tip)
				+ Common.iMyPhoneNumber);
		metCardNumber = (EditText) findViewById(R.id.czs1_edit1);
		metCardPassword = (EditText) findViewById(R.id.czs1_edit2);
		metChongZhiAcount = (EditText) findViewById(R.id.czs1_edit3);

		metCert = (EditText) findViewById(R.id.czs1_cert_edit);
		if (Common.iCertification.length() != 0
				&& Common.isNumeric(Common.iCertification)) {
			metCert.setText(Common.iCertification);
		}
		mtvCert = (TextView) findViewById(R.id.czs1_cert_tip);

		// 设置标题
		mTitileView = (TextView) findViewById(R.id.app_title_center);
		mTitileView.setText(mCardName);

		// 返回按钮
		mbtnBack = (Button) findViewById(R.id.title_btn1);
		mbtnBack.setText(R.string.app_back_tip);

		mbtnChongzhi = (Button) findViewById(R.id.title_btn4);
		mbtnChongzhi.setVisibility(View.VISIBLE);
		mbtnChongzhi.setText(R.string.app_cz_tip);// 立即充值

		// 提示
		mtvChongZhiTip = (TextView) findViewById(R.id.czs1_tip2);
		// 设置提示
		mtvChongZhiTip.setText(mCardIntro);

		mtvChongZhiText = (TextView) findViewById(R.id.czsl_text3);
		mLyFlowChargeTip = (LinearLayout) findViewById(R.id.ly_flow_tip);

		// The flow-recharge notes are shown only in mode 5.
		if (miType == 5) {
			mLyFlowChargeTip.setVisibility(View.VISIBLE);
		}
	}

	// 隐藏充值金额
	private void hideAcount() {
		// In card mode the amount is set to "5" and both the field and its label are hidden, so
		// chongZhi always reads "5" for type 3.
		if (miType == 3) {
			metChongZhiAcount.setText("5");
			metChongZhiAcount.setVisibility(View.GONE);
			mtvChongZhiText.setVisibility(View.GONE);
		}
	}

	// 设置事件监听
	private void initListener() {
		mbtnBack.setOnClickListener(new OnChongzhiClicklistener());
		mbtnChongzhi.setOnClickListener(new OnChongzhiClicklistener());
	}

	// 充值按钮点击事件监听器

	private class OnChongzhiClicklistener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Both buttons share this listener class and are told apart by view id: title_btn1
			// closes the screen and title_btn4 submits.
			switch (v.getId()) {
			case R.id.title_btn1:
				finish();
				break;
			case R.id.title_btn4:
				chongZhi();
				break;

			default:
				break;
			}
		}
	}

	// 解析充值结果
	private void resultAnalysis(String response) {
		// Handles only two-part replies. For "1|done", the toast shows "done", the card fields are
		// cleared and the screen closes. For "0|bad card", only the toast appears. A reply with
		// any other number of parts is ignored.
		if (response != null) {
			String[] result = response.split("\\|");
			if (result.length == 2) {
				Toast.makeText(this, result[1], Toast.LENGTH_SHORT).show();
				if (result[0] != null && result[0].equals("1")) {
					metCardNumber.setText("");
					metCardPassword.setText("");
					finish();
				}
			}
		}
	}

	// 充值时验证用户信息并执行充值，充值情况分为有话费充值和无话费充值
	// 话费充值获取用户输入的报料，流量充值只显示一条提示信息，然后执行流量充值，显示充值结果
	private void chongZhi() {

		// A number and an account must be bound before anything is submitted. Otherwise the user
		// is asked to bind first.
		if (Common.iMyPhoneNumber == null
				|| Common.iMyPhoneNumber.length() == 0
				|| Common.iAccount.length() == 0) {
			Toast.makeText(this, getString(R.string.app_tip_bangding),
					3000).show();
			return;
		} else {
			certNumber = metCert.getText().toString();
		}

		// 充值卡号校验
		cardNumber = metCardNumber.getText().toString();
		if (cardNumber.length() == 0) {
			Toast.makeText(this, getString(R.string.chongzhi_4),
					3000).show();
			return;
		}
		password = metCardPassword.getText().toString();
		if (password.length() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.chongzhi_5), 3000)
					.show();
			return;
		} else {
			// Card mode submits at once and resets mRequestNum. Flow mode waits for the dialog's
			// OK button before submitting.
			if (miType == 3) {
				acount = metChongZhiAcount.getText().toString();
				submitChongzhi(cardNumber, password, acount, null,
						Common.iSecondAgent, Common.chongZhiPathNew());
				mRequestNum = 0;
			} else if (miType == 5) {
				showFlowChargeTip();
			}
		}
	}

	/**
	 * 弹出框确认流量充值
	 */
	private void showFlowChargeTip() {
		// clickCallBack reacts only to the OK button. widgetCallback fills the dialog's number and
		// carrier views from the current fields.
		CustomFlowChargeDialog mDialog = new CustomFlowChargeDialog(this) {

			@Override
			public void clickCallBack(int id) {
				switch (id) {
				case R.id.flowcharge_dialog_ok:
					// The request is started before the dialog is dismissed; submitFlowRechaege
					// shows its own progress dialog.
					submitFlowRechaege();
					dismiss();
					break;

				default:
					break;
				}
			}

			@Override
			public void widgetCallback(TextView tvNum, TextView tvMsgTitle,
					TextView tvMsg, TextView tvOperator) {
				tvOperator.setText(mOperator);
				tvNum.setText(Common.iMyPhoneNumber);
			}
		};
		mDialog.show();

	}

	/**
	 * 请求网络提交流量充值信息
	 */
	private void submitFlowRechaege() {
		mProgressDialog = ProgressDialog.show(this, getString(R.string.app_progress_title),
				getString(R.string.app_progress_tip), true, false);
		mProgressDialog.setCancelable(true);
		String strUrl = Common.flowChargePath();
		String mdmi = null;
		try {
			// The digest covers phone number, card number, password and a fixed suffix. Any
			// failure is swallowed and leaves mdmi null.
			mdmi = MD5.getMD5(Common.iMyPhoneNumber + cardNumber + password
					+ "ysw");
		} catch (Exception e) {
		}

		RequestParams params=new RequestParams();
		params.addBodyParameter("mobile", Common.iMyPhoneNumber);
		params.addBodyParameter("card", cardNumber);
		params.addBodyParameter("pass",password);
		params.addBodyParameter("md5",mdmi);
		
		LogUtil.i("cardNum:" + cardNumber + "|md5:" + mdmi);
		// Both outcomes cancel the progress dialog. A failure only shows a toast; a success passes
		// the raw body to resultAnalysis rather than postExecute.
		RequestCallBack<String> hanlder=new RequestCallBack<String>(){
			@Override
			public void onStart() {
				super.onStart();
				LogUtil.i("New Submit onStart...");
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtil.w("onFailure :" +msg);
				mProgressDialog.cancel();
				Toast.makeText(ChongZhiActivity.this, R.string.app_chongzhi_fail, 2000).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.i("onSuccess Result:" + responseInfo.result);
				mProgressDialog.cancel();
				resultAnalysis(responseInfo.result);
			}
			
		};
		InterfaceServer.getInstance().requestInterface(params, hanlder, strUrl);
	}

	// 提交充值请求，价格及类型作为参数
	private void submitChongzhi(String pin, String password, String money,
			String cert, String agentAd, String strUrl) {
		// Nothing is shown or sent once the activity is finishing.
		if (!isFinishing()) {
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.app_progress_title),
					getString(R.string.app_progress_tip), true, false);
			mProgressDialog.setCancelable(true);
			Map<String, String> send = new HashMap<String, String>();
			send.put("account", Common.iAccount);
			send.put("password", password);
			send.put("pin", pin);
			send.put("softid", Common.iAgentId);
			send.put("platform", "android");
			// Carries the mode number as text, which is "3" on the only path that calls this
			// method.
			send.put("type", String.valueOf(miType));
			send.put("money", money);
			send.put("cert", "");
			send.put("mobile", Common.iMyPhoneNumber);
			send.put("agentAd", agentAd);
			send.put("multiAgent", Common.iMultiAgent);
			send.put("apiurl", Common.iServiceUrlNormalPRO);

			try {
				// This digest covers account, agent id, password and a fixed suffix, unlike the
				// flow digest, which uses the phone number and card number.
				send.put("md5", MD5.getMD5(Common.iAccount + Common.iAgentId
						+ password + "ysw"));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			RequestTask1 sendRequest = new RequestTask1(this, strUrl, send,
					"POST", this, 0, "pay");
			sendRequest.execute(strUrl);
			Log.i(TAG, "send url = " + strUrl);
			Log.i(TAG, "submitChongZhi = " + send.keySet());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rebuilds the number label from the current Common.iMyPhoneNumber.
		mtvPhoneNumber.setText(getString(R.string.app_telephone_tip)
				+ Common.iMyPhoneNumber);
	}

	// 处理充值请求结果
	@Override
	public void postExecute(String result, int flag) {

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// A null or empty reply counts as a failed recharge.
		if (result == null || result.length() == 0 || result.equals("")) {
			Toast.makeText(this, R.string.app_chongzhi_fail, 2000).show();

		} else {
			Log.i(TAG, "chongzhi = " + result);
			// On success the reply must have at least seven pipe-separated fields. Field 6 becomes
			// the stored certificate number and is saved with saveUserInfo. The card fields are
			// cleared but the screen stays open.
			String[] strResults = Common.split(result, "|");
			if (strResults[0] != null && strResults[0].equals("1")) {
				Toast.makeText(this, R.string.app_chongzhi_success, 3000)
						.show();
				Common.iCertification = strResults[6];// 返回证书号
				Log.i(TAG, "证书号:" + strResults[6]);
				Common.saveUserInfo(ChongZhiActivity.this);

				metCardNumber.setText("");
				metCardPassword.setText("");
			} else {
				// On failure, field 1 is shown as the message when present; a lone status field
				// shows nothing.
				if (strResults.length >= 2) {
					Toast.makeText(this, strResults[1], 3000).show();
				}
				return;
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When opened from ViVoActivity, back goes to its dial screen and the event is
			// consumed, so the default back handling does not run.
			if (mComeFromClassName != null
					&& mComeFromClassName.equals("com.valrotec.ViVoActivity")) {
				ViVoActivity.getInstant().gotoDialActivity();

				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
