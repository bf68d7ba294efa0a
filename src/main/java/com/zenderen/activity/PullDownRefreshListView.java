/*
 * A vertical layout that stacks a pull-down header above a ScrollOverListView and adds a clickable
 * footer row to the list. The list reports drags at its top, releases and reaching its end through
 * OnScrollOverListener. This class responds by moving the header through its top margin and by
 * asking OnPullDownListener to refresh or load more. The caller must answer each onRefresh or
 * onLoadMore with notifyDidRefresh or notifyDidLoadMore. Until then, the refreshing and
 * loadingMore flags block any further request.
 */
package com.zenderen.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的列表：顶部是藏起来的头部(箭头、提示、上次刷新时间)，下面是 ScrollOverListView，
 * 列表末尾是"更多"和进度圈。
 */
public class PullDownRefreshListView extends LinearLayout implements ScrollOverListView.OnScrollOverListener {

	public interface OnPullDownListener {
		void onRefresh();

		void onLoadMore();
	}

	private ScrollOverListView listView;
	private View header;
	private TextView headerText;
	private TextView headerDate;
	private TextView footerText;
	private View footerLoading;
	/**
	 * Header height in pixels. A top margin of minus this value hides the header completely above
	 * the list.
	 */
	private int headerHeight;
	private OnPullDownListener onPullDownListener;
	private boolean autoFetchMore = false;
	private boolean hasMore = true;
	private boolean loadingMore = false;
	private boolean refreshing = false;

	public PullDownRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		headerHeight = getResources().getDimensionPixelSize(R.dimen.pulldown_headerview_height);
		header = inflater.inflate(R.layout.pulldown_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pulldown_header_text);
		headerDate = (TextView) header.findViewById(R.id.pulldown_header_date);
		addView(header);
		// The header starts hidden: the negative margin lifts it above the layout's top edge.
		setHeaderTop(-headerHeight);

		listView = new ScrollOverListView(context);
		listView.setOnScrollOverListener(this);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View footer = inflater.inflate(R.layout.pulldown_footer, listView, false);
		footerText = (TextView) footer.findViewById(R.id.pulldown_footer_text);
		footerLoading = footer.findViewById(R.id.pulldown_footer_loading);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		// Passing isSelectable false keeps the footer out of list item clicks and selection, but
		// its own click listener still calls loadMore. The footer is also counted by
		// getFooterViewsCount, which hasRows uses.
		listView.addFooterView(footer, null, false);
	}

	/** 开启后滚到距末尾 index 行时自动加载更多 */
	public void enableAutoFetchMore(boolean enable, int index) {
		autoFetchMore = enable;
		// Sets the list's bottomOffset. For example, index 3 reports the bottom once the position
		// four before the end is visible, and the footer counts as one of those positions.
		listView.bottomOffset = index;
	}

	public ScrollOverListView getListView() {
		return listView;
	}

	public void setOnPullDownListener(OnPullDownListener onPullDownListener) {
		this.onPullDownListener = onPullDownListener;
	}

	/** 第一页数据加载完成，noMoreData 为 true 表示没有更多数据 */
	public void notifyDidDataLoad(boolean noMoreData) {
		notifyDidLoadMore(noMoreData);
	}

	public void notifyDidRefresh(boolean noMoreData) {
		// Clears refreshing first so that pulls and loadMore work again. The header is then
		// hidden, and notifyDidLoadMore resets the footer.
		refreshing = false;
		headerDate.setText("上次刷新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		setHeaderTop(-headerHeight);
		notifyDidLoadMore(noMoreData);
	}

	public void notifyDidLoadMore(boolean noMoreData) {
		loadingMore = false;
		// When hasMore is false, loadMore does nothing until a later notify call passes noMoreData
		// false.
		hasMore = !noMoreData;
		footerLoading.setVisibility(GONE);
		if (hasMore) {
			footerText.setText(R.string.moreData);
		} else {
			footerText.setText("没有更多了");
		}
	}

	/** 列表里已有数据行(不算头部和末尾)，第一页或刷新带回了数据时才可以加载更多 */
	private boolean hasRows() {
		return listView.getCount() > listView.getHeaderViewsCount() + listView.getFooterViewsCount();
	}

	private void loadMore() {
		// Every condition must hold: rows exist, more data is expected, no load or refresh is
		// running, and a listener is set. Otherwise the footer click or bottom event is silently
		// ignored.
		if (hasRows() && hasMore && !loadingMore && !refreshing && onPullDownListener != null) {
			loadingMore = true;
			footerLoading.setVisibility(VISIBLE);
			onPullDownListener.onLoadMore();
		}
	}

	private void setHeaderTop(int top) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.topMargin = top;
		header.setLayoutParams(params);
	}

	public void onPullDown(int distance) {
		if (!refreshing) {
			// 头部跟着手指移动一半的距离
			setHeaderTop(distance / 2 - headerHeight);
			// For example, with headerHeight 60, a 130-pixel drag gives 130 / 2 = 65, which is at
			// least 60. The margin becomes 5 and the release hint shows. onPullReleased uses the
			// same threshold.
			headerText.setText(distance / 2 >= headerHeight ? "松开即可刷新" : "下拉可以刷新");
		}
	}

	public void onPullReleased(int distance) {
		if (refreshing) {
			return;
		}
		// A release below the threshold, or with no listener set, only hides the header again, and
		// refreshing stays false.
		if (distance / 2 >= headerHeight && onPullDownListener != null) {
			refreshing = true;
			// A margin of 0 keeps the whole header in view during the refresh, until
			// notifyDidRefresh hides it.
			setHeaderTop(0);
			headerText.setText("正在刷新...");
			onPullDownListener.onRefresh();
		} else {
			setHeaderTop(-headerHeight);
		}
	}

	public void onBottomReached() {
		if (autoFetchMore) {
			loadMore();
		}
	}
}
