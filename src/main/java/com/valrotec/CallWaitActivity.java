/*
 * Drives the outgoing call-back screen. On start it checks the network, posts a call-back request
 * to the server, plays a waiting sound through MediaPlayService and loads outgoing-call adverts
 * from the local database on a worker thread. The server reply arrives in postExecute, which on
 * success starts a one-second timer; each tick counts elapsed time, rotates adverts and posts
 * numbered messages to mHandler, which does all UI work on the main thread. A PhoneStateListener
 * follows the real call state and passes it on through flags in Common (iIsCalling,
 * iEndCallUIFlag, iShowAutoAnswer) that the tick reads. When the "autoanswer" preference is on,
 * the layout is shown as a system overlay window instead of the activity content, so every exit
 * path removes that window before finish, and onDestroy writes an outgoing call-log entry with the
 * counted duration.
 */
package com.valrotec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.telecom.TelecomManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.http.RequestTask1;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.utils.MD5;
import com.valrotec.utils.PreferencesWrapper;
import com.valrotec.utils.SlideImageLayout;
import com.mimi6612.R;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CallWaitActivity.java
 * 
 * 外呼等待UI
 */
public class CallWaitActivity extends Activity implements
		RequestTaskInterface {
	
	private String TAG = "CallWaitActivity";

	private TextView mtvCallSataus;/* 呼叫状态文本*/
	private TextView mtvUserName;/* 用户名称*/
	private TextView mtvUserNumber;/* 用户号码*/
	private TextView mtvCallTime;/* 通话时长*/
	private Button mbtnHFP;/* 免提*/
	private Button mbtnSilence;/* 静音*/
	private Button mbtnEndCall;/* 结束呼叫*/
	private AudioManager mAudioManager;/*音频管理*/
	private boolean misSilence = true; /*静音标志*/
	private boolean misHFP = true; /*免提标志*/
	/**
	 * True only while this activity has started MediaPlayService and not yet stopped it; every
	 * stop path checks it so the service is stopped once.
	 */
	private boolean mIsRring = false;/* 响铃 */
	/**
	 * mHour, mMinute and mCount hold the elapsed time that is shown and logged; mCount holds the
	 * seconds and wraps at 60 into mMinute.
	 */
	private int mHour = 0;/* 计时时*/
	private int mMinute = 0;/* 计时分*/
	private int mSecond = 0;/* 计时秒*/
	private int mCount = 0;
	/**
	 * Counts timer ticks while Common.iIsCalling is set; once it reaches 5, every later tick posts
	 * message 6.
	 */
	private int mWaitCallCount;
	/**
	 * Created up front so startTimer can reuse it; after cancel it is set to null because a
	 * cancelled Timer cannot schedule again, and startTimer then builds a new one.
	 */
	private Timer mTimer = new Timer();
	private String mCallFaill;
	private TimerTask mTimerTask;
	private Handler mHandler;
	private PreferencesWrapper mPreferencesWrapper;
	private long mSartTime;
	private ViewGroup mImageCircleView = null;
	
	/**
	 * Dot indicators whose index matches the advert page index; null until message 7 has been
	 * handled.
	 */
	private ImageView[] mImageCircleViews = null;
	// 滑动的viewPager
	private ViewPager mViewPager;
	/**
	 * Overlay layout used only in autoanswer mode; it stays null otherwise, and clearTopWindow
	 * then does nothing.
	 */
	private View mView;
	private SlideImageLayout mSlideImageLayout;
	private ArrayList<View> mImagePageViews = null;
	/**
	 * Filled on the advert worker thread in getAdert and read on the main thread after message 7.
	 */
	private ArrayList<Bitmap> mAdertBitmaps = new ArrayList<Bitmap>();
	private RelativeLayout mlayCallAdert;
	/**
	 * Tick counter for advert rotation, cycling from 0 to 5.
	 */
	private int mAdertPlayDelay = 0;
	private int pageIndex = 0;

	TelephonyManager telManager;
	private MobliePhoneStateListener mPhoneStateListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferencesWrapper = new PreferencesWrapper(this);
		// In autoanswer mode the layout is added to the WindowManager as an overlay rather than
		// set as content, so initView must look views up in mView.
		if (!mPreferencesWrapper
				.getPreferenceBooleanValue("autoanswer")) {
			setContentView(R.layout.callwait);
		} else {
			LayoutInflater inflater = LayoutInflater.from(this);  
			mView = inflater.inflate(R.layout.callwait, null);
			showTopWindow(mView);
		}
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		initView();
		initListener();
		telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new MobliePhoneStateListener();
		// Call-state changes are observed for the activity's whole life and unregistered in
		// onDestroy.
		telManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// All UI updates go through this handler; the timer task and the advert thread post its
		// message codes from other threads.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 更新界面
				switch (msg.what) {
				case 2: // 刷新计时
					// Shows hours:minutes:seconds without zero padding, e.g. 0:1:5 after 65 ticks.
					mtvCallTime.setText(mHour + ":" + mMinute + ":" + mCount);
					break;
				case 4: // 通话结束, 关闭界面
					if(mIsRring){
						Intent _Intent = new Intent(CallWaitActivity.this,
								com.valrotec.service.MediaPlayService.class);
						stopService(_Intent);
						mIsRring = false;
					}
					if (mPreferencesWrapper
							.getPreferenceBooleanValue("autoanswer")) {
						// The overlay belongs to the WindowManager, not the activity, so it must
						// be removed before finish or it stays on screen.
						clearTopWindow(mView);
					}
					
					finish();
					break;
				case 5: // 停止响铃
					if(mIsRring){
						Intent _Intent = new Intent(CallWaitActivity.this,
								com.valrotec.service.MediaPlayService.class);
						stopService(_Intent);
						mIsRring = false;
					}
					break;
				case 6: // 自动接听失败
					// Closes only if the phone is still ringing, that is the call-back was not
					// answered within the wait; in any other state the message is ignored.
					if (telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
						if (mPreferencesWrapper
								.getPreferenceBooleanValue("autoanswer")) {
							clearTopWindow(mView);
						}
						
						finish();
					}
					break;
				case 7: // 广告图片已读取
					initAdetViews();
					break;
				case 8: // 轮播下一张广告
					// Advances one page and wraps from the last page to the first, e.g. with 3
					// adverts the pages go 0, 1, 2, 0.
					if (mViewPager != null && mImagePageViews != null
							&& mImageCircleViews.length != 0) {
						if (mViewPager.getCurrentItem() == mImagePageViews
								.size() - 1) {
							mViewPager.setCurrentItem(0);
						} else {
							mViewPager
									.setCurrentItem(mViewPager.getCurrentItem() + 1);
						}
					}
					break;

				default:
					break;
				}
			}

		};

		// The request and waiting sound start only when Common.isConnNetWork returns 3; any other
		// result shows the no-network toast and leaves the screen open.
		if (Common.isConnNetWork(CallWaitActivity.this) == 3) {
			// Both flags are reset so state left from an earlier call does not trigger the
			// listener or tick logic.
			Common.iIsCalling = false;
			Common.iEndCallUIFlag = false;
			callBack();
			Intent _Intent = new Intent(CallWaitActivity.this,
					com.valrotec.service.MediaPlayService.class);
			startService(_Intent);
			mIsRring = true;
		} else {
			Toast.makeText(CallWaitActivity.this, 
					R.string.no_network, 3000).show();
		}
		
		// Started after mHandler exists because getAdert posts message 7 to it when adverts are
		// found.
		new Thread(new Runnable(){
			@Override
			public void run() {
				getAdert();
			}
			
		}).start();
	}

	private void initView() {
		// Both branches look up the same ids; they differ only in searching the overlay view or
		// the activity content.
		if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer")){
			mtvCallSataus = (TextView) mView
					.findViewById(R.id.cw_status_tip);
			mViewPager = (ViewPager) mView
					.findViewById(R.id.vp_call_ad);
			mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
			mtvUserName = (TextView) mView
					.findViewById(R.id.cw_tv_name);
			mtvUserName.setText(Common.iCallName);
			mtvUserNumber = (TextView) mView
					.findViewById(R.id.cw_tv_number);
			mtvUserNumber.setText(Common.iCallNumber);
			mtvCallTime = (TextView) mView
					.findViewById(R.id.cw_callTimer);
			mtvCallTime.setText("");
			mbtnHFP = (Button) mView.findViewById(R.id.cw_btn_mt);
			mbtnSilence = (Button) mView.findViewById(R.id.cw_btn_voice);
			mbtnEndCall = (Button) mView.findViewById(R.id.cw_btn_end);
			mImageCircleView = (ViewGroup) mView.findViewById(R.id.layout_circle_images);
		}else{
			mtvCallSataus = (TextView) findViewById(R.id.cw_status_tip);
			mViewPager = (ViewPager) findViewById(R.id.vp_call_ad);
			mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
			mtvUserName = (TextView) findViewById(R.id.cw_tv_name);
			mtvUserName.setText(Common.iCallName);
			mtvUserNumber = (TextView) findViewById(R.id.cw_tv_number);
			mtvUserNumber.setText(Common.iCallNumber);
			mtvCallTime = (TextView) findViewById(R.id.cw_callTimer);
			mtvCallTime.setText("");
			mbtnHFP = (Button) findViewById(R.id.cw_btn_mt);
			mbtnSilence = (Button) findViewById(R.id.cw_btn_voice);
			mbtnEndCall = (Button) findViewById(R.id.cw_btn_end);
			mImageCircleView = (ViewGroup) findViewById(R.id.layout_circle_images);
		}


	}

	private void initListener() {
		mbtnHFP.setOnClickListener(new OnCallSatausClickListener());
		mbtnSilence.setOnClickListener(new OnCallSatausClickListener());
		mbtnEndCall.setOnClickListener(new OnCallSatausClickListener());
	}
	
	/**
	 * 获得广告
	 */
	private void getAdert(){
		byte[] _bitmapByte = null;
		// Reads rows of type 1 on the worker thread; only the bitmap list is touched here, and the
		// UI work is left to message 7.
		AdvertBaseHelper _AdvertBaseHelper = new AdvertBaseHelper(
				CallWaitActivity.this, "advert_db", null, 8);
		//type =1 外呼
		Cursor _Cursor = _AdvertBaseHelper
				.queryByType(1);

		if (_Cursor.getCount() > 0) {
			_Cursor.moveToFirst();
			do {
				_bitmapByte=_Cursor.getBlob(_Cursor.getColumnIndex("bitmap"));
				// Rows without bitmap data are skipped, so the list can be shorter than the cursor
				// count.
				if(_bitmapByte!= null){
					Bitmap bitmap = BitmapFactory.decodeByteArray(_bitmapByte, 0, _bitmapByte.length);
					mAdertBitmaps.add(bitmap);
				}
			} while (_Cursor.moveToNext());
			// Sent only when at least one row exists; with no rows the advert pager is never set
			// up.
			mHandler.sendEmptyMessage(7);
		}
		_Cursor.close();
		_AdvertBaseHelper.close();
		Log.i(TAG, "count size = " + _Cursor.getCount());
	}

	/**
	 * Nulls both fields so a later startTimer creates a fresh timer and task.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Schedules ticks every 1000 ms after a 1000 ms delay, reusing or creating the timer and task;
	 * called from postExecute once the server confirms the call.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					// Seconds roll into minutes at 60 and minutes into hours at 60; e.g. after
					// 3661 ticks the fields are 1, 1, 1.
					mCount++;
					if (mCount > 59) {
						mCount = 0;
						mMinute++;
						if (mMinute > 59) {
							mMinute = 0;
							mHour++;
						}
					}
					// While a call-back is under way the counter climbs to 5 over five ticks; from
					// the sixth tick on, message 6 is sent every tick until the screen closes.
					if (Common.iIsCalling) {
						if (mWaitCallCount == 5) {
							mHandler.sendEmptyMessage(6);
						} else {
							mWaitCallCount++;
						}
					}

					// The listener sets this flag when the phone goes idle after a call; clearing
					// it here means message 4 is posted once.
					if (Common.iEndCallUIFlag) {
						Common.iEndCallUIFlag = false;
						mHandler.sendEmptyMessage(4);
					}

					// The waiting sound is stopped on the first tick after the call-back starts
					// ringing.
					if (mIsRring && Common.iIsCalling) {
						mHandler.sendEmptyMessage(5);
					}
					
					// Trace: the counter goes from 0 to 5 over five ticks, and the sixth tick
					// sends message 8 and resets it, so adverts change about every six seconds.
					if(mAdertPlayDelay == 5){
						mAdertPlayDelay = 0;
						mHandler.sendEmptyMessage(8);
					}else{
						mAdertPlayDelay ++;
					}
					
					mHandler.sendEmptyMessage(2);
				}

			};
		}

		if (mTimer != null && mTimerTask != null) {
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}
	
	/**
	 * 设置广告
	 */
	private void initAdetViews() {
		// Builds one pager page and one dot per loaded bitmap and sets the pager adapter; runs on
		// the main thread in response to message 7.
		mImagePageViews = new ArrayList<View>();
		mSlideImageLayout = new SlideImageLayout(this);
		mViewPager.setCurrentItem(mAdertBitmaps.size());
		mSlideImageLayout.setCircleImageLayout(mAdertBitmaps.size());
		// Sized to the bitmap count so onPageSelected can index the dots by page position.
		mImageCircleViews = new ImageView[mAdertBitmaps.size()];
		// Cleared first so rebuilding does not leave duplicate dots.
		mImageCircleView.removeAllViews();
		for (int i = 0; i < mAdertBitmaps.size(); i++) {
			mImagePageViews.add(mSlideImageLayout
					.getSlideImageLayout(mAdertBitmaps.get(i)));

			mImageCircleViews[i] = mSlideImageLayout
					.getCircleImageLayout(i);

			mImageCircleView.addView(mSlideImageLayout
					.getLinearLayout(mImageCircleViews[i],
							10,10));

			mViewPager.setAdapter(new SlideImageAdapter());
		}
	}

	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// Marks the dot at the selected index and resets every other dot; the index must be
			// below mImageCircleViews.length.
			pageIndex = index;
			mSlideImageLayout.setPageIndex(index);

			for (int i = 0; i < mImageCircleViews.length; i++) {
				mImageCircleViews[index]
						.setBackgroundResource(R.drawable.dot_selected);
				if (index != i) {
					mImageCircleViews[i]
							.setBackgroundResource(R.drawable.dot_none);
				}
			}
		}
	}

	private class SlideImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImagePageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Any exception from adding the page is swallowed, and the same view is still returned
			// so isViewFromObject matches it.
			try {
				((ViewPager) container).addView(mImagePageViews.get(position));
			} catch (Exception e) {

			}
			return mImagePageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Positions outside the current list are ignored instead of throwing.
			if(mImagePageViews.size() == 0 || (position >= mImagePageViews.size())){
				return;
			}
			((ViewPager) container).removeView(mImagePageViews.get(position));
		}
	}

	/**
	 * 发起回拨请求
	 */
	private void callBack() {
		// The user's own number is loaded from stored user info if not yet known; if it is still
		// empty, no request is sent and the binding tip is shown.
		if(Common.iMyPhoneNumber.length() == 0){
			Common.getUserInfo(CallWaitActivity.this);
		}
		
		if (Common.iMyPhoneNumber.length() == 0) {
			Toast.makeText(CallWaitActivity.this, R.string.app_tip_bangding, 3000)
					.show();
		} else {
			Common.iCallNumber = Common
					.analysePhoneNumber(Common.iCallNumber);
			// Numbers of 7 or 8 digits after analysePhoneNumber get Common.iZone put in front when
			// it is set, and the shown number is updated to match.
			if (Common.iCallNumber.length() == 7 ||
					Common.iCallNumber.length() == 8) {
				if(Common.iZone.length() != 0){
					Common.iCallNumber =  Common.iZone + Common.iCallNumber;
					mtvUserNumber.setText(Common.iCallNumber);
				}
			}
			String callNumbler;
			// With iShowOrHidePhone 0, the int 9 is joined in front as text, e.g. "12345678"
			// becomes "912345678"; otherwise the number is sent unchanged.
			if (Common.iShowOrHidePhone == 0) {
				callNumbler = 9+ Common.iCallNumber;
			} else {
				callNumbler = Common.iCallNumber;
			}
			String url = Common.callPath();
			Log.i(TAG, "callNumbler = " + callNumbler);
			Log.i(TAG, "myphone = " + Common.iMyPhoneNumber);
			Log.i(TAG, "id = " + Common.iAgentId);
			Map requestParam = new HashMap();
			requestParam.put("mobile", Common.iMyPhoneNumber);
			requestParam.put("called", callNumbler);
			requestParam.put("account", Common.iAccount);
			requestParam.put("softid", Common.iAgentId); 
			requestParam.put("platform", "android"); 
			requestParam.put("multiAgent", Common.iMultiAgent);
			// The digest covers own number, agent id, the called number as sent (with any prefix)
			// and a fixed suffix, in that order; if MD5 is unavailable the request goes without an
			// md5 field.
			try {
				requestParam.put("md5",MD5.getMD5(Common.iMyPhoneNumber + Common.iAgentId
						+ callNumbler + "ysw"));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Sent asynchronously with request type 0; the reply comes back through postExecute on
			// this activity.
			RequestTask1 _RequestTask = new RequestTask1(
					CallWaitActivity.this, url, requestParam, "POST",	CallWaitActivity.this, 0, "call");
			_RequestTask.execute(url);
			Log.i(TAG, "call send" + url);
			 Log.i(TAG, "call send" + requestParam);
		}

	}

	private class OnCallSatausClickListener implements
			android.view.View.OnClickListener {

		public void onClick(View view) {
			int _ID = view.getId();
			switch (_ID) {
			case R.id.cw_btn_mt:
				// The speaker is toggled first, then the background is picked from the new state.
				mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
				if (mAudioManager.isSpeakerphoneOn()) {
					mbtnHFP.setBackgroundResource(R.drawable.mt_select);
				}else{
					mbtnHFP.setBackgroundResource(R.drawable.mt_none);
				}
				break;
			case R.id.cw_btn_voice:
				// Here the background is picked from the state before toggling: an unmuted
				// microphone shows voice_select and is then muted.
				if(!mAudioManager.isMicrophoneMute()){
					mbtnSilence
					.setBackgroundResource(R.drawable.voice_select);
				}else {
					mbtnSilence
					.setBackgroundResource(R.drawable.voice_none);
				}
				mAudioManager.setMicrophoneMute(!mAudioManager.isMicrophoneMute());
				break;
			case R.id.cw_btn_end:
				// Hangs up, clears the calling flag so the tick stops counting toward message 6,
				// removes any overlay, then closes.
				endCall();
				Common.iIsCalling = false;
				if (mPreferencesWrapper
						.getPreferenceBooleanValue("autoanswer")) {
					clearTopWindow(mView);
				}
				
				finish();
				break;
			}
		}
	}

	public void showTopWindow(View view) {
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Full-screen window of the priority-phone type, added through the application context
		// rather than the activity window.
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.x = 0;
		params.y = 0;
		windowManager.addView(view, params);  
	}
	
	public void showTopWindow2(View view) {
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Takes no focus and lets touches outside its bounds reach windows below; pinned top-left
		// with content height.
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |  
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.x = 0;
		params.y = 0;
		windowManager.addView(view, params);  
	}

	public void clearTopWindow(View view) {
		// Removes the view only when it exists and is shown, so calling this outside autoanswer
		// mode or twice does nothing.
		if (view != null && view.isShown()) {
			WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			windowManager.removeView(view); 
		}
	}

	private void endCall() {
		TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method mthEndCall;
		try {
			// Gets ITelephony through reflection; the hang-up itself goes through TelecomManager
			// and happens only when the phone is off-hook, and any exception is printed and
			// ignored.
			mthEndCall = c.getDeclaredMethod("getITelephony");
			mthEndCall.setAccessible(true);
			ITelephony iTel = (ITelephony) mthEndCall.invoke(telMag);
			if (telMag.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void startCall() {
		TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method mthStartCall;
		try {
			// Same reflective lookup, then answers the ringing call; failures are printed and
			// ignored.
			mthStartCall = c.getDeclaredMethod("getITelephony");
			mthStartCall.setAccessible(true);
			ITelephony iTel = (ITelephony) mthStartCall.invoke(telMag);
			iTel.answerRingingCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered first so no call-state callback changes Common flags during teardown.
		telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if(mIsRring){
			mIsRring = false;
			Intent _Intent = new Intent(this,
					com.valrotec.service.MediaPlayService.class);
			stopService(_Intent);
		}
		
		// An entry is written only when a number is set; duration in seconds is hours*3600 +
		// minutes*60 + seconds, e.g. 0:2:5 gives 125.
		if(Common.iCallNumber.length() > 0){
			ContentValues _ContentValues = new ContentValues();
			_ContentValues.put(Calls.NUMBER, Common.iCallNumber);//手机号
			_ContentValues.put(Calls.DATE, System.currentTimeMillis());
			_ContentValues.put(Calls.TYPE, Calls.OUTGOING_TYPE);//去电
			_ContentValues.put(Calls.DURATION, mHour*60*60 + mMinute*60 + mCount);//时长
			_ContentValues.put(Calls.NEW, 1);
			_ContentValues.put(Calls.CACHED_NUMBER_TYPE, 0);
			_ContentValues.put(Calls.CACHED_NUMBER_LABEL, "");
			_ContentValues.put(Calls.CACHED_NAME, Common.iCallName);
			
			getContentResolver().insert(Calls.CONTENT_URI, _ContentValues);
		}
		
		// Shared flags, speaker and name are reset so the next call screen starts from defaults.
		Common.iShowAutoAnswer = false;
		Common.iIsCalling = false;
		mAudioManager.setSpeakerphoneOn(false);
		Common.iCallName = "";
	}

	private class MobliePhoneStateListener extends PhoneStateListener {

		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Idle after a call sets the flag that the tick turns into message 4; if no timer
				// is running, nothing closes the screen here.
				if (Common.iIsCalling) {
					Common.iEndCallUIFlag = true;
					Common.iIsCalling = false;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "CALL_STATE_OFFHOOK");
				// Off-hook means the call was taken, so auto-answer must not start for it.
				Common.iShowAutoAnswer = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(mIsRring){
					Intent _Intent = new Intent(CallWaitActivity.this,
							com.valrotec.service.MediaPlayService.class);
					stopService(_Intent);
					mIsRring = false;
				}
				// The auto-answer service starts at most once per successful request, since
				// postExecute sets iShowAutoAnswer and this branch clears it.
				if (Common.iShowAutoAnswer
						&& mPreferencesWrapper
						.getPreferenceBooleanValue("autoanswer")) {
					Log.i(TAG, "CALL_STATE_RINGING");
					Common.iShowAutoAnswer = false;
					Common.iIsCalling = true;
					CallWaitActivity.this.startService(new Intent(CallWaitActivity.this,
							com.valrotec.autoanswer.AutoAnswerIntentService.class));
				}
				// Without auto-answer the calling flag is still set, so the tick stops the waiting
				// sound and counts toward message 6.
				if (!mPreferencesWrapper.getPreferenceBooleanValue("autoanswer")) {
					Common.iIsCalling = true;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void postExecute(String result, int requType) {
		// 返回格式: 状态|信息, 状态为 1 表示呼叫成功
		if (result == null || result.equals("")) {
			Toast.makeText(CallWaitActivity.this, R.string.call_msg_6, 3000).show();
			if (mPreferencesWrapper
					.getPreferenceBooleanValue("autoanswer")) {
				clearTopWindow(mView);
			}
			finish();
			return;
		}
		Log.i(TAG, "return result = " + result);
		// Split on "|": "1|ok" succeeds, "0|busy" shows "busy" and closes, and a reply without a
		// separator counts as a failure.
		String[] tmp = Common.split(result, "|");
		
		if (tmp.length >= 2 && tmp[0].equals("1")) {// 呼叫成功
			mtvCallSataus.setText(R.string.cw_call_success);
			// Allows one auto-answer when the call-back rings, and starts the tick that drives the
			// time display, adverts and close checks.
			Common.iShowAutoAnswer = true;
			startTimer();

		} else if(tmp.length >= 2 && !tmp[0].equals("1")){
			Toast.makeText(CallWaitActivity.this, tmp[1], 3000)
					.show();
			
			if (mPreferencesWrapper
					.getPreferenceBooleanValue("autoanswer")) {
				clearTopWindow(mView);
			}
			finish();
		}else {
			Toast.makeText(CallWaitActivity.this, R.string.cw_call_fail,3000).show();
			if (mPreferencesWrapper
					.getPreferenceBooleanValue("autoanswer")) {
				clearTopWindow(mView);
			}
			finish();
		}
	}

}
