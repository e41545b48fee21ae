/*
 * Exercises the app's HTTP helpers and XML parser against the local backend. It covers ad replies
 * read by AnalysisXML, Common.split keeping an empty last field, RequestTask1 sending GET fields
 * in the address, and the JSON post.
 */
package com.valrotec.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valrotec.AppTestBase;
import com.valrotec.Common;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.utils.MD5;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HttpLayerTest extends AppTestBase {

	private static String adert(String type) {
		// The & in links is escaped so the reply parses as XML; the expected values show the
		// parser returns & again.
		return new HttpEngine("POST", Common.getCallAdertPath(), "<request><adtype>" + type
				+ "</adtype></request>").requestPost().replace("&", "&amp;");
	}

	@Test
	public void analysisXmlReadsFirstTagAndEachUrlOrItsIndexedSize() {
		// Type 9 entries carry three image sizes before @ and one link after it, and each size is
		// sent joined with the link, so index 0 picks a_l and index 2 picks a_s.
		mServer.ads.put("9", Arrays.asList("ad/a_l.png,ad/a_m.png,ad/a_s.png@x?a=1&b=2", "b_l,b_m,b_s@y"));
		String dial = adert("9");
		assertEquals("0", AnalysisXML.parseResponseXML(dial, "code"));
		// A tag that the reply lacks gives null.
		assertNull(AnalysisXML.parseResponseXML(dial, "rcode"));
		// 每条 url 下第 index 个尺寸：0 最大，2 最小
		assertEquals(Arrays.asList("ad/a_l.png@x?a=1&b=2", "b_l@y"), AnalysisXML.parseResponseXML(dial, "url", 0, true));
		assertEquals(Arrays.asList("ad/a_s.png@x?a=1&b=2", "b_s@y"), AnalysisXML.parseResponseXML(dial, "url", 2, true));
		assertEquals(Arrays.asList("ad/call1.png", "ad/call2.png"),
				AnalysisXML.parseResponseXML(adert("1"), "url", 0, false));
	}

	/** 证书为空时充值应答以空字段结尾，仍是 7 段（充值界面读第 6 段） */
	@Test
	public void splitKeepsEmptyFields() throws Exception {
		// With an empty cert the pay reply ends in "|", e.g.
		// 1|充值成功|13800138000|8800000001|50|balance| which must still split into seven fields with
		// s[6] empty.
		mServer.users.get("13800138000").put("cert", "");
		Map<String, String> f = new HashMap<String, String>();
		f.put("act", "pay");
		f.put("account", "13800138000");
		f.put("softid", Common.iAgentId);
		f.put("pin", "8800000001");
		f.put("password", "111111");
		// The hash covers account, agent id, password and the suffix ysw, in the order the pay
		// check expects.
		f.put("md5", MD5.getMD5("13800138000" + Common.iAgentId + "111111ysw"));
		String[] s = Common.split(new HttpOperation().postRequest(Common.chongZhiPathNew(), f), "|");
		assertEquals(Arrays.asList("1", "13800138000", "50", ""),
				Arrays.asList(s[0], s[2], s[4], s[6]));
		assertEquals(7, s.length);
	}

	/** GET 时表单字段随地址发出 */
	@Test
	public void requestTask1GetSendsItsFieldsInTheAddress() throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		f.put("mobile", "13800138000");
		f.put("type", "2");
		f.put("md5", MD5.getMD5("13800138000" + "2" + Common.iAgentId + "ysw"));
		String[] r = new String[1];
		// The one-element array lets the callback lambda hand the reply back for waitFor to poll.
		new RequestTask1((v, id) -> r[0] = v, Common.getMsgPathNew(), f, "GET", mApp, 0, "getmsg").execute();
		waitFor(() -> r[0] != null);
		assertEquals("1|资费说明：国内回拨每分钟0.10元，不收漫游费", r[0]);
	}

	@Test
	public void postRequestJSONFormatPostsTheJsonAsAFormField() {
		String json = "{\"mobile\":\"13800138000\"}";
		assertEquals("0|未知操作", HttpOperation.postRequestJSONFormat(Common.getMsgPathNew(), json));
		// The JSON text must arrive as the value of the form field named com.valrotec in the first
		// recorded request.
		assertEquals(json, mServer.requests.get(0).get("com.valrotec"));
	}
}
