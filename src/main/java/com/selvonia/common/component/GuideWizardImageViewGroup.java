/*
 * Lays its children side by side, each one screen wide, and pages between them with finger drags.
 * A release past a quarter of the width moves one page, and anything shorter springs back.
 * curScreen holds the page the view settles on, snapToScreen starts a Scroller animation toward
 * it, and computeScroll advances that animation frame by frame. A leftward release on the last
 * page calls the listener's onFinish at most once, guarded by finished.
 */
package com.selvonia.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.selvonia.common.activity.MultiScreenActivity;
import com.selvonia.common.activity.MultiScreenFinishListener;

/**
 * 引导图片，多页面左右滑动，每页一屏宽；在最后一页继续向左滑动时结束引导
 */
public class GuideWizardImageViewGroup extends ViewGroup {

	private Scroller scroller;
	private MultiScreenFinishListener listener;
	/**
	 * Index of the page the view rests on or is animating to; the touch handling keeps it between
	 * 0 and the last child index.
	 */
	private int curScreen = 0;
	private float downX;
	private float lastX;
	/**
	 * Set after the first onFinish call, so later leftward swipes on the last page only snap back.
	 */
	private boolean finished = false;

	public GuideWizardImageViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public void setListener(MultiScreenFinishListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the width recorded by MultiScreenActivity when it is positive, otherwise the width
		// the parent offers, so each page is exactly that wide.
		int width = MultiScreenActivity.screenWidth > 0 ? MultiScreenActivity.screenWidth
				: MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child starts where the previous one ended; with a width of 1080 the third page
			// spans 2160 to 3240.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stopping a running snap lets the finger take over from wherever the scroll
				// currently is.
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				downX = x;
				lastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// Content follows the finger: a 30-pixel move to the left adds 30 to scrollX.
				scrollBy((int) (lastX - x), 0);
				lastX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Positive distance means a leftward swipe; with a width of 1080 it must exceed
				// 1080 / 4 = 270 pixels to change page.
				float distance = downX - x;
				if (distance > getWidth() / 4) {
					// There is no next page here, so the swipe ends the guide instead;
					// snapToScreen below still returns the view to the last page.
					if (curScreen == getChildCount() - 1) {
						finishGuide();
					} else {
						curScreen++;
					}
				} else if (distance < -getWidth() / 4 && curScreen > 0) {
					curScreen--;
				}
				snapToScreen();
				break;
			default:
				break;
		}
		return true;
	}

	private void snapToScreen() {
		// Distance from the current scroll to the target page's left edge. For example, page 2 at
		// width 1080 with scrollX 1900 gives dx 260 and an animation lasting 260 ms, so the
		// duration grows with the distance.
		int dx = curScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
	}

	private void finishGuide() {
		if (!finished && listener != null) {
			finished = true;
			listener.onFinish();
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the animation runs; postInvalidate requests another
		// frame, which calls back here until it ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
