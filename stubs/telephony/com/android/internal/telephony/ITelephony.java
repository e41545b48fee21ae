// 编译用的替身：旧系统 ITelephony 中 CallWaitActivity.startCall 调用的方法（新系统已去掉）。
// 只在编译时从 sourcepath 读取，不生成 class，运行时用系统自带的 ITelephony。
package com.android.internal.telephony;

public interface ITelephony {
	void answerRingingCall();
}
