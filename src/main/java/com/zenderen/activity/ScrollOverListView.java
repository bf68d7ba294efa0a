/*
 * A ListView that takes over downward drags that start at its top and reports their accumulated
 * distance and their release to a listener. It also reports when the end of the list comes into
 * view. While a pull is active, touch events are consumed instead of scrolling the list.
 * PullDownRefreshListView sets bottomOffset.
 */
package com.zenderen.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/** 在顶部继续下拉、松手以及滚到底部时通知 PullDownRefreshListView 的 ListView */
public class ScrollOverListView extends ListView {

	public interface OnScrollOverListener {
		/** 在顶部下拉了 distance 像素 */
		void onPullDown(int distance);

		/** 下拉后松手 */
		void onPullReleased(int distance);

		/** 最后一行已经可见 */
		void onBottomReached();
	}

	private OnScrollOverListener onScrollOverListener;
	private float lastY;
	private boolean pulling = false;
	/**
	 * Sum of the vertical movement since the pull began, in screen pixels; it never goes below
	 * zero.
	 */
	private int pullDistance = 0;
	/** 距最后一行还有几行时就算到底 */
	int bottomOffset = 0;
	/** 上次到底时的行数，-1 表示不在底部 */
	private int bottomCount = -1;

	public ScrollOverListView(Context context) {
		super(context);
	}

	public void setOnScrollOverListener(OnScrollOverListener onScrollOverListener) {
		this.onScrollOverListener = onScrollOverListener;
	}

	private boolean isAtTop() {
		// An empty list counts as being at the top. Otherwise the first row must be position 0 and
		// must not be scrolled above the top padding.
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Screen coordinates are used because the growing header above shifts this list, which
		// would distort view-relative Y values.
		float y = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			pulling = false;
			pullDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && y > lastY && isAtTop()) {
				// 开始下拉：列表本身不再处理这次触摸
				pulling = true;
				// A copy of this event, changed to ACTION_CANCEL, ends any press or scroll the
				// list had started. The copy is recycled right after it is dispatched.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (pulling) {
				// Moving back up shrinks the distance, but it is clamped at 0. For example, +50
				// followed by -80 gives 0, not -30.
				pullDistance = Math.max(0, pullDistance + (int) (y - lastY));
				lastY = y;
				onScrollOverListener.onPullDown(pullDistance);
				return true;
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				// Both up and cancel end a pull and report the last distance. Without an active
				// pull, these events pass through to the list.
				onScrollOverListener.onPullReleased(pullDistance);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// AbsListView 在每次滚动和布局后调用这里；停在底部时只在刚到底或行数变了时通知一次，
		// 所以加载失败后不会在每次布局时重试
		if (getCount() > 0 && getLastVisiblePosition() >= getCount() - 1 - bottomOffset) {
			if (onScrollOverListener != null && bottomCount != getCount()) {
				onScrollOverListener.onBottomReached();
			}
			bottomCount = getCount();
		} else {
			// Leaving the bottom resets the marker, so the next arrival notifies again even if the
			// row count has not changed.
			bottomCount = -1;
		}
	}
}
