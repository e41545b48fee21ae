/*
 * Robolectric tests of what the launcher does on start against the local backend: it saves the
 * server settings into shared preferences and Common, shows or hides the shop tab, writes callback
 * numbers into contacts once per version, repeats the system message only after 12 hours or when
 * its text changes, offers and downloads an update, and sends saved crash reports. Each test calls
 * startMain one or more times and changes mServer's data between starts. It then polls with
 * waitFor, or drains the AsyncTask pool and main looper with settle, before asserting. Dialog
 * checks go through shown, which matches shown alert dialogs by their message text.
 */
package com.valrotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mimi6612.R;
import com.valrotec.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

public class StartupTest extends AppTestBase {

	/** 测试用通讯录：记下删除的名字与写入的 data1（名字或号码） */
	public static class Contacts extends ContentProvider {
		/**
		 * Every delete adds its first selection argument prefixed by "-", and every insert adds
		 * its data1 value as text, so "null" in the expected log marks an insert that had no
		 * data1.
		 */
		final List<String> log = new Vector<>();
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		/**
		 * Records the first selection argument, e.g. -样例热线 in the expected log, and always reports
		 * one deleted row.
		 */
		public int delete(Uri u, String s, String[] a) { log.add("-" + a[0]); return 1; }
		public Uri insert(Uri u, ContentValues v) {
			log.add("" + v.get("data1"));
			// The returned row id equals the log size after the add, so ids count up across both
			// inserts and deletes.
			return ContentUris.withAppendedId(u, log.size());
		}
	}

