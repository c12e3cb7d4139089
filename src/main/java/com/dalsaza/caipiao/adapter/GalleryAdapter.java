/*
 * Drives an image carousel in a ViewPager, with one view inflated per image path up front. Each
 * page loads its server image into its prebuilt view and resizes the pager to the screen width at
 * that image's aspect ratio. A Handler runnable advances the page on a timer and wraps from the
 * last page to the first. The page-change listener removes that timer when the user scrolls and
 * posts it again on the next scroll-state change.
 */
package com.dalsaza.caipiao.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.ui.volley.UniversalImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class GalleryAdapter extends PagerAdapter {

	private ViewPager mGallery;

	/**
	 * Image paths relative to HttpUtil.HostPath. setmList swaps only this list while mViews stays
	 * as built, so a new list must not be longer than the original.
	 */
	private List<String> mList;
	private List<View> mViews;

	public List<String> getmList() {
		return mList;
	}

	public void setmList(List<String> mList) {
		this.mList = mList;
	}

	public GalleryAdapter(Context context, ViewPager gallery, List<String> list) {
		mList = list;
		mGallery = gallery;
		mViews = new ArrayList<View>();
		LayoutInflater lf = LayoutInflater.from(context);
		for (int i = 0; i < list.size(); i++) {
			View view = lf.inflate(R.layout.main_gallery_item, null);
			mViews.add(view);
		}
		mGallery.addOnPageChangeListener(onMainPageChangeListener);
		// Starts auto-advance at once. The runnable reposts itself while the pager is in a window:
		// it stops when its page or screen goes and starts again when the pager is shown.
		handler.postDelayed(runnable, waitTime);
		mGallery.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, waitTime);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(runnable);
			}
		});
	}

	private int waitTime = 8000;
	/**
	 * Starts true, so the first scroll-state change posts the runnable; onPageScrolled sets it
	 * back and removes pending posts.
	 */
	private boolean timeStop = true;
	private int currentPage = 0;
	private ViewPager.OnPageChangeListener onMainPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (timeStop) {
				timeStop = false;
				handler.postDelayed(runnable, waitTime);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (!timeStop) {
				timeStop = true;
				handler.removeCallbacks(runnable);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	};

	private Handler handler = new Handler();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Pages move only while AppContext.APP_MAIN is 1, but the runnable reposts itself
			// every waitTime (8000 ms) either way. With three images the order is 0, 1, 2, 0.
			if (AppContext.APP_MAIN == 1) {
				if (currentPage == mList.size() - 1) {
					currentPage = 0;
				} else {
					currentPage++;
				}
				mGallery.setCurrentItem(currentPage, false);
			}
			handler.postDelayed(this, waitTime);
		}

	};

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view only from the container; it stays in mViews for reuse when the page
		// returns.
		container.removeView(mViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = (ImageView) mViews.get(position).findViewById(
				R.id.gallery_image);
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = UniversalImageLoader
				.getOptions(R.drawable.gallery03);
		imageLoader.displayImage(HttpUtil.HostPath + mList.get(position),
				image, options);
		// The prebuilt view may still be attached from an earlier call, and addView on a view that
		// already has a parent throws, so it is removed first.
		container.removeView(mViews.get(position));
		container.addView(mViews.get(position));
		resize(image);
		// The view itself is the page key, which isViewFromObject compares by identity.
		return mViews.get(position);
	}

	private void resize(ImageView image) {
		float h = image.getDrawable().getIntrinsicHeight();
		float w = image.getDrawable().getIntrinsicWidth();
		// Example: APP_WIDTH 1080 gives 1082, and a 640x320 drawable then makes the pager 1082 by
		// 541. The pager must sit in a LinearLayout for this cast, and the image gets the same
		// params object.
		int appWidth = AppContext.APP_WIDTH + 2;
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mGallery
				.getLayoutParams();
		linearParams.height = (int) (appWidth * h / w);
		linearParams.width = appWidth;
		mGallery.setLayoutParams(linearParams);
		image.setLayoutParams(linearParams);
	}

}
