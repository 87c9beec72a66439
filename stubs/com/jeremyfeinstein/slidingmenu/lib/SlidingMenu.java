/*
 * Stand-in for the SlidingMenu library, which no registry serves. It holds only the members that
 * the app calls: the menu ("behind" view) lies over the left of the content, leaving the behind
 * offset of the content visible; a swipe opens or closes it where sliding and the touch mode allow.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private OnOpenListener mOpenListener;
	private boolean mSlidingEnabled = true;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private float mDownX;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mBehind.setClickable(true);
		mBehind.setVisibility(View.GONE);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		invalidate();
		if (mOpenListener != null) mOpenListener.onOpen();
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		invalidate();
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	/** Leaves this much of the content visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = getResources().getDimensionPixelSize(resId);
		mBehind.setLayoutParams(lp);
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
	}

	/** How far the visible content is dimmed while the menu is open, 0 to 1. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			// A touch on the content beside the open menu closes it.
			if (isMenuShowing() && mDownX > mBehind.getRight()) {
				showContent();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!isMenuShowing() && dx > slop && canOpenFrom(mDownX)) {
				showMenu();
				return true;
			}
			if (isMenuShowing() && dx < -slop) {
				showContent();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	private boolean canOpenFrom(float x) {
		if (!mSlidingEnabled) return false;
		if (mTouchMode == TOUCHMODE_FULLSCREEN) return true;
		return mTouchMode == TOUCHMODE_MARGIN && x < getWidth() / 10f;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isMenuShowing() && mShadowDrawable != null) {
			int left = mBehind.getRight();
			mShadowDrawable.setBounds(left, 0, Math.min(getWidth(), left + mShadowWidth), getHeight());
			mShadowDrawable.setAlpha((int) (mFadeDegree * 255));
			mShadowDrawable.draw(canvas);
		}
	}
}
