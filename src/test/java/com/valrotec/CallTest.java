/*
 * End-to-end tests of the callback call flow against the backend stub. They cover typing on the
 * dial tab, the call-wait screen's request and ad carousel, ending a call and writing the call
 * log, refusal and no-reply handling, area-code and +86 handling from the settings, and the
 * auto-answer overlay window. Helpers set the phone state through the shadow TelephonyManager,
 * read the last "call" request the stub recorded, and type digits by clicking keypad views found
 * by their text.
 */
package com.valrotec;

import static com.google.common.collect.Iterables.getLast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimi6612.R;
import com.valrotec.autoanswer.AutoAnswerIntentService;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.service.MediaPlayService;
import com.valrotec.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Map;

public class CallTest extends AppTestBase {

	@Test
	public void typedNumberIsCalledBackThroughCallBarAndLoggedOnClose() throws Exception {
		bind();
		// 两张外呼广告（类型 1）
		AdvertBaseHelper db = new AdvertBaseHelper(mApp, "advert_db", null, 8);
		// A 4x4 bitmap is enough here, since only the number of ads matters to the carousel.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		db.insert("a", b, 1);
		db.insert("b", b, 1);
		ViVoActivity main = startMain();
		DialActivity dial = (DialActivity) startTab(main, "dial_tab");
		// Twelve digits are typed and one is deleted, so the display shows the 11-digit number.
		type(dial.mlayDial, "139123456789");
		dial.findViewById(R.id.dial_delete).performClick();
		assertEquals("13912345678", dial.numberTextView.getText().toString());
		// Once a number is entered, the main screen shows the call bar in place of its tab bar.
		assertEquals(View.VISIBLE, main.mlayCallBar.getVisibility());
		assertEquals(View.GONE, main.mlayMainTabGroup.getVisibility());
		main.findViewById(R.id.dialcall).performClick();
		// The call button started CallWaitActivity from the dial tab, and the test builds that
		// activity from the same intent.
		Intent it = shadowOf(dial).getNextStartedActivity();
		var c = Robolectric.buildActivity(CallWaitActivity.class, it).setup();
		CallWaitActivity cw = c.get();
		View w = cw.getWindow().getDecorView();
		// 替身校验 md5 后才应答 1；隐藏号码设置为 0 时号码前加 9
		waitFor(() -> text(w, R.id.cw_status_tip).equals(cw.getString(R.string.cw_call_success)));
		assertEquals("913912345678", call().get("called"));
		ViewPager pager = cw.findViewById(R.id.vp_call_ad);
		ViewGroup dots = cw.findViewById(R.id.layout_circle_images);
		// The carousel is filled asynchronously, so the test waits until the adapter and both dots
		// exist.
		waitFor(() -> pager.getAdapter() != null && dots.getChildCount() == 2);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Each dot sits inside the margin layout from SlideImageLayout.getLinearLayout, hence the
		// inner child.
		View dot = ((ViewGroup) dots.getChildAt(1)).getChildAt(0);
		assertEquals(R.drawable.dot_selected, shadowOf(dot.getBackground()).getCreatedFromResId());
		// A non-empty timer shows the call has started counting.
		waitFor(() -> text(w, R.id.cw_callTimer).length() > 0);
		// 通话中按结束
		phone(TelephonyManager.CALL_STATE_OFFHOOK);
		cw.findViewById(R.id.cw_btn_end).performClick();
		assertTrue(cw.isFinishing());
		c.pause().stop().destroy();
		// The last insert through the resolver must be the call-log row: the dialled number
		// without the 9 prefix, with a duration of at least one second.
		ContentValues v = getLast(shadowOf(mApp.getContentResolver()).getInsertStatements()).getContentValues();
		assertEquals("13912345678", v.getAsString(Calls.NUMBER));
		assertTrue(v.getAsInteger(Calls.DURATION) >= 1);
		// 关闭后再来电，不再改动呼叫标志
		phone(TelephonyManager.CALL_STATE_RINGING);
		// After the screen is destroyed, a ringing event must leave Common.iIsCalling false.
		assertFalse(Common.iIsCalling);
	}

