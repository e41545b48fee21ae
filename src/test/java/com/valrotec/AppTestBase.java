/*
 * Shared Robolectric setup. Before each test it starts a BackendServer serving stubs/backend/data,
 * saves the address returned by start as the "server" preference, and reloads Common's user info;
 * after each test it stops the server. Subclasses call bind to log in the test user, startMain and
 * startTab to build the main screen and its tab activities, and waitFor to pump the main looper
 * while background requests finish.
 */
package com.valrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrotec.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * 测试公用：每个测试一个后台替身，服务器设置指向它
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected BackendServer mServer;
	protected Application mApp;

	@Before
	public void startServer() throws Exception {
		mServer = new BackendServer(new File("stubs/backend/data"));
		mApp = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("server", mServer.start(0)).commit();
		// This runs after the preference is written, so Common picks up the stub's address before
		// any request.
		Common.getUserInfo(mApp);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** 绑定测试用户 13800138000 */
	protected void bind() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("mobile", "13800138000").putString("account", "13800138000")
				.putString("password", "123456").putString("cert", "1000001").commit();
		// Reloads the user info so the bound account, password and cert apply to the next request.
		Common.getUserInfo(mApp);
	}

	/** 处理主线程消息，直到条件成立（最多 10 秒） */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the work posted to the main thread, such as UI updates from background
			// replies. The condition is checked after each pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The timeout is checked only after the condition, so a condition that already holds
			// returns at once. Otherwise the loop polls every 20 ms.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("等待超时");
			}
			Thread.sleep(20);
		}
	}

	/** 用清单的 MAIN/LAUNCHER 意图启动应用 */
	protected ViVoActivity startMain() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// setup drives create, start and resume, so the activity is fully shown before the test
		// touches it.
		return (ViVoActivity) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
	}

	/** 启动标签页的内容（Robolectric 的 TabHost 只记录标签的意图） */
	protected Activity startTab(ViVoActivity main, String tag) {
		// The content intent is read from the tab spec and the activity is built by hand, because
		// Robolectric's TabHost doesn't start it.
		Intent it = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(activityClass(it), it).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static Class<? extends Activity> activityClass(Intent it) {
		try {
			// An AssertionError fails the test when the named class can't be loaded.
			return (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
