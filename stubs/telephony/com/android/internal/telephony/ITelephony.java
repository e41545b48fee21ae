package com.android.internal.telephony;

/**
 * 编译用的替身：旧系统 ITelephony 中 CallWaitActivity 调用的两个方法（新系统已去掉）。
 * 只在编译时从 sourcepath 读取，不生成 class，运行时用系统自带的 ITelephony。
 */
public interface ITelephony {
	boolean endCall();

	void answerRingingCall();
}