	/** 等启动的请求都已应答、处理 */
	private static void settle() throws InterruptedException {
		// The cast to ThreadPoolExecutor gives access to the active count and queue, so settle
		// returns only once no AsyncTask is running or waiting.
		ThreadPoolExecutor p = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> p.getActiveCount() == 0 && p.getQueue().isEmpty());
		// Idling the main looper afterwards runs the callbacks those tasks posted to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 已显示的、内容为 text 的对话框 */
	private static List<Dialog> shown(String text) {
		List<Dialog> list = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null" instead of throwing, and the cast
			// assumes every shown dialog is an AlertDialog.
			if (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				list.add(d);
			}
		}
		return list;
	}

	@Test
	public void settingsReachCommonAndTheWeishopTab() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		// The stored server address; replacing it with B in the joined values keeps the expected
		// string independent of the port.
		String base = sp.getString("server", "");
		// {server} is expanded to the server address before the reply reaches the app, which is
		// why the shop URL reads B/shop in the assertion.
		mServer.settings.put("vipurl", "样例商城@{server}/shop");
		mServer.settings.put("multiAgent", "1");
		ViVoActivity main = startMain();
		// The recharge preference turning 1 is the sign that the settings reply has been saved.
		waitFor(() -> sp.getInt("recharge", 0) == 1);
		// 重新读取保存的设置
		Common.getUserInfo(mApp);
		assertEquals("4006612000 样例商城 B/shop B/shop 6612 包月套餐：每月30元，国内回拨不限时长 B/shop 1 1 0.8 1 1 1",
				String.join(" ", Common.serviceTel, Common.iWeiShopName, Common.iWeiShopUrl, Common.iOfficeWebUrl,
						Common.iSecondAgent, Common.iBycontent, Common.iQrcode, Common.iMultiAgent, "" + Common.iShowMin,
						"" + Common.iRate, "" + Common.iBaoyue, "" + Common.iSubTitle, "" + Common.iRechargSetting)
						.replace(base, "B"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.flay_weishop).getVisibility());
		assertEquals("样例商城", ((TextView) main.findViewById(R.id.main_tab_weishop)).getText().toString());
		// Message type 10 in msg_db holds the share text from the settings reply, with {server}
		// expanded to the same address.
		Cursor c = new DatabaseHelper(mApp, "msg_db", null, 1).getCursor(10);
		c.moveToFirst();
		assertEquals(mServer.settings.get("share").replace("{server}", base), c.getString(c.getColumnIndex("string")));
		// 空地址则隐藏
		mServer.settings.put("vipurl", "");
		ViVoActivity again = startMain();
		// With vipurl empty, the second start must hide the shop frame and leave
		// Common.iWeiShopUrl empty.
		waitFor(() -> again.findViewById(R.id.flay_weishop).getVisibility() == View.GONE);
		assertEquals("", Common.iWeiShopUrl);
		// 应答缺少包月、副标题、充值设置与返点时保留原值
		for (String k : new String[] { "baoyue", "subtitle", "recharge", "rate" }) {
			mServer.settings.remove(k);
		}
		// The changed phone gives a value to wait on, proving the third reply was applied before
		// the kept values are checked.
		mServer.settings.put("phone", "4006612001");
		startMain();
		waitFor(() -> sp.getString("phone", "").equals("4006612001"));
		// 1 1 1 0.8 are the values the first start saved, so the tags missing from this reply
		// changed nothing.
		assertEquals("1 1 1 0.8", Common.iBaoyue + " " + Common.iSubTitle + " " + Common.iRechargSetting + " " + Common.iRate);
	}

	@Test
	public void callbackNumbersLandInContactsOncePerVersion() throws Exception {
		// Registering the recording provider under the contacts authority routes the app's contact
		// writes into its log.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		startMain();
		waitFor(() -> Common.iCallbackNumberVer == 1);
		// A second start with the same version must write nothing; settle lets its requests finish
		// before the version is raised.
		startMain();
		settle();
		// Raising callbackNumberVer to 2 with a new number must cause exactly one more
		// delete-and-insert round.
		mServer.settings.put("callbackNumberVer", "2");
		mServer.settings.put("callbackNumber", "02066130001");
		startMain();
		waitFor(() -> Common.iCallbackNumberVer == 2);
		// 每个版本：删除旧的，写入一个联系人（null）、名字与号码
		assertEquals("[-样例热线, null, 样例热线, 02066120001, 02066120002, -样例热线, null, 样例热线, 02066130001]",
				contacts.log.toString());
		// Reloading from storage shows that version 2 was persisted, not only held in Common.
		Common.getUserInfo(mApp);
		assertEquals(2, Common.iCallbackNumberVer);
	}

	@Test
	public void systemMessageShowsOnceAndAgainAfter12HoursOrWhenChanged() throws Exception {
		String text = "系统消息：欢迎使用回拨电话\n新用户绑定即送通话时长";
		startMain();
		waitFor(() -> shown(text).size() == 1);
		startMain();
		// After settle the second start has finished, so a count still at 1 proves no repeat
		// within 12 hours.
		settle();
		assertEquals(1, shown(text).size());
		// 距上次提示满 12 小时
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("sys_msg_tip_time",
				String.valueOf(System.currentTimeMillis() - 43200000L)).commit();
		// The tip time was set 43,200,000 ms (12 × 3,600,000) in the past, so this start must show
		// the same text a second time.
		startMain();
		waitFor(() -> shown(text).size() == 2);
		// A new text for message type 6 is shown at once, although the last tip was just shown.
		mServer.msgs.put("6", "新的系统消息");
		startMain();
		waitFor(() -> shown("新的系统消息").size() == 1);
	}

	@Test
	public void updateDownloadsTheWholeApkAndOpensTheInstaller() throws Exception {
		String ask = mApp.getString(R.string.soft_update_msg);
		// The start with apkVersion 1 must not prompt, while the start with 2 must.
		mServer.apkVersion = 1;
		startMain();
		settle();
		assertTrue(shown(ask).isEmpty());
		mServer.apkVersion = 2;
		ViVoActivity main = startMain();
		waitFor(() -> shown(ask).size() == 1);
		((AlertDialog) shown(ask).get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted; the latest dialog after that is taken as the download
		// progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		// The installer intent must point to a file byte-identical to the APK the backend serves
		// from its data folder.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/apk/mimi6612.apk").toPath()),
				Files.readAllBytes(new File(it.getData().getPath()).toPath()));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar1)).getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void aThrownExceptionLeavesAReportThatTheNextStartSends() throws Exception {
		List<Throwable> handedOn = new ArrayList<>();
		// Installed before startMain; the first assertion shows the exception still reaches this
		// handler after the app has started.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		startMain();
		Thread t = new Thread(() -> { throw new IllegalStateException("测试崩溃"); });
		t.start();
		t.join();
		assertEquals("测试崩溃", handedOn.get(0).getMessage());
		startMain();
		File dir = new File(mApp.getFilesDir(), "crash");
		// The second start must send the report kept under files/crash and empty that folder,
		// after which the server's first report holds the exception text.
		waitFor(() -> dir.list().length == 0);
		assertTrue(mServer.reports.get(0).contains("IllegalStateException: 测试崩溃"));
	}
}
