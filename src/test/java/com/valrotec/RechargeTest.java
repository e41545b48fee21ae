/*
 * Tests the recharge screens against the stub. They cover card recharge storing the returned cert
 * and refusing a reused card, local checks that send nothing, flow recharge with its carrier
 * confirmation dialog, tariff text that is fetched and then kept offline, and navigation from the
 * more tab. openRow clicks a list row and builds whatever activity that click started, so the
 * tests follow the real navigation.
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimi6612.R;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class RechargeTest extends AppTestBase {

	/** 点列表的第 position 行，启动它打开的界面 */
	private Activity openRow(Activity list, int id, int position) {
		ListView lv = list.findViewById(id);
		// performItemClick with a null view still calls the list's item listener with that
		// position.
		lv.performItemClick(null, position, position);
		Intent it = shadowOf(list).getNextStartedActivity();
		// Fails through activityClass if the click started nothing.
		return Robolectric.buildActivity(activityClass(it), it).setup().get();
	}

	private ChongZhiActivity openRecharge(int row) {
		bind();
		// Row 0 opens card recharge and row 1 opens flow recharge, as the two tests use them.
		Activity list = Robolectric.buildActivity(ChongZhiListActivity.class).setup().get();
		return (ChongZhiActivity) openRow(list, R.id.chongzhi_list, row);
	}

	private static void submit(Activity a, String card, String pass) {
		((EditText) a.findViewById(R.id.czs1_edit1)).setText(card);
		((EditText) a.findViewById(R.id.czs1_edit2)).setText(pass);
		// Clicking title_btn4 submits the card number and password just entered.
		a.findViewById(R.id.title_btn4).performClick();
	}

	private Map<String, String> lastRequest() {
		// Returns the most recently recorded request. It throws if nothing was recorded.
		return mServer.requests.get(mServer.requests.size() - 1);
	}

	@Test
	public void cardRechargeSucceedsOnceAndStoresCert() throws Exception {
		// The stub returns this cert when the pay succeeds.
		mServer.users.get("13800138000").put("cert", "1000099");
		ChongZhiActivity cz = openRecharge(0);
		EditText card = cz.findViewById(R.id.czs1_edit1);
		submit(cz, "8800000001", "111111");
		// Success is detected when Common.iCertification takes the new cert.
		waitFor(() -> "1000099".equals(Common.iCertification));
		assertEquals(cz.getString(R.string.app_chongzhi_success), ShadowToast.getTextOfLatestToast());
		assertEquals("1000099", android.preference.PreferenceManager
				.getDefaultSharedPreferences(mApp).getString("cert", ""));
		// The card field is cleared only on success; the failed second attempt below keeps it.
		assertEquals("", card.getText().toString());
		Map<String, String> req = lastRequest();
		assertEquals("pay", req.get("act"));
		assertEquals("8800000001", req.get("pin"));
		assertEquals("5", req.get("money"));
		assertEquals("3", req.get("type"));

		// 同一张卡再充：显示后台给的原因，卡号不清空
		submit(cz, "8800000001", "111111");
		// Reusing the same card makes the stub refuse it, and its reason appears as a toast.
		waitFor(() -> "该卡已使用".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("8800000001", card.getText().toString());

		// 密码为空、卡号为空、未绑定：只提示，不发请求
		int sent = mServer.requests.size();
		// The request count is saved first, so the three invalid submits can be shown to send
		// nothing.
		submit(cz, "8800000002", "");
		assertEquals(cz.getString(R.string.chongzhi_5), ShadowToast.getTextOfLatestToast());
		submit(cz, "", "222222");
		assertEquals(cz.getString(R.string.chongzhi_4), ShadowToast.getTextOfLatestToast());
		// Clearing the account makes the user count as unbound without changing the preferences.
		Common.iAccount = "";
		submit(cz, "8800000002", "222222");
		assertEquals(cz.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());
		// The pause gives any request started by mistake time to reach the stub before the count
		// is compared.
		Thread.sleep(300);
		assertEquals(sent, mServer.requests.size());
	}

	@Test
	public void flowRechargeShowsCarrierAndPostsCard() throws Exception {
		// openRecharge binds the user, so the dialog later shows the test number.
		ChongZhiActivity cz = openRecharge(1);
		// 等号段查询的线程结束
		((Thread) ReflectionHelpers.getField(cz, "getmobiletype")).join(10000);
		// 密码错：显示原因，不关闭
		submit(cz, "6600000001", "000000");
		// Each submit opens the confirmation dialog, and the request is sent only after OK is
		// clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.flowcharge_dialog_ok).performClick();
		waitFor(() -> "卡号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed flow recharge keeps the screen open for another try.
		assertFalse(cz.isFinishing());
		submit(cz, "6600000001", "123123");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("13800138000",
				((TextView) d.findViewById(R.id.flowcharge_dialog_num)).getText().toString());
		assertEquals("中国移动",
				((TextView) d.findViewById(R.id.flowcharge_dialog_operator)).getText().toString());
		d.findViewById(R.id.flowcharge_dialog_ok).performClick();
		waitFor(cz::isFinishing);
		assertEquals("流量充值成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> req = lastRequest();
		// Flow recharge posts to its own path, which the stub records under _path.
		assertEquals("/lyb/tel/cardpay.php", req.get("_path"));
		assertEquals("6600000001", req.get("card"));
		assertEquals("13800138000", req.get("mobile"));
	}

	@Test
	public void tariffTextFetchedShownAndKept() throws Exception {
		bind();
		// The stub's tariff text for type 2 is what the screen should display.
		String text = mServer.msgs.get("2");
		Activity a = Robolectric.buildActivity(ChargeIntroActivity.class).setup().get();
		TextView msg = a.findViewById(R.id.chargeintro_msg);
		waitFor(() -> text.equals(msg.getText().toString()));
		assertEquals("2", lastRequest().get("type"));
		// With the server stopped, the second screen must still show the text, so the first reply
		// must have been saved.
		mServer.stop();
		a = Robolectric.buildActivity(ChargeIntroActivity.class).setup().get();
		assertEquals(text, ((TextView) a.findViewById(R.id.chargeintro_msg)).getText().toString());
	}

	@Test
	public void moreTabRowsOpenScreensAndBackOnRechargeTabGoesToDial() throws Exception {
		ViVoActivity main = startMain();
		Activity more = startTab(main, "more_tab");
		Class<?>[] screens = { ChongZhiListActivity.class, ChargeIntroActivity.class,
				BangDingActivity.class, SettingActivity.class };
		// Rows 0 to 3 of the more tab's list must open these four screens in order.
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], openRow(more, R.id.chongzhi_list, i).getClass());
		}
		// The tab button switches the host to mgrsc_tab, and its content is then built from the
		// tab's intent.
		main.findViewById(R.id.main_tab_grsc).performClick();
		assertEquals("mgrsc_tab", main.getTabHost().getCurrentTabTag());
		Activity cz = startTab(main, "mgrsc_tab");
		// Back is handled here: it returns true and moves the host to the dial tab instead of
		// finishing this screen.
		assertTrue(cz.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("dial_tab", main.getTabHost().getCurrentTabTag());
		assertFalse(cz.isFinishing());
	}
}
