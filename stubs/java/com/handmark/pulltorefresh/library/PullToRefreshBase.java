/*
 * Stand-in for the pull-to-refresh library the app was written against (the build served from
 * Maven Central never calls OnRefreshListener2 from setRefreshing()). Only the members the app
 * calls: the refreshable view inside takes the children given in a layout; a pull down at its top
 * or up at its bottom calls the listener when the finger lifts; setRefreshing() shows the
 * refreshing state and calls onPullDownToRefresh; onRefreshComplete() ends that state.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mTouchSlop;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;
	/** 1 while pulling down, -1 while pulling up, 0 otherwise. */
	private int mPull;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = stateView(context, "正在刷新…");
		mRefreshableView = createRefreshableView(context, attrs);
		mFooter = stateView(context, "正在加载…");
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView stateView(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 16, 0, 16);
		view.setVisibility(GONE);
		return view;
	}

	/** Children from a layout go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public final void setRefreshing() {
		startRefreshing(1);
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	private void startRefreshing(int direction) {
		mRefreshing = true;
		(direction > 0 ? mHeader : mFooter).setVisibility(VISIBLE);
		if (mListener != null) {
			if (direction > 0) {
				mListener.onPullDownToRefresh(this);
			} else {
				mListener.onPullUpToRefresh(this);
			}
		}
	}

	/** Notes the pull's direction once it passes the touch slop at the matching end. */
	private boolean track(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPull = 0;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing && mPull == 0) {
			float dy = event.getY() - mDownY;
			if (dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
				mPull = 1;
			} else if (dy < -mTouchSlop && !mRefreshableView.canScrollVertically(1)) {
				mPull = -1;
			}
		}
		return mPull != 0;
	}

	/**
	 * A pull at an end is this view's own gesture: the children get a cancel when it starts, as a
	 * parent that intercepts would send them, and the listener is called when the finger lifts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean pulling = mPull != 0;
		if (!track(event)) {
			return super.dispatchTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
		}
		if (!pulling) {
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		if (action == MotionEvent.ACTION_UP) {
			startRefreshing(mPull);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mPull = 0;
		}
		return true;
	}
}
