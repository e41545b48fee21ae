/*
 * Handles each intent on a worker thread and answers the current call through TelecomManager, but
 * only while the phone reports a ringing state; otherwise the intent does nothing.
 */
package com.valrotec.autoanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

/**
 * 自动接听回拨来电（新系统由 TelecomManager 接听，ITelephony 已没有 answerRingingCall）
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMag.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			telecomManager.acceptRingingCall();
		}
	}
}
