/*
 * Abstract confirmation dialog for flow recharge. On create it inflates flowcharge_dialog and
 * hands its four text views to widgetCallback, so the subclass can fill in the number, message and
 * carrier. Clicks on the OK button go to clickCallBack with the clicked view's id. widgetCallback
 * runs during onCreate, before any click can arrive.
 */
package com.valrotec.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mimi6612.R;

/**
 * 流量充值确认框：显示号码与运营商，点击确定回调 clickCallBack
 */
public abstract class CustomFlowChargeDialog extends Dialog implements View.OnClickListener {

	public CustomFlowChargeDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.flowcharge_title);
		setContentView(R.layout.flowcharge_dialog);
		widgetCallback((TextView) findViewById(R.id.flowcharge_dialog_num),
				(TextView) findViewById(R.id.flowcharge_dialog_msgtitle),
				(TextView) findViewById(R.id.flowcharge_dialog_msg),
				(TextView) findViewById(R.id.flowcharge_dialog_operator));
		findViewById(R.id.flowcharge_dialog_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		clickCallBack(v.getId());
	}

	public abstract void clickCallBack(int id);

	public abstract void widgetCallback(TextView tvNum, TextView tvMsgTitle,
			TextView tvMsg, TextView tvOperator);
}