	@Test
	public void refusedCallClosesWithItsReasonAndNoReplyIsTold() throws Exception {
		bind();
		// Removing the bound user makes the stub refuse the call, and the reason it gives is shown
		// as a toast.
		mServer.users.remove("13800138000");
		CallWaitActivity cw = callWait("13912345678");
		waitFor(cw::isFinishing);
		assertEquals("该手机号未绑定", ShadowToast.getTextOfLatestToast());
		// 没有应答：提示 call_msg_6 并关闭
		mServer.stop();
		// With the server stopped, no reply arrives at all.
		CallWaitActivity silent = callWait("13912345678");
		waitFor(() -> mApp.getString(R.string.call_msg_6).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(silent.isFinishing());
	}

	@Test
	public void shortNumberGetsZoneFromSettings() throws Exception {
		bind();
		var s = Robolectric.buildActivity(SettingActivity.class).setup();
		((EditTextPreference) s.get().findPreference("zone")).setText("0755");
		((ListPreference) s.get().findPreference("showorhidephone")).setValue("1");
		// Pausing the settings screen runs Common.getUserInfo, which picks up zone 0755 and
		// showorhidephone 1. With 1, no 9 is prefixed, so 123-4567 loses its dash and gets the
		// zone: 0755 + 1234567 = 07551234567.
		s.pause();
		CallWaitActivity cw = callWait("123-4567");
		waitFor(() -> call() != null);
		assertEquals("07551234567", call().get("called"));
		assertEquals("07551234567", text(cw.getWindow().getDecorView(), R.id.cw_tv_number));
		// Clearing the recorded requests makes call() return only the next call.
		mServer.requests.clear();
		// The +86 prefix and the spaces are removed, and no zone is added to this mobile number.
		callWait("+86 139 1234 5678");
		waitFor(() -> call() != null);
		assertEquals("13912345678", call().get("called"));
	}

	@Test
	public void autoAnswerWindowAnswersRingingAndClosesOnHangUp() throws Exception {
		bind();
		// The autoanswer preference makes the call screen appear as an overlay window instead of
		// only as an activity.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("autoanswer", true).commit();
		CallWaitActivity cw = callWait("13912345678");
		// 自动接听时界面是置顶窗口
		ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
		// The overlay is found as the window-manager view that contains the ad pager.
		View top = wm.getViews().stream().filter(v -> v.findViewById(R.id.vp_call_ad) != null).findAny().get();
		waitFor(() -> text(top, R.id.cw_status_tip).equals(cw.getString(R.string.cw_call_success)));
		String tone = MediaPlayService.class.getName();
		// A successful call starts MediaPlayService, which plays the ringtone tone once it is
		// created.
		assertEquals(tone, service(shadowOf(mApp).getNextStartedService()));
		Robolectric.buildService(MediaPlayService.class).create();
		assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
		// 回拨来电响铃：停止提示音，自动接听
		phone(TelephonyManager.CALL_STATE_RINGING);
		// Ringing stops the tone service and starts AutoAnswerIntentService.
		assertEquals(tone, service(shadowOf(mApp).getNextStoppedService()));
		assertEquals(AutoAnswerIntentService.class.getName(), service(shadowOf(mApp).getNextStartedService()));
		// 挂断后关闭置顶窗口
		phone(TelephonyManager.CALL_STATE_OFFHOOK);
		// Going off-hook and then idle counts as a hang-up: the screen finishes and removes its
		// overlay view.
		phone(TelephonyManager.CALL_STATE_IDLE);
		waitFor(cw::isFinishing);
		assertFalse(wm.getViews().contains(top));
	}

	private CallWaitActivity callWait(String number) {
		// The number is set through Common, as the dial path does, and the screen is then built
		// without an intent.
		Common.iCallNumber = number;
		return Robolectric.buildActivity(CallWaitActivity.class).setup().get();
	}

	/** 替身收到的最后一个呼叫请求 */
	private Map<String, String> call() {
		// The request list is scanned under its own lock. reduce((a, b) -> b) keeps the last
		// request whose act is "call", or returns null if there is none.
		synchronized (mServer.requests) {
			return mServer.requests.stream().filter(m -> "call".equals(m.get("act"))).reduce((a, b) -> b)
					.orElse(null);
		}
	}

	private static void type(View keypad, String digits) {
		ArrayList<View> k = new ArrayList<>();
		for (char c : digits.toCharArray()) {
			// For each character, views whose text matches it are collected, and the first one
			// found is clicked.
			keypad.findViewsWithText(k, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
			k.remove(0).performClick();
		}
	}

	private void phone(int state) {
		// The second argument is the incoming number reported with the new state.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "1");
	}

	private static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	private String service(Intent it) {
		return it.getComponent().getClassName();
	}
}
