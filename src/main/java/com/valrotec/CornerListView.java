/*
 * A plain ListView subclass with the two constructors needed to inflate it from a layout; it adds
 * no behaviour.
 */
package com.valrotec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 菜单列表，布局中使用
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
