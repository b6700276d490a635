/*
 * Watches its own touch events and registers itself as its scroll listener, driving a text header
 * for pull-to-refresh and a text footer for load-more. A touch-down with the header on screen
 * records downY, moves show the header with a hint chosen by pull distance, and the release either
 * calls onRefresh or hides the header. Callers must call onRefreshNewLoadingComplete and
 * onRefreshMoreLoadingComplete to reset the header and footer after their loads.
 */
package com.selvonia.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉（点击）加载更多的列表。
 * 列表在顶部时下拉超过一定距离后松开，通知刷新；滚动到底部或点击底部的“加载更多”，通知加载下一页。
 * 加载更多在完成或下一次触摸前不会重复通知。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Threshold in raw touch pixels, compared with the vertical distance from downY.
	 */
	private static final int PULL_DISTANCE = 80;
	private TextView header;
	private TextView footer;
	private OnRefreshListener onRefreshListener;
	private OnMoreLoadListener onMoreLoadListener;
	/**
	 * Y of the touch-down when the first list position was visible, otherwise -1; -1 disables the
	 * pull for that gesture.
	 */
	private float downY = -1;
	private boolean pulledEnough;
	private boolean moreLoading;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = createTipView(context);
		header.setVisibility(View.GONE);
		// Added before any adapter rows, so it occupies list position 0 and cannot be selected.
		addHeaderView(header, null, false);
		footer = createTipView(context);
		footer.setText("加载更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// The footer is the last list position, which onScrollStateChanged compares against.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	private TextView createTipView(Context context) {
		TextView tip = new TextView(context);
		tip.setGravity(Gravity.CENTER);
		tip.setPadding(0, 24, 0, 24);
		return tip;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setOnMoreLoadListener(OnMoreLoadListener listener) {
		onMoreLoadListener = listener;
	}

	/** 刷新完成，收起头部 */
	public void onRefreshNewLoadingComplete() {
		header.setVisibility(View.GONE);
	}

	/** 加载更多完成，恢复底部 */
	public void onRefreshMoreLoadingComplete() {
		moreLoading = false;
		footer.setText("加载更多");
	}

	private void loadMore() {
		// The flag stops footer clicks and scroll stops from calling onMore again while a load is
		// still running.
		if (!moreLoading && onMoreLoadListener != null) {
			moreLoading = true;
			footer.setText("正在加载...");
			onMoreLoadListener.onMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch re-enables load-more even if the previous load has not reported
				// completion.
				moreLoading = false;
				// Position 0 is the header, so the pull is armed only when the header row is on
				// screen.
				downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				pulledEnough = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0 && ev.getY() > downY) {
					// With downY 100, a finger at y 190 pulls 90 > 80 and the release will
					// refresh; at y 170 (a pull of 70) the hint stays at pull.
					pulledEnough = ev.getY() - downY > PULL_DISTANCE;
					header.setText(pulledEnough ? "松开刷新" : "下拉刷新");
					header.setVisibility(View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulledEnough && onRefreshListener != null) {
					header.setText("正在刷新...");
					onRefreshListener.onRefresh();
				} else if (downY >= 0) {
					header.setVisibility(View.GONE);
				}
				downY = -1;
				pulledEnough = false;
				break;
			default:
				break;
		}
		// The base ListView still handles scrolling and item clicks; the steps above only observe
		// the gesture.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the footer visible. The first-position check skips lists
		// short enough that the header is also on screen.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& getFirstVisiblePosition() > 0) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
