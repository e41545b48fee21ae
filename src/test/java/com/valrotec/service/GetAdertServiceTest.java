/*
 * Drives GetAdertService directly, with a fresh service for each sync, and reads back what it
 * stored. Ad images go into advert_db by type, the scrolling text into msg_db as type 9, and grid
 * modules into advert_db as type 5. Between syncs the tests change the server's ads and grid data
 * and check that the stored rows follow them.
 */
package com.valrotec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.valrotec.AppTestBase;
import com.valrotec.Common;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetAdertServiceTest extends AppTestBase {

	private String mBase;

	@Before
	public void setUp() {
		bind();
		// The stored server address, used to build the expected links after {server} has been
		// expanded.
		mBase = PreferenceManager.getDefaultSharedPreferences(mApp).getString("server", "");
	}

	/** 每次同步一个新的服务（IntentService 做完即销毁） */
	private void sync() {
		// onHandleIntent runs on the test thread, so its requests and writes are done when sync
		// returns.
		Robolectric.buildService(GetAdertService.class).create().get().onHandleIntent(new Intent());
	}

	/** advert_db 里该类型的图片名（有链接时为 名称@链接），按存入顺序 */
	private List<String> ads(int type) {
		AdvertBaseHelper h = new AdvertBaseHelper(mApp, "advert_db", null, 8);
		Cursor c = h.queryByType(type);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			String url = c.getString(c.getColumnIndex("url"));
			// Every stored row must carry a non-empty image blob.
			assertTrue(c.getBlob(c.getColumnIndex("bitmap")).length > 0);
			// A row with a null url yields only the name, e.g. call1; one with a link yields
			// name@link.
			l.add(c.getString(c.getColumnIndex("name")) + (url == null ? "" : "@" + url));
		}
		c.close();
		h.close();
		return l;
	}

	/** msg_db 类型 9：滚动条文字 */
	private String ticker() {
		DatabaseHelper h = new DatabaseHelper(mApp, "msg_db", null, 1);
		Cursor c = h.getCursor(9);
		String s = c.moveToFirst() ? c.getString(c.getColumnIndex("string")) : null;
		c.close();
		h.close();
		return s;
	}

	@Test
	public void firstSyncStoresEachTypeTheTickerAndTheUrlGridModules() {
		// At 480 pixels the large image dial1_l is stored; the next test sets 0 and gets the small
		// dial1_s.
		Common.iWidthPixels = 480;
		sync();
		assertEquals(Arrays.asList("dial1_l@" + mBase + "/shop?from=dial&id=1"), ads(9));
		assertEquals(Arrays.asList("call1", "call2"), ads(1));
		assertEquals(Arrays.asList("inter1"), ads(3));
		// 编号、间隔，字面的 \n 换成换行
		assertEquals("1、充值送话费，100元送20元   2、客服电话 4006612000\n欢迎来电   ", ticker());
		// 只存 moduleselect 为 url 的模块，版本升到 1
		assertEquals(Arrays.asList("微商城@" + mBase + "/shop?from=grid"), ads(5));
		assertEquals(1, Common.iGridDataVes);
	}

	/** 第二次同步：替身去掉一张、加上一张；没有广告（code 非 0）的类型被清空；第三次只换了拨号广告的链接 */
	@Test
	public void laterSyncsFollowTheServer() {
		Common.iWidthPixels = 0;
		sync();
		assertEquals(Arrays.asList("dial1_s@" + mBase + "/shop?from=dial&id=1"), ads(9));
		mServer.ads.put("1", Arrays.asList("ad/call2.png", "ad/call3.png"));
		mServer.ads.put("9", Arrays.asList("ad/dial2_l.png,ad/dial2_m.png,ad/dial2_s.png@{server}/shop?id=2"));
		// With types 3 and 4 removed the server answers code 1, which must empty type 3 and the
		// ticker.
		mServer.ads.remove("3");
		mServer.ads.remove("4");
		sync();
		assertEquals(Arrays.asList("call2", "call3"), ads(1));
		assertEquals(Arrays.asList("dial2_s@" + mBase + "/shop?id=2"), ads(9));
		assertEquals(0, ads(3).size());
		assertNull(ticker());
		assertEquals(1, ads(5).size());
		// Only the link changes, yet the dial row must be replaced while type 1 stays as it was.
		mServer.ads.put("9", Arrays.asList("ad/dial2_l.png,ad/dial2_m.png,ad/dial2_s.png@{server}/shop?id=3"));
		sync();
		assertEquals(Arrays.asList("dial2_s@" + mBase + "/shop?id=3"), ads(9));
		assertEquals(Arrays.asList("call2", "call3"), ads(1));
		// 没有 moduleselect 的九宫格模块不存，其余照存
		mServer.grid.get("2").remove("moduleselect");
		// Removing moduleselect from module 2 and raising gridVer to 2 makes the service fetch the
		// grid again; the version is saved as 2 and type 5 still holds one row.
		mServer.gridVer = 2;
		sync();
		assertEquals(2, Common.iGridDataVes);
		assertEquals(1, ads(5).size());
	}
}
