/*
 * Tests phone binding: the startup tip leads to BangDingActivity, where an empty password is
 * refused without a request, a wrong one is refused by the server, and the right one saves number,
 * password and cert. A bound user gets no tip, has the cert refreshed on start, and without a
 * network only the float window service is started. bindTip finds the tip among the shown dialogs
 * by its message.
 */
package com.valrotec.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.mimi6612.R;
import com.valrotec.AppTestBase;
import com.valrotec.Common;
import com.valrotec.ViVoActivity;
import com.valrotec.service.FloatWindowService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BangDingActivityTest extends AppTestBase {

	/** 启动时弹出的绑定提示，没有则 null */
	private AlertDialog bindTip(ViVoActivity main) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Matches by the app_update_tip4 text; the method gives null when no dialog with it
			// was shown.
			if (main.getString(R.string.app_update_tip4).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private void submit(BangDingActivity a, String phone, String password) {
		((EditText) a.findViewById(R.id.bangding_phone)).setText(phone);
		((EditText) a.findViewById(R.id.bangding_password)).setText(password);
		a.findViewById(R.id.bangding_ok).performClick();
	}

	@Test
	public void bindingFromTheTipBindsOnlyWithTheRightPassword() throws Exception {
		ViVoActivity main = startMain();
		// Pressing the positive button and idling must start BangDingActivity, whose intent is
		// then used to build it.
		bindTip(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(BangDingActivity.class.getName(), it.getComponent().getClassName());
		BangDingActivity a = Robolectric.buildActivity(BangDingActivity.class, it).setup().get();
		// 密码为空：提示，不发请求；密码错误：显示原因，仍未绑定
		submit(a, "13800138000", "");
		assertEquals(a.getString(R.string.bangding_empty), ShadowToast.getTextOfLatestToast());
		submit(a, "13800138000", "654321");
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Only one request carries this mobile, the wrong-password one, so the empty-password
		// attempt sent nothing.
		assertEquals(1, mServer.requests.stream().filter(r -> "13800138000".equals(r.get("mobile"))).count());
		assertFalse(a.isFinishing());
		// A refused login leaves Common.iMyPhoneNumber empty.
		assertEquals("", Common.iMyPhoneNumber);
		// 密码正确：保存号码、密码与证书，关闭；重新读取后仍已绑定
		submit(a, "13800138000", "123456");
		waitFor(a::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// Clearing the fields before getUserInfo proves the values come back from storage.
		Common.iMyPhoneNumber = Common.iAccount = Common.iPassword = Common.iCertification = "";
		Common.getUserInfo(mApp);
		assertEquals("13800138000", Common.iMyPhoneNumber);
		assertEquals("13800138000", Common.iAccount);
		assertEquals("123456", Common.iPassword);
		assertEquals("1000001", Common.iCertification);
	}

	@Test
	public void boundLauncherShowsNoTipAndRefreshesTheCert() throws Exception {
		bind();
		// A new cert on the server must reach Common and storage on the next start.
		mServer.users.get("13800138000").put("cert", "2000002");
		ViVoActivity main = startMain();
		assertNull(bindTip(main));
		waitFor(() -> "2000002".equals(Common.iCertification));
		Common.iCertification = "";
		Common.getUserInfo(mApp);
		assertEquals("2000002", Common.iCertification);
		// 没有网络：isConnectingToInternet 不为 3，只启动悬浮窗服务
		shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(mApp).clearStartedServices();
		startMain();
		// After clearing, exactly one service start is recorded, the float window service, and
		// nothing follows it.
		assertEquals(FloatWindowService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
