/*
 * Runs the app's main tabbed screen and its startup network work. onCreate loads shared values
 * into Common's static fields, registers a signal-strength listener and builds five tabs, each an
 * activity started from an Intent and chosen by a row of radio buttons. When Common.isConnNetWork
 * reports 3 it then sends settings, message, update and certificate requests. Every reply comes
 * back to postExecute with an integer id (7, 4, 5, 3, and 6 for the APK download), which writes
 * the results into Common, into the msg_db database or into preferences. Other screens reach this
 * activity through its static instance, and this class drives the dial tab's views through
 * DialActivity.getInstance().
 */
package com.valrotec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.DownLoadAPK;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTask1;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.http.UpdateProcessInterface;
import com.valrotec.service.FloatWindowService;
import com.valrotec.service.GetAdertService;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.utils.CrashHandler;
import com.valrotec.utils.MD5;
import com.valrotec.utils.MobileUtil;
import com.valrotec.utils.PreferencesWrapper;
import com.valrotec.welecome.WelcomeActivity;
import com.mimi6612.R;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class ViVoActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener, RequestTaskInterface, UpdateProcessInterface {
	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	/**
	 * Set in onCreate. onDestroy clears it only while it still points at the activity being
	 * destroyed, so an older instance cannot wipe out a newer one.
	 */
	private static ViVoActivity instance;
	public ImageButton mbtnHideCallBar;
	public LinearLayout mlayMainTabGroup;
	public LinearLayout mlayCallBar;
	public LinearLayout mlayCall;
	public LinearLayout mlayDialShow;
	public ImageButton mbtnAddContact;
	private DisplayMetrics displayMetrics;
	private RadioButton mbtnWeishop;
	private FrameLayout mFrameWeishop;
	private TabHost mHost;
	private Intent mGRSCIntent;
	private Intent mTXLIntent;
	private Intent mMoreIntent;
	private Intent mDialIntent;
	private Intent mWeishopIntent;
	/**
	 * True while the dial keypad counts as shown. Each tap on the dial button flips it, and
	 * switching to the recharge, contacts or more tab sets it false, so the next dial tap shows
	 * the keypad again.
	 */
	private boolean misDialCheck = true;
	private Handler mHandler;
	private PopupWindow mPopupSysMsg;
	private static final String TAG = "ViVoActivity";
	private String message = "";
	private String msg = "";

	private ProgressDialog progressDialog = null;
	private int repeatCount = 0;
	/**
	 * Each submit method sets this to the same number it passes as the request id. postExecute
	 * dispatches on its id argument, not on this field.
	 */
	int request_type = 1;
	private TimerTask task = null;
	private Timer timer = null;
	private AlertDialog mProgressDialog; //apk进度框
	/**
	 * Row type in msg_db used for the system message. It matches the "type" value 6 sent by
	 * submitGetMsg.
	 */
	private int type = 6;
	/**
	 * getLocalMsg overwrites this with the stored row's version, and the id 4 branch of
	 * postExecute writes it back when it updates that row.
	 */
	private String version = "1.0";
	private ProgressBar mProgressBar;
	private String mReturnMSG;
	private JSONArray mDaHao;
	/**
	 * Filled from the update check reply and read by downloadAPK. It stays empty until a reply
	 * with code 0 arrives.
	 */
	private String mAPKUrlPath = "";
	private String platform = "android";
	private ViVoApplication mApplication;
	/**
	 * Volatile because the loader thread started in onResume sets it to true while the UI thread
	 * reads it. It stops a second contact-loading thread from starting while one is still running.
	 */
	private volatile boolean isDataLoadFinish = true;
	private MyPhoneStateListener phoneStateListener;// 信号强度监听
	private TelephonyManager telephonyManager;

	/**
	 * Because each tab's content is an Intent, the TabHost starts that activity inside the tab.
	 * The tag is the key that setCurrentTabByTag uses later.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Assigned before initView and the requests, so screens and callbacks that call instance()
		// or getInstant() during startup find it.
		instance = this;
		mApplication = (ViVoApplication) ViVoActivity.this.getApplication();
		// Runs first because the later steps read Common's static fields, such as iMyPhoneNumber,
		// iWeiShopUrl and iAgentId.
		Common.getUserInfo(this);
		Common.androidOsInfo();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler这里传入的是Context参数
		crashHandler.init(this);
		// 发送以前没发送的报告，可选
		crashHandler.sendPreviousReportsToServer();
		// 注册信号强度监听器
		phoneStateListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registered here and again in every onResume. onPause turns it off with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		initView();
		// 判断是否绑定手机
		if (Common.iMyPhoneNumber.length() == 0) {
			showBangdingTip();
		}
		// 判断网络条件
		if (Common.isConnNetWork(this) == 3) {
			// 获取设置
			submitGetSetting();
			// 获取message
			submitGetMsg();
			// 检查自动更新
			checkUpdateAPK();
			// 获取证书
			submitGetCert();
		}
		// The floating window service starts only when Common.iDesktopFloat is 0.
		if (Common.iDesktopFloat == 0) {
			Intent it = new Intent(ViVoActivity.this, FloatWindowService.class);
			startService(it);
		}
		// This uses a different connectivity check from the one above, though it also compares the
		// result with 3.
		if (Common.isConnectingToInternet(this) == 3) {
			Intent it = new Intent(ViVoActivity.this,
					GetAdertService.class);
			startService(it);
		}
	}

	/**
	 * Reads "visit" from the "key" bundle extra. A missing intent, a missing bundle or a value of
	 * 0 sends the user to WelcomeActivity and closes this screen; any other value shows the
	 * binding prompt instead.
	 */
	private void welcome() {
		Intent i = getIntent();
		int visit = 0; // 1 不再访问
		if (i != null) {
			Bundle b = i.getBundleExtra("key");
			if (b != null) {
				visit = b.getInt("visit");
			}
			if (visit == 0) {
				Intent it = new Intent(ViVoActivity.this, WelcomeActivity.class);
				startActivity(it);
				finish();
			} else {
				showBangdingTip();
			}
		} else {
			Intent it = new Intent(ViVoActivity.this, WelcomeActivity.class);
			startActivity(it);
			finish();
		}
	}

	/**
	 * Returns null before onCreate or after onDestroy, unlike instance(), which throws.
	 */
	public static ViVoActivity getInstant() {
		return instance;
	}

	/**
	 * The click listeners registered here use mHost, which is assigned only near the end of this
	 * method. That works because they run later, on user input.
	 */
	private void initView() {
		// A daemon timer, so it does not keep the process alive. onDestroy cancels it.
		timer = new Timer(true);
		// 获取手机像素
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is copied into Common for other screens to read.
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iheightPixels = displayMetrics.heightPixels;
		mbtnWeishop = (RadioButton) findViewById(R.id.main_tab_weishop);
		mFrameWeishop = (FrameLayout) findViewById(R.id.flay_weishop);
		// The shop tab is shown only when a saved shop URL exists. A later settings reply (id 7)
		// can show or hide it again.
		if (Common.iWeiShopUrl != null && Common.iWeiShopUrl.length() != 0) {
			mFrameWeishop.setVisibility(View.VISIBLE);
			mbtnWeishop.setText(Common.iWeiShopName);
		} else {
			mFrameWeishop.setVisibility(View.GONE);
		}
		// The recharge activity receives TYPE 3 and a display name inside the "KEY" bundle, plus
		// this class's name under INTENT_COME_FROME.
		Bundle b = new Bundle();
		b.putInt("TYPE", 3);
		b.putString("NAME", getString(R.string.app_chongzhika_3));
		mGRSCIntent = new Intent();
		// 充值页Intent
		mGRSCIntent.putExtra("KEY", b);
		mGRSCIntent.setClass(this, ChongZhiActivity.class);
		mGRSCIntent.putExtra(Common.INTENT_COME_FROME, this.getClass()
				.getName());
		mTXLIntent = new Intent(this, ContactsActivity.class);
		mMoreIntent = new Intent(this, HomeActivity.class);
		mDialIntent = new Intent(this, DialActivity.class);
		mWeishopIntent = new Intent(this, WeishopActivity.class);
		mlayMainTabGroup = (LinearLayout) this.findViewById(R.id.main_tab_group);
		mlayCallBar = (LinearLayout) findViewById(R.id.lay_show_call);
		mlayCall = (LinearLayout) findViewById(R.id.dialcall);
		// Delegates the call action to the dial tab's activity through its static instance.
		mlayCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DialActivity.getInstance().sumbitCall2();
			}
		});
		mbtnHideCallBar = (ImageButton) findViewById(R.id.ibtn_dial);
		// Restores the tab row, clears every button, then re-selects the dial tab. Checking the
		// dial button fires onCheckedChanged, which switches to the same tab again.
		mbtnHideCallBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mlayCallBar.setVisibility(View.GONE);
				mlayMainTabGroup.setVisibility(View.VISIBLE);
				setRadioButtonCheckedToFalse();
				mHost.setCurrentTabByTag("dial_tab");
				((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(true);
			}
		});
		mbtnAddContact = (ImageButton) findViewById(R.id.ibtn_add_contact);
		mbtnAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialActivity.getInstance().insertContact();
			}
		});
		((RadioButton) findViewById(R.id.main_tab_grsc))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_txl))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_weishop))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_more))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_dial))
				.setOnCheckedChangeListener(this);
		// 再次点击拨号按钮时切换拨号盘的显示
		((RadioButton) findViewById(R.id.main_tab_dial))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The length of the typed number decides the action. With a number typed,
						// only the keypad is toggled; with none, the call log list and the oval
						// view are swapped as well.
						int dialloglength = DialActivity.getInstance().numberTextView
								.getText().toString().length();
						// Tapping dial while the flag is true hides the keypad and unchecks the
						// button. Unchecking does not switch tabs, because onCheckedChanged
						// ignores false events. Example: the first tap after startup hides the
						// keypad, and the second shows it again.
						if (misDialCheck) {
							((RadioButton) findViewById(R.id.main_tab_dial))
									.setChecked(false);
							misDialCheck = false;
							if (dialloglength > 0) {
								DialActivity.getInstance().mlayDial
										.setVisibility(View.GONE);
							} else {

								DialActivity.getInstance().mlayDial
										.setVisibility(View.GONE);
								DialActivity.getInstance().mDiallogList
										.setVisibility(View.VISIBLE);
								DialActivity.getInstance().mlayOval
										.setVisibility(View.GONE);
							}

						} else {
							((RadioButton) findViewById(R.id.main_tab_dial))
									.setChecked(true);
							misDialCheck = true;
							if (dialloglength > 0) {
								DialActivity.getInstance().mlayDial
										.setVisibility(View.VISIBLE);
							} else {
								DialActivity.getInstance().mlayDial
										.setVisibility(View.VISIBLE);
								// With no number typed, the oval view replaces the call log list
								// only when Common.iIsHasAD is true. Otherwise both keep their
								// current visibility.
								if (Common.iIsHasAD == true) {
									DialActivity.getInstance().mDiallogList
											.setVisibility(View.GONE);
									DialActivity.getInstance().mlayOval
											.setVisibility(View.VISIBLE);
								}

							}
						}
					}
				});
		// Tabs are added as recharge, contacts, more, dial, shop. These tags must match the
		// strings used in onCheckedChanged, gotoChongZhi and gotoDialActivity.
		mHost = getTabHost();
		mHost.addTab(buildTabSpec("mgrsc_tab", R.string.bar_grsc,
				R.drawable.grsc, mGRSCIntent));
		mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl,
				R.drawable.txl, mTXLIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,
				R.drawable.more, mMoreIntent));
		mHost.addTab(buildTabSpec("dial_tab", R.string.agent_tab,
				R.drawable.more, mDialIntent));
		mHost.addTab(buildTabSpec("weishop_tab", R.string.weishop_tab,
				R.drawable.more, mWeishopIntent));
		// The dial tab is the starting tab. Checking its button also runs onCheckedChanged, which
		// selects the same tab.
		mHost.setCurrentTabByTag("dial_tab");
		((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(true);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
	}

	/**
	 * 置为false
	 */
	private void setRadioButtonCheckedToFalse() {
		((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_weishop)).setChecked(false);
	}

	/**
	 * Events where a button becomes unchecked are ignored. Clearing all buttons fires such events
	 * and they return at once. Re-checking the button that raised the event does not call this
	 * listener again, because CompoundButton does not re-notify during its own broadcast. The dial
	 * button is marked selected whenever another tab is active, and misDialCheck is reset only for
	 * the recharge, contacts and more tabs.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_grsc:
				mHost.setCurrentTabByTag("mgrsc_tab");
				((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_dial:
				mHost.setCurrentTabByTag("dial_tab");
				((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(false);
				break;
			case R.id.main_tab_weishop:
				mHost.setCurrentTabByTag("weishop_tab");
				((RadioButton) findViewById(R.id.main_tab_weishop))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				break;
			}
		}
	}

	/**
	 * 充值
	 */
	public void gotoChongZhi() {
		// Lets other screens jump to the recharge tab, with the same state changes as the recharge
		// case in onCheckedChanged.
		mHost.setCurrentTabByTag("mgrsc_tab");
		((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(true);
		((RadioButton) findViewById(R.id.main_tab_dial)).setSelected(true);
		misDialCheck = false;
	}

	/**
	 * 拨号键盘
	 */
	public void gotoDialActivity() {
		// Unlike the dial button's tap handler, this leaves misDialCheck unchanged.
		mHost.setCurrentTabByTag("dial_tab");
		((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(true);
		((RadioButton) findViewById(R.id.main_tab_dial)).setSelected(false);
	}

	public interface KeyInterface {
		public void popup();
	}

	/**
	 * Builds the system message popup and wires its cancel icon to dismiss it. closeOptionsMenu,
	 * onOptionsMenuClosed and onDestroy also dismiss it when it exists.
	 */
	private void initSysTipPopupwindow(String msg) {
		View pop = LayoutInflater.from(this).inflate(
				R.layout.activity_notice_pop, null);
		mPopupSysMsg = new PopupWindow(pop, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupSysMsg.setAnimationStyle(R.style.popup_style);

		ImageView cancel = (ImageView) pop.findViewById(R.id.tv_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPopupSysMsg.dismiss();
			}
		});

	}

	private void submitLogin() {
		// The reply comes to postExecute with id 1, which has no branch there.
		request_type = 1;
		String URLstr = Common.loginPath();
		String send = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>" + "<account>" + Common.iAccount + "</account>"
				+ "<msisdn>" + Common.iMyPhoneNumber + "</msisdn>"
				+ "<acctcard>" + Common.iCarAccount + "</acctcard>"
				+ "<password>" + Common.iPassword + "</password>"

				+ "</request>";
		RequestTask mRequestTask = new RequestTask(this, URLstr, send, "POST",
				this, 1);
		mRequestTask.execute(URLstr);
		Log.i(TAG, "submitGetCert url = " + URLstr);
	}

	/**
	 * Sends the agent id as both productid and agentid, plus the local callback number version.
	 * The reply's callbackNumberVer is compared against that version in updateCallBackNumbers.
	 */
	private void submitGetSetting() {
		request_type = 7;
		String URLstr = Common.getSysSetting();
		String send = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>" + "<productid>" + Common.iAgentId
				+ "</productid>" + "<agentid>" + Common.iAgentId
				+ "</agentid>" + "<platform>" + platform
				+ "</platform>"

				+ "<callbackNumberVer>"+Common.iCallbackNumberVer + "</callbackNumberVer>"
				
				+ "</request>";
		RequestTask mRequestTask = new RequestTask(this, URLstr, send, "POST",
				this, 7);
		mRequestTask.execute(URLstr);
	}

	/**
	 * Reads only the first msg_db row of the given type. As a side effect it replaces the version
	 * field with that row's version. With no rows it returns an empty string and leaves version
	 * unchanged.
	 */
	private String getLocalMsg() {
		DatabaseHelper mDBHelper = new DatabaseHelper(this,
				"msg_db", null, 1);
		Cursor c = mDBHelper.getCursor(type);
		String str = "";
		if (c != null && c.getCount() > 0) {
			// 只取第0条数据
			c.moveToFirst();
			version = c.getString(c
					.getColumnIndex("version"));
			str = c.getString(c.getColumnIndex("string"));
			c.close();
			mDBHelper.close();
		} else {
			c.close();
			mDBHelper.close();
			return "";
		}
		return str;
	}

	private void submitGetCert() {
		request_type = 3;
		String URLstr = Common.bangdingPath();
		Map<String, String> send = new HashMap<String, String>();
		send.put("mobile", Common.iMyPhoneNumber);
		send.put("password", Common.iPassword);
		send.put("softid", Common.iAgentId);
		send.put("platform", platform);
		send.put("version", "2.0");
		send.put("multiAgent", Common.iMultiAgent);// 是否多代理
		// md5:mobile+softid+password+ysw

		try {
			// If MD5 is unavailable, the md5 field is left out and the request is still sent.
			send.put("md5", MD5.getMD5(Common.iMyPhoneNumber + Common.iAgentId
					+ Common.iPassword + "ysw"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The reply arrives in postExecute with id 3; the trailing "login" argument is passed to
		// RequestTask1 as given.
		RequestTask1 mRequestTask = new RequestTask1(this, URLstr, send,
				"POST", this, 3, "login");
		mRequestTask.execute(URLstr);
		Log.i(TAG, "submitGetCert url = " + URLstr);
	}

	private void submitGetMsg() {
		String URLstr = Common.getMsgPathNew();
		Map<String, String> send = new HashMap<String, String>();
		send.put("mobile", Common.iMyPhoneNumber);
		send.put("softid", Common.iAgentId);
		// The message type 6 matches the type field used to store the message row in msg_db.
		send.put("type", "6");
		send.put("platform", platform);
		send.put("multiAgent", Common.iMultiAgent);// 是否多代理
		// md5:mobile+type+softid+ysw

		try {
			send.put("md5", MD5.getMD5(Common.iMyPhoneNumber + "6"
					+ Common.iAgentId + "ysw"));
			Log.i(TAG,
					"md5"
							+ MD5.getMD5(Common.iMyPhoneNumber + "6"
									+ Common.iAgentId + "ysw"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		RequestTask1 mRequestTask = new RequestTask1(this, URLstr, send,
				"POST", this, 4, "getmsg");
		mRequestTask.execute(URLstr);
		Log.i(TAG, "4 submitGetMsg send ==== " + send);
		Log.i(TAG, "4 submitGetMsg url ==== " + URLstr);
	}

	/**
	 * Sends the local version code and the agent id (as mcid). The reply arrives with id 5.
	 */
	private void checkUpdateAPK() {
		request_type = 5;
		String URLstr = Common.updatePath();
		String send = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>" + "<version>" + Common.iVersionCode
				+ "</version>" + "<platform>Android</platform>" + "<mcid>"
				+ Common.iAgentId + "</mcid></request>";
		RequestTask mRequestTask = new RequestTask(this, URLstr, send, "POST",
				this, 5);
		mRequestTask.execute();
		Log.i(TAG, "checkUpdateAPK = " + send);
	}

	private void downloadAPK() {
		request_type = 6;
		// This activity is passed as both listeners: progress goes to processUpate and the saved
		// file path goes to postExecute with id 6.
		DownLoadAPK downLoadAPK = new DownLoadAPK(this, mAPKUrlPath, this, this, 6);
		downLoadAPK.execute();
	}

	/**
	 * 更新提示框
	 */
	private void showUpdateVersionDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.soft_update_tip)// 提示标题
				.setMessage(R.string.soft_update_msg)// 提示内容

				.setPositiveButton(R.string.update_yes,// 确定按键，以及监听
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 去更新
								showUpdateDialog();
								downloadAPK();
							}
						})
				.setNegativeButton(R.string.update_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 显示下载进度框
	 */
	private void showUpdateDialog() {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.update_probar, null);
		// This bar is the one processUpate updates. The dialog built here is dismissed when the id
		// 6 reply arrives.
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.updateing)// 正在更新
		.setView(view);

		mProgressDialog = builder.create();
		mProgressDialog.show();
	}

	private void showMessageTip() {
		Log.i(TAG, "showMessageTip = " + message);
		String t = getString(R.string.app_tip);
		String ok = getString(R.string.app_ok);
		// Shows the message field, which the id 4 branch of postExecute sets before calling this.
		String m = message;
		new AlertDialog.Builder(this).setTitle(t).setMessage(m)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {

					}
				}).show();
	}

	private void showBangdingTip() {
		try {
			String t = getString(R.string.app_tip);
			String ok = getString(R.string.app_ok);
			String c = getString(R.string.app_cancel);

			String m = getString(R.string.app_update_tip4);

			// OK opens BangDingActivity; cancel only closes the dialog.
			new AlertDialog.Builder(this).setTitle(t).setMessage(m)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							Intent it = new Intent();
							it.setClass(ViVoActivity.this,
									BangDingActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(c, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {

						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets callers check before using instance(), which throws when nothing is set.
	 */
	public static final boolean isInstanciated() {
		return instance != null;
	}

	public static final ViVoActivity instance() {
		if (instance != null) {
			return instance;
		} else {
			throw new RuntimeException("YaloeActivity not instantiated yet");
		}
	}

	@Override
	public void postExecute(String v, int id) {
		// Null or empty replies are ignored. Otherwise the branch is chosen by the request id
		// given when the task was created.
		if (v != null && !v.equals("")) {
			AnalysisXML mAnalysisXML = new AnalysisXML();
			if (id == 7) {
				// 第7个请求
				Log.i(TAG, " 7 = " + v);
				// 判断请求返回值是否正确
				String rcode = AnalysisXML.parseResponseXML(v, "rcode");
				// 0 request success
				if (rcode != null && rcode.equals("0")) {
					// 回拨号码
					int version = 0;
					String callBackNumber = "";
					if (AnalysisXML.parseResponseXML(v, "callbackNumberVer") != null) {
						// parseInt throws on a non-numeric value. When the tag is absent, version
						// stays 0, so updateCallBackNumbers replaces contacts only if the stored
						// version is below 0.
						version = Integer.parseInt(AnalysisXML
								.parseResponseXML(v, "callbackNumberVer"));
					}
					if (AnalysisXML.parseResponseXML(v, "callbackNumber") != null) {
						callBackNumber = AnalysisXML.parseResponseXML(v, "callbackNumber");
						// Example: a value of two numbers joined by a comma yields a two-element
						// array, and both numbers are added under one contact.
						String[] numbers = callBackNumber.split(",");
						if(numbers != null && numbers.length > 0){
							updateCallBackNumbers(version, numbers);
						}
					}
					// 客服电话
					Common.serviceTel = AnalysisXML.parseResponseXML(v, "phone");
					// 微商城
					String weiShop = AnalysisXML.parseResponseXML(v, "vipurl");
					// The value is expected as name@url. For example, "Mall@x" gives the tab label
					// "Mall" and the URL "x". A value that does not split into exactly two parts
					// leaves the shop state unchanged, while an empty or missing value hides the
					// tab and clears both fields.
					if (weiShop != null && weiShop.length() != 0) {
						String[] s = weiShop.split("@");
						if (s.length == 2) {
							mFrameWeishop.setVisibility(View.VISIBLE);
							mbtnWeishop.setText(s[0]);
							// 商城地址
							Common.iWeiShopUrl = s[1];
							Common.iWeiShopName = s[0];
						}
					} else {
						// 隐藏
						mFrameWeishop.setVisibility(View.GONE);
						Common.iWeiShopName = "";
						Common.iWeiShopUrl = "";
					}
					// 微官网地址
					if (AnalysisXML.parseResponseXML(v, "officeweb") != null) {
						Common.iOfficeWebUrl = AnalysisXML
								.parseResponseXML(v, "officeweb");
					}
					if (AnalysisXML.parseResponseXML(v, "agentAd") != null) {
						Common.iSecondAgent = AnalysisXML
								.parseResponseXML(v, "agentAd");
					}
					// 是否多代理
					if (AnalysisXML.parseResponseXML(v, "multiAgent") != null) {
						Common.iMultiAgent = AnalysisXML
								.parseResponseXML(v, "multiAgent");
					}
					if (AnalysisXML.parseResponseXML(v, "bycontent") != null) {
						Common.iBycontent = AnalysisXML.parseResponseXML(v,
								"bycontent");

					}
					if (AnalysisXML.parseResponseXML(v, "showMin") != null) {
						Common.iShowMin = Integer.valueOf(AnalysisXML
								.parseResponseXML(v, "showMin"));
						// The rebate rate is read only when showMin is 1.
						if (Common.iShowMin == 1 && AnalysisXML.parseResponseXML(v, "rate") != null) {
							// 记录返点
							Common.iRate = Float.valueOf(AnalysisXML
									.parseResponseXML(v, "rate"));
						}
					}

					// 包月设置
					if (AnalysisXML.parseResponseXML(v, "baoyue") != null) {
						Common.iBaoyue = Integer.valueOf(AnalysisXML.parseResponseXML(v, "baoyue"));
					}
					// 二维码
					Common.iQrcode = AnalysisXML.parseResponseXML(v, "qrcode");
					// 副标题
					if (AnalysisXML.parseResponseXML(v, "subtitle") != null) {
						Common.iSubTitle = Integer.valueOf(AnalysisXML.parseResponseXML(v,"subtitle"));
					}
					// 充值设置
					if (AnalysisXML.parseResponseXML(v, "recharge") != null) {
						Common.iRechargSetting = Integer.valueOf(AnalysisXML.parseResponseXML(v, "recharge"));
					}

					// 分享
					String str = AnalysisXML.parseResponseXML(	v,"share");
					// The share text is kept as msg_db row type 10 with a fixed version of "1.0".
					// The row is updated if it exists and inserted otherwise.
					if (str != null && str.length() > 0) {
						DatabaseHelper mDBHelper = new DatabaseHelper(this,"msg_db", null, 1);
						Cursor c = mDBHelper.getCursor(10);
						if (c != null) {
							if (c.getCount() > 0) {
								mDBHelper.update(10,
										"1.0", str);
							} else {
								mDBHelper.insert(10,
										"1.0", str);
							}
						}
						c.close();
						mDBHelper.close();
					}

					// A single save persists every Common field this reply changed.
					Common.saveUserInfo(this);
				}
			} else if (id == 6) {
				// APK更新下载
				// 取消更新进度条
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// 提示安装
				String filename = Environment.getExternalStorageDirectory()
						+ "/" + Common.iAPKName;
				// A file at the external storage root named Common.iAPKName is opened in the
				// installer directly. Any other path is first given mode 644, making it readable
				// by other processes such as the package installer.
				if (v.equals(filename)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(v)),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {

					String apkFileName = v;
					String[] args = { "chmod", "644", apkFileName };
					ProcessBuilder builder = new ProcessBuilder(args);
					try {
						builder.start();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(new File(apkFileName)),
								"application/vnd.android.package-archive");
						startActivity(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (id == 5) {
				if (v == null || v.length() == 0) {
					return;
				}
				Log.i(TAG, "update = " + v);
				// The update prompt appears only when the code is "0" and a non-empty download URL
				// came back.
				String code = mAnalysisXML.paramXml(v, "code");
				if (code != null && code.equals("0")) {
					mAPKUrlPath = mAnalysisXML.paramXml(v, "url");

					if (mAPKUrlPath != null && mAPKUrlPath.length() > 0) {
						showUpdateVersionDialog();
					}
				}
			} else if (id == 4) {
				Log.i(TAG, "4 message = " + v);

				// 判断返回的码值
				String[] s = Common.split(v, "|");
				// 成功
				if (s[0].equals("1")) {
					if (s[1].length() == 0) {
						return;
					}
					message = s[1];
					if (message != null) {
						message = message.replace("\\n", "\n");
					}
					String oldMessage = getLocalMsg();
					PreferencesWrapper prefsWrapper = new PreferencesWrapper(
							this);
					// 读取上次弹出系统消息提示时间
					String last_tip_time = prefsWrapper
							.getPreferenceStringValue("sys_msg_tip_time");
					// 与现有消息不相同或距上次提示已满12小时则显示
					if (message != null && message.length() > 0) {
						// message ok show
						if (oldMessage == null
								|| !oldMessage.equals(message)
								|| last_tip_time == null
								|| System.currentTimeMillis()
										- Long.valueOf(last_tip_time) >= 43200000L) {
							showMessageTip();
							// 保存弹出时间
							prefsWrapper
									.setPreferenceStringValue(
											"sys_msg_tip_time",
											String.valueOf(System
													.currentTimeMillis()));
							// 保存
							DatabaseHelper mDBHelper = new DatabaseHelper(
									this, "msg_db", null, 1);
							// The row is stored with the version that getLocalMsg read.
							Cursor c = mDBHelper.getCursor(type);
							if (c != null) {
								if (c.getCount() > 0) {
									mDBHelper.update(type, version, message);
								} else {
									mDBHelper.insert(type, version, message);
								}
							}
							c.close();
							mDBHelper.close();
						}
					}
				}

			} else if (id == 3) {
				Log.i(TAG, "3 submitGetCert = " + v);
				// 判断返回的码值
				String[] s = Common.split(v, "|");
				// 成功
				if (s[0].equals("1")) {
					// Replies look like "1|x|certificate". An empty third field keeps the old
					// certificate.
					if (s[2].length() != 0) {
						// 存储证书
						Common.iCertification = s[2];
						Common.saveUserInfo(this);
					}
				}

			}
		}
	}

	/**
	 * 更新回拨号码
	 * @param version 服务器返回的回拨号码版本
	 * @param numbers 回拨号码
	 */
	private void updateCallBackNumbers(final int version, final String[] numbers){
		// Contact provider work runs off the UI thread. Contacts with the fixed name are replaced
		// only when the server's version is newer. The local version is saved only when
		// batchAddContact returns non-zero, so after a failed add the next settings reply tries
		// again.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 判断是否更新
				if(version > Common.iCallbackNumberVer){
					
					//删除原有
					MobileUtil.deleteContact(ViVoActivity.this, "样例热线");
					// 添加到通讯录
					if (numbers != null && numbers.length > 0) {

						try {
							// 添加到系统联系人
							int result = MobileUtil.batchAddContact(	ViVoActivity.this, numbers, "样例热线");
							if (result != 0) {
								// 本地版本
								Common.iCallbackNumberVer = version;
								// 存入本地文件
								Common.saveUserInfo(ViVoActivity.this);
							}

						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	@Override
	public void processUpate(int progress) {
		// DownLoadAPK reports progress here. It relies on showUpdateDialog having created
		// mProgressBar.
		mProgressBar.setProgress(progress);
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		// Closing the options menu also dismisses the system message popup, if it was built.
		if (mPopupSysMsg != null) {
			mPopupSysMsg.dismiss();
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (mPopupSysMsg != null) {
			mPopupSysMsg.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPopupSysMsg != null) {
			mPopupSysMsg.dismiss();
		}
		// The daemon timer created in initView is stopped here.
		timer.cancel();
		// Clears the static reference only if no newer activity has replaced it.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// Each resume reloads contacts and the call log into ViVoApplication on a background
		// thread. It then broadcasts "fresh_contact_ui" so screens can redraw, and the flag keeps
		// loads from overlapping.
		if (isDataLoadFinish) {
			isDataLoadFinish = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
						ViVoApplication.setContactList(MobileUtil
								.getAllContacts(ViVoActivity.this));
						ViVoApplication.setCallLogData(MobileUtil
								.getCallLogData(ViVoActivity.this, "", null));
					mApplication.sendBroadcast(new Intent("fresh_contact_ui"));
					isDataLoadFinish = true;
				}
			}).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops signal updates while the screen is not in the foreground. onResume registers the
		// listener again.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
	}

	// ----------------------------获信号强度Start--------------------------------------------------------
	private class MyPhoneStateListener extends PhoneStateListener {
		/*
		 * 得到信号强度
		 */
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int asu = signalStrength.getGsmSignalStrength();
			// Converts GSM asu to dBm as 2 * asu - 113, then stores the absolute value. Example:
			// asu 20 gives -73 dBm, stored as 73.
			double p = asu * 2 - 113;
			Common.g_Singnal = Math.abs(p);
		}
	}
	// ----------------------------获信号强度end--------------------------------------------------------
}
