/*
 * Builds the views for an image carousel: one full-size page per bitmap and one dot per page, each
 * dot wrapped in a layout with margins. setCircleImageLayout must be called with the page count
 * before getCircleImageLayout, because dots are stored into that array by index. A dot gets the
 * selected drawable only if its index equals the page index at the moment it is created.
 */
package com.valrotec.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimi6612.R;

/**
 * 广告轮播：每张图片一页，下方圆点指示当前页
 */
public class SlideImageLayout {

	private Activity mActivity;
	private ImageView[] mImageViews;
	private int mPageIndex = 0;

	public SlideImageLayout(Activity activity) {
		this.mActivity = activity;
	}

	public void setCircleImageLayout(int size) {
		mImageViews = new ImageView[size];
	}

	public View getSlideImageLayout(Bitmap bitmap) {
		ImageView imageView = new ImageView(mActivity);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		return imageView;
	}

	public ImageView getCircleImageLayout(int index) {
		ImageView imageView = new ImageView(mActivity);
		imageView.setBackgroundResource(index == mPageIndex ? R.drawable.dot_selected
				: R.drawable.dot_none);
		// index must be below the size given to setCircleImageLayout, or the array store throws.
		mImageViews[index] = imageView;
		return imageView;
	}

	public View getLinearLayout(View view, int width, int height) {
		// width and height are in dp. For example, 8 at density 2.0 gives 16 px, with a 4 dp
		// margin (8 px) on the left and right.
		float density = mActivity.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (width * density), (int) (height * density));
		params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
		layout.addView(view, params);
		return layout;
	}

	public void setPageIndex(int index) {
		mPageIndex = index;
	}
}
