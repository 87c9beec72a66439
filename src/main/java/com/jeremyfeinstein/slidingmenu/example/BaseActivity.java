/*
 * Base activity for screens with a sliding side menu and a custom action bar. onCreate installs
 * the action bar layout, places a menu fragment behind the content (created fresh, or recovered
 * after a restore) and configures the menu. The public setters edit views inside that custom
 * action bar, so they work only after onCreate has run. The home icon either toggles the menu or,
 * when fragments are on the back stack, lets the current content fragment veto a back step.
 * showIllustration shows a full-screen image at most once per stored key.
 */
package com.jeremyfeinstein.slidingmenu.example;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.MenuListFragment;
import com.teldezo.tpms.app.R;
import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity {
	protected Fragment mMenuFrag;
	public SlidingMenu mSlidingMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom action bar is installed first, so the title and button setters can find their
		// views.
		setActionBar();
		
		setBehindContentView(R.layout.menu_frame);
		// After a restore, the fragment manager has already re-added the menu fragment, so it is
		// looked up here; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mMenuFrag = new MenuListFragment();
			((MenuListFragment)mMenuFrag).SetMode("");
			t.replace(R.id.menu_frame, mMenuFrag);
			t.commit();
		} else {
			mMenuFrag = this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		// customize the SlidingMenu
		mSlidingMenu = getSlidingMenu();
		// The shadow is half the screen width stored in GlobalParams.
		mSlidingMenu.setShadowWidth(GlobalParams.SCREEN_WIDTH/2);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		// Full-screen touch mode lets a swipe anywhere over the content open the menu.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Opening the menu triggers illustration 3, which showIllustration shows only once
				// per key.
				showIllustration(R.drawable.illustration_3,GlobalParams.Illustration_3);
			}
		});
	}
	
	public void setCustomActionBarTitle(String titleName) {
		View view = getActionBar().getCustomView();
		((TextView)view.findViewById(R.id.tvTitle)).setText(titleName);
	}
	public void setCustomActionBarTitle(int titleId) {
		View view = getActionBar().getCustomView();
		((TextView)view.findViewById(R.id.tvTitle)).setText(titleId);
	}
	public void setCustomActionBarOther(View.OnClickListener clickListener) {
		View view = getActionBar().getCustomView();
		Button otherButton = ((Button)view.findViewById(R.id.btnSetting));
		// A null listener hides the button and detaches any earlier listener.
		if(clickListener!=null) {
			otherButton.setVisibility(View.VISIBLE);
			otherButton.setOnClickListener(clickListener);
		} else {
			otherButton.setVisibility(View.GONE);
			otherButton.setOnClickListener(null);
		}
	}
	
	public void setActionBarHomeEnable(boolean isEnable) {
		View view = getActionBar().getCustomView();
		ImageView ivHome = (ImageView)view.findViewById(R.id.ivHome);
		if(isEnable) ivHome.setVisibility(View.VISIBLE);
		else ivHome.setVisibility(View.GONE);
	}
	
	private void setActionBar() {
		View actionBarLayout = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		((ImageView)actionBarLayout.findViewById(R.id.ivHome)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty back stack the icon toggles the menu; otherwise it acts as Back.
				if (getSupportFragmentManager().getBackStackEntryCount()<1) {
					if (mSlidingMenu.isMenuShowing()) {
						mSlidingMenu.showContent();	
					} else {
						mSlidingMenu.showMenu();	
					}
				} else {
					boolean isPreventedBack = false;
					// The fragment in flContent must be a BaseFragment. If setOnKeyDownEvent
					// returns true, the fragment has handled the tap and the stack is not popped.
					BaseFragment curFragment = ((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.flContent));
					isPreventedBack = curFragment.setOnKeyDownEvent();
					if(!isPreventedBack) getSupportFragmentManager().popBackStack();
				}
			}
		});
	}
	
	public void setMenuContent() {
		if(mSlidingMenu!=null) mSlidingMenu.showContent();
	}
	
	/**
	 * Shows resId full screen only if the flag for illustrationKey is not yet set, then sets that
	 * flag. Any exception is printed and swallowed.
	 */
	public void showIllustration(int resId,String illustrationKey) {
		final Dialog dialog;
		ReadStoreManager appSharedPrefs = ReadStoreManager.getInstance(BaseActivity.this);
		try {
			if (!appSharedPrefs.getIllustrationStatus(illustrationKey)) {
				dialog = new Dialog(BaseActivity.this, android.R.style.Theme_Holo_Light_NoActionBar);
				// A ColorDrawable of 0 is fully transparent, so only the illustration image is
				// visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				LayoutInflater vi = LayoutInflater.from(BaseActivity.this);
				View newView = vi.inflate(R.layout.dialog_illustration, null);
				dialog.setContentView(newView);
				
				ImageView ivIllustration = (ImageView) dialog.findViewById(R.id.ivIllustration);
				ivIllustration.setImageResource(resId);
				ivIllustration.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface d) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
				if (!dialog.isShowing()) {
					// Orientation is held in portrait while the dialog shows. It is handed back to
					// the sensor when the image is tapped or the dialog is cancelled with Back.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					dialog.show();
				}
				// The flag is set as soon as the dialog is shown, so closing it without tapping
				// still counts as seen.
				appSharedPrefs.setIllustrationEnable(illustrationKey);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
