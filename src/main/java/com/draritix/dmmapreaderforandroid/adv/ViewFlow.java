/*
 * A horizontal pager on AdapterView: each child is sized to the whole view and placed side by
 * side, and the view scrolls by whole widths. Pages are created lazily from the adapter, up to
 * mSideBuffer pages past the current one, and are dropped only when a new adapter is set, so child
 * index equals page index. Finger moves scroll directly. On release, a Scroller animates to a
 * target page, and computeScroll commits mCurrentScreen when it ends, loads more pages and
 * notifies the indicator. Every scroll change is also forwarded to the indicator.
 */
package com.draritix.dmmapreaderforandroid.adv;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.draritix.dmmapreadercity.R;

/**
 * 横向翻页的广告页: 页面跟随手指, 松手或快速滑动后停在最近的一页
 * 
 * @see FlowIndicator
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Fling speed in px per second above which a release moves one page whatever the scroll
	 * position.
	 */
	private static final int SNAP_VELOCITY = 1000;

	/**
	 * 页面切换时通知
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private FlowIndicator mIndicator;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mSideBuffer = 2;
	private int mCurrentScreen;
	/**
	 * -1 means no snap is pending; snapToScreen sets it and computeScroll consumes it.
	 */
	private int mNextScreen = -1;
	/**
	 * x of the last handled touch event; move deltas are measured from it.
	 */
	private float mLastMotionX;
	/**
	 * True once this view has claimed the gesture from its children.
	 */
	private boolean mDragging;
	private int mTouchSlop;
	private int mMaximumVelocity;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		mSideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, mSideBuffer);
		a.recycle();
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 载入当前页两侧各 sidebuffer 页
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout();
		loadViews();
	}

	private void loadViews() {
		// Starts at the current child count, so existing pages are kept and only missing ones are
		// appended. It stops at the adapter's end or mSideBuffer pages past the current one; with
		// buffer 2 on page 0, pages 0 to 2 exist.
		for (int i = getChildCount(); i < mAdapter.getCount() && i <= mCurrentScreen + mSideBuffer; i++) {
			View child = mAdapter.getView(i, null, this);
			// addViewInLayout adds each child without a layout pass, and the single requestLayout
			// below lays them all out.
			addViewInLayout(child, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		requestLayout();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		// The indicator gets a back reference so it can read the page count and width.
		mIndicator.setViewFlow(this);
	}

	public int getViewsCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		// Valid because child index equals page index.
		return getChildAt(mCurrentScreen);
	}

	@Override
	public void setSelection(int position) {
		mCurrentScreen = position;
		// Uses the current width, so before layout the scroll stays 0 and onLayout re-applies it
		// from mCurrentScreen.
		scrollTo(position * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every page is forced to exactly the view's full size.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Pages are placed left to right at multiples of the width, so page i starts at x = i
			// * width.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// After a size change, the scroll is re-aligned to the current page unless a snap
		// animation is still running.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * (r - l), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a snap is claimed at once, so the finger can catch the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal movement past the touch slop takes the gesture from a child.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages, touches are not consumed.
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left makes deltaX positive, which scrolls toward later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int max = (getChildCount() - 1) * getWidth();
			// Clamped between the first page and the last loaded page.
			scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in px per second, capped at the system's maximum fling speed.
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which goes back one page; negative
			// goes forward. Otherwise the view rounds to the nearest page: width 360 and scroll
			// 200 give (200 + 180) / 360 = 1.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			// The tracker is released after each gesture and obtained again on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to the loaded pages.
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = mNextScreen * getWidth() - getScrollX();
		// The animation takes two milliseconds per pixel, so 180 px takes 360 ms; a zero distance
		// finishes at once.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame applies the scroller's position and schedules another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			// Once the animation has finished, it commits the target page, clears the pending
			// value, loads pages ahead and tells the indicator.
			mCurrentScreen = mNextScreen;
			mNextScreen = -1;
			loadViews();
			if (mIndicator != null) {
				mIndicator.onSwitched(getChildAt(mCurrentScreen), mCurrentScreen);
			}
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Fires for drags and animation frames alike.
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
