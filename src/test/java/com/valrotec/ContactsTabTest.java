/*
 * Tests the contacts tab and the shop tab. The first test feeds a fake phone cursor whose
 * moveToNext blocks on a latch, so the contact loader can't finish before the tab exists and the
 * list has to arrive through a later refresh. It then checks the rows and that a KaguPhones with a
 * photo can be serialized. The second test checks that the shop tab loads the URL taken from the
 * stub's settings reply.
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.valrotec.contacts.KaguPhones;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ContactsTabTest extends AppTestBase {

	@Test
	public void phoneContactsAppearOnContactsTabAfterMainResumes() throws Exception {
		// The contact list starts empty, so data left by other tests can't fill the tab.
		ViVoApplication.setContactList(new ArrayList<>());
		// 通讯录页建好之前让读取联系人的线程等着，名单只能由 fresh_contact_ui 广播刷新
		CountDownLatch tabShown = new CountDownLatch(1);
		// Each moveToNext waits up to 10 seconds for the latch; after countDown it no longer
		// blocks.
		RoboCursor c = new RoboCursor() {
			@Override
			public boolean moveToNext() {
				try {
					tabShown.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return super.moveToNext();
			}
		};
		// Only the name, id and number columns are supplied.
		c.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER));
		c.setResults(new Object[][] { { "张三", "1", "13912345678" }, { "李四", "2", "02066120001" } });
		shadowOf(mApp.getContentResolver()).setCursor(Phone.CONTENT_URI, c);

		ContactsActivity tab = (ContactsActivity) startTab(startMain(), "mtxl_tab");
		// The tab is built while nothing has been loaded, which proves the rows arrive later.
		assertEquals(0, tab.getListAdapter().getCount());
		// Releasing the latch lets the loader thread read both rows.
		tabShown.countDown();
		waitFor(() -> tab.getListAdapter().getCount() == 2);
		ListAdapter list = tab.getListAdapter();
		assertEquals("张三", ((HashMap<?, ?>) list.getItem(0)).get("name"));
		assertEquals("02066120001", ((HashMap<?, ?>) list.getItem(1)).get("number"));
		// 带头像的联系人也能序列化（如放进意图）
		KaguPhones p = ViVoApplication.getContactList().get(0);
		p.setHeadPhoto(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// Writing to an ObjectOutputStream throws if any field, including the photo, can't be
		// serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(p);
	}

	@Test
	public void weishopTabLoadsAddressFromSettingsReply() throws Exception {
		// The shop URL is cleared, so the wait passes only once the settings reply sets it again.
		Common.iWeiShopUrl = "";
		ViVoActivity main = startMain();
		// The expected address is the stub's own address plus /shop.
		String shop = PreferenceManager.getDefaultSharedPreferences(mApp).getString("server", "") + "/shop";
		waitFor(() -> Common.iWeiShopUrl.equals(shop));
		ViewGroup content = startTab(main, "weishop_tab").findViewById(android.R.id.content);
		// The first content child of the shop tab is the WebView that must load that URL.
		assertEquals(shop, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}
}
