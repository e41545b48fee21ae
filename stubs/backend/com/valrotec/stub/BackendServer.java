// 应用后台的替身：只监听 127.0.0.1 的 HTTP 服务，按 data/backend.properties 的数据应答应用的各个接口
package com.valrotec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	// 数据都可由测试直接修改；文本里的 {server} 在应答时换成服务器地址
	/** 手机号 → password, cert, balance */
	public final Map<String, Map<String, String>> users;
	/** 充值卡号(pin) → password, amount, used("1" 为已用) */
	public final Map<String, Map<String, String>> cards;
	/** 流量卡号 → pass, used */
	public final Map<String, Map<String, String>> flowCards;
	/** 九宫格序号 → moduleselect, name, img, url */
	public final Map<String, Map<String, String>> grid;
	/** 消息类型 → 文本 */
	public final Map<String, String> msgs;
	/** setting.php 应答的标签 → 值 */
	public final Map<String, String> settings;
	/** 广告类型 → 条目；类型 9 的条目为 "大图,中图,小图@链接" */
	public final Map<String, List<String>> ads = new TreeMap<>();
	/** 号段前三位 → 运营商 */
	public final Map<String, String> carriers = new HashMap<>();
	public volatile int apkVersion;
	public volatile int gridVer;
	/** 收到的每个 .php 请求的字段（XML 请求为其标签），另有 "_path" 为请求路径 */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	/** 收到的崩溃报告 */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

	private static final Pattern iTag = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private final File mDir;
	private HttpServer mServer;
	private ExecutorService mPool;
	private String mBase = "";

	public BackendServer(File dataDir) throws IOException {
		mDir = dataDir;
		Properties _P = new Properties();
		try (Reader _R = new InputStreamReader(new FileInputStream(new File(dataDir, "backend.properties")),
				StandardCharsets.UTF_8)) {
			_P.load(_R);
		}
		TreeMap<String, String> _All = new TreeMap<>();
		for (String k : _P.stringPropertyNames()) {
			_All.put(k, _P.getProperty(k));
		}
		users = group(_All, "user.");
		cards = group(_All, "card.");
		flowCards = group(_All, "flow.");
		grid = group(_All, "grid.");
		msgs = flat(_All, "msg.");
		settings = flat(_All, "set.");
		group(_All, "ad.").forEach((k, v) -> ads.put(k, new ArrayList<>(v.values())));
		flat(_All, "carrier.").forEach((name, list) -> {
			for (String p : list.split(",")) {
				carriers.put(p.trim(), name);
			}
		});
		apkVersion = Integer.parseInt(_All.get("apkVersion"));
		gridVer = Integer.parseInt(_All.get("gridVer"));
	}

	/** 以 prefix 开头的键去掉前缀 */
	private static TreeMap<String, String> flat(Map<String, String> all, String prefix) {
		TreeMap<String, String> _M = new TreeMap<>();
		all.forEach((k, v) -> {
			if (k.startsWith(prefix)) {
				_M.put(k.substring(prefix.length()), v);
			}
		});
		return _M;
	}

	/** prefix.编号.属性=值 → 编号 → {属性: 值} */
	private static Map<String, Map<String, String>> group(Map<String, String> all, String prefix) {
		Map<String, Map<String, String>> _M = new TreeMap<>();
		flat(all, prefix).forEach((k, v) -> {
			int i = k.indexOf('.');
			_M.computeIfAbsent(k.substring(0, i), x -> new TreeMap<>()).put(k.substring(i + 1), v);
		});
		return _M;
	}

	/** 启动服务，port 为 0 时任选空闲端口；返回 http://127.0.0.1:端口 */
	public String start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mPool = Executors.newCachedThreadPool();
		mServer.setExecutor(mPool);
		mServer.createContext("/", this::handle);
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		return mBase;
	}

	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String _Path = ex.getRequestURI().getPath();
			String _Body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			File _File = new File(mDir, _Path.substring(Math.min(5, _Path.length())));
			String _Reply = null;
			String _Type = "text/plain; charset=UTF-8";
			if (_Path.contains("..")) {
				_Reply = null;
			} else if (_Path.startsWith("/lyb/adert/") || _Path.startsWith("/lyb/apk/")) {
				if (_File.isFile()) {
					send(ex, 200, _Path.startsWith("/lyb/apk/") ? "application/vnd.android.package-archive"
							: "image/png", Files.readAllBytes(_File.toPath()));
					return;
				}
			} else if (_Path.equals("/shop")) {
				_Type = "text/html; charset=UTF-8";
				_Reply = "<html><head><meta charset=\"UTF-8\"><title>微商城</title></head><body><h1>微商城</h1></body></html>";
			} else if (_Path.equals("/cc/json/mobile_tel_segment.htm")) {
				_Type = "text/javascript; charset=UTF-8";
				String _Tel = form(ex.getRequestURI().getRawQuery()).getOrDefault("tel", "").replaceAll("\\D", "");
				_Reply = "__GetZoneResult_ = {\n    mts:'" + _Tel.substring(0, Math.min(7, _Tel.length()))
						+ "',\n    province:'',\n    catName:'"
						+ carriers.getOrDefault(_Tel.substring(0, Math.min(3, _Tel.length())), "")
						+ "',\n    telString:'" + _Tel + "'\n}";
			} else if (_Path.matches("/lyb/tel/\\w+\\.php")) {
				String _Name = _Path.substring(9, _Path.length() - 4);
				boolean _Xml = _Name.matches("setting|update|adert|grid");
				Map<String, String> _F = new LinkedHashMap<>();
				_F.put("_path", _Path);
				if (_Xml) {
					for (Matcher m = iTag.matcher(_Body); m.find();) {
						_F.put(m.group(1), m.group(2));
					}
				} else {
					_F.putAll(form(ex.getRequestURI().getRawQuery()));
					_F.putAll(form(_Body));
				}
				requests.add(_F);
				_Reply = _Xml ? xml(_Name, _F) : answer(_Name, _F);
				if (_Name.equals("grid")) {
					_Type = "application/json; charset=UTF-8";
				} else if (_Xml) {
					_Type = "text/xml; charset=UTF-8";
					_Reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + _Reply + "</response>";
				}
			}
			if (_Reply == null) {
				send(ex, 404, _Type, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, _Type, _Reply.replace("{server}", mBase).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	/** 解析 a=1&b=2 表单 */
	private static Map<String, String> form(String s) {
		Map<String, String> _M = new LinkedHashMap<>();
		for (String p : (s == null ? "" : s).split("&")) {
			if (p.length() > 0) {
				String[] kv = p.split("=", 2);
				_M.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return _M;
	}

	static String md5(String s) {
		try {
			StringBuilder _Sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				_Sb.append(String.format("%02x", b & 0xff));
			}
			return _Sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 表单接口，应答 "代码|消息|..." */
	private synchronized String answer(String name, Map<String, String> f) {
		String _Mobile = v(f, "mobile"), _Soft = v(f, "softid"), _Md5 = v(f, "md5");
		if (name.equals("crash")) {
			reports.add(v(f, "report"));
			System.out.println("崩溃报告 " + _Mobile + ": " + v(f, "report"));
			return "1|ok";
		}
		if (name.equals("cardpay")) {
			Map<String, String> _C = flowCards.get(v(f, "card"));
			if (!_Md5.equals(md5(_Mobile + v(f, "card") + v(f, "pass") + "ysw"))) {
				return "0|校验失败";
			}
			if (_C == null || !v(f, "pass").equals(_C.get("pass"))) {
				return "0|卡号或密码错误";
			}
			if ("1".equals(_C.get("used"))) {
				return "0|该卡已使用";
			}
			_C.put("used", "1");
			return "1|流量充值成功";
		}
		Map<String, String> _User = users.get(_Mobile);
		switch (v(f, "act")) {
		case "login":
			if (_User == null || !v(f, "password").equals(_User.get("password"))) {
				return "0|手机号或密码错误";
			}
			if (!_Md5.equals(md5(_Mobile + _Soft + v(f, "password") + "ysw"))) {
				return "0|校验失败";
			}
			return "1|绑定成功|" + _User.get("cert");
		case "getmsg":
			String _Text = msgs.get(v(f, "type"));
			if (!_Md5.equals(md5(_Mobile + v(f, "type") + _Soft + "ysw"))) {
				return "0|校验失败";
			}
			return _Text == null ? "0|没有该类消息" : "1|" + _Text;
		case "call":
			if (!_Md5.equals(md5(_Mobile + _Soft + v(f, "called") + "ysw"))) {
				return "0|校验失败";
			}
			if (_User == null) {
				return "0|该手机号未绑定";
			}
			return v(f, "called").matches("\\d+") ? "1|回拨请求已提交，请留意来电" : "0|被叫号码有误";
		case "pay":
			String _Account = v(f, "account"), _Pin = v(f, "pin");
			Map<String, String> _Card = cards.get(_Pin), _Owner = users.get(_Account);
			if (!_Md5.equals(md5(_Account + _Soft + v(f, "password") + "ysw"))) {
				return "0|校验失败";
			}
			if (_Owner == null) {
				return "0|账号不存在";
			}
			if (_Card == null || !v(f, "password").equals(_Card.get("password"))) {
				return "0|卡号或密码错误";
			}
			if ("1".equals(_Card.get("used"))) {
				return "0|该卡已使用";
			}
			_Card.put("used", "1");
			String _Balance = new BigDecimal(_Owner.getOrDefault("balance", "0"))
					.add(new BigDecimal(_Card.get("amount"))).toPlainString();
			_Owner.put("balance", _Balance);
			return "1|充值成功|" + _Account + "|" + _Pin + "|" + _Card.get("amount") + "|" + _Balance + "|"
					+ _Owner.get("cert");
		default:
			return "0|未知操作";
		}
	}

	/** XML 接口，返回 <response> 里的内容；grid 返回 JSON */
	private synchronized String xml(String name, Map<String, String> f) {
		StringBuilder _Sb = new StringBuilder();
		switch (name) {
		case "setting":
			_Sb.append("<rcode>0</rcode>");
			settings.forEach((k, v) -> _Sb.append('<').append(k).append('>').append(v).append("</").append(k).append('>'));
			return _Sb.toString();
		case "update":
			int _Ver = v(f, "version").matches("\\d+") ? Integer.parseInt(v(f, "version")) : 0;
			return "<code>0</code>" + (apkVersion > _Ver ? "<url>{server}/lyb/apk/mimi6612.apk</url>" : "");
		case "adert":
			String _AdType = v(f, "adtype");
			List<String> _Ads = ads.get(_AdType);
			if (_Ads == null || _Ads.isEmpty()) {
				return "<code>1</code>";
			}
			_Sb.append("<code>0</code>");
			for (String a : _Ads) {
				_Sb.append("<url>");
				if (_AdType.equals("9")) {
					String[] _Parts = a.split("@", 2);
					for (String img : _Parts[0].split(",")) {
						_Sb.append("<size>").append(img.trim()).append('@').append(_Parts[1]).append("</size>");
					}
				} else {
					_Sb.append(a);
				}
				_Sb.append("</url>");
			}
			return _Sb.toString();
		case "grid":
			_Sb.append("{\"retcode\":1,\"dataver\":").append(gridVer).append(",\"msg\":\"ok\",\"module\":[");
			grid.forEach((seq, m) -> {
				_Sb.append(_Sb.charAt(_Sb.length() - 1) == '[' ? "{" : ",{");
				// 数据里没有的属性不写
				for (String k : new String[] { "sequence", "moduleselect", "name", "img", "url" }) {
					String _V = k.equals("sequence") ? seq : m.get(k);
					if (_V != null) {
						_Sb.append(k.equals("sequence") ? "\"" : ",\"").append(k).append("\":\"")
								.append(_V.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
					}
				}
				_Sb.append('}');
			});
			return _Sb.append("]}").toString();
		default:
			return "<code>1</code>";
		}
	}

	private static String v(Map<String, String> f, String key) {
		return f.getOrDefault(key, "");
	}

	/** 参数：端口(默认 -Dport 或 8008) 数据目录(默认 stubs/backend/data)；一直运行到进程被结束 */
	public static void main(String[] args) throws IOException {
		BackendServer _S = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/backend/data"));
		System.out.println(_S.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8008)));
	}
}
