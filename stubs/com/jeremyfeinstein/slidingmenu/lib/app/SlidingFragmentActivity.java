/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves: the
 * window holds a SlidingMenu whose content is what setContentView gives and whose menu is what
 * setBehindContentView gives.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(this);
		super.onCreate(savedInstanceState);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Kept for the caller; in this stand-in the action bar stays in place and the menu opens below it. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mSlidingActionBar = slidingActionBarEnabled;
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}
}
