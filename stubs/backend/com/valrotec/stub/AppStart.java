// 应用的启动入口：在 Robolectric（此处的宿主）里启动后台替身，把服务器设置指向它，
// 用清单里的 MAIN/LAUNCHER 意图启动应用，打印主界面显示的内容。用法见 README。
package com.valrotec.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.mimi6612.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer _Server = new BackendServer(new File("stubs/backend/data"));
		String _Base = _Server.start(Integer.getInteger("port", 0));
		System.out.println("后台替身: " + _Base);
		Application _App = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(_App).edit().putString("server", _Base).commit();
		Intent _Launch = _App.getPackageManager().getLaunchIntentForPackage(_App.getPackageName());
		System.out.println("启动: " + _Launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> _Cls = (Class<? extends Activity>) Class.forName(_Launch.getComponent().getClassName());
		Activity _Main = Robolectric.buildActivity(_Cls, _Launch).setup().get();
		// 等启动时的请求返回
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		// Robolectric 的 TabHost 只记录各标签，标签页由意图启动
		TabHost _Host = ((TabActivity) _Main).getTabHost();
		System.out.println("当前标签: " + _Host.getCurrentTabTag() + " -> "
				+ shadowOf(shadowOf(_Host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		int[] _Tabs = { R.id.main_tab_grsc, R.id.main_tab_txl, R.id.main_tab_dial, R.id.main_tab_weishop, R.id.main_tab_more };
		StringBuilder _Bar = new StringBuilder("标签栏:");
		for (int id : _Tabs) {
			RadioButton _B = _Main.findViewById(id);
			_Bar.append(" [").append(_B.getText()).append(_B.isChecked() ? " 选中" : "")
					.append(_B.isShown() ? "" : " 隐藏").append(']');
		}
		System.out.println(_Bar);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				AlertDialog _A = (AlertDialog) d;
				TextView _Msg = _A.findViewById(android.R.id.message);
				System.out.println("对话框: " + shadowOf(_A).getTitle() + " / "
						+ (_Msg == null ? "" : _Msg.getText()));
			}
		}
		_Server.stop();
	}
}
