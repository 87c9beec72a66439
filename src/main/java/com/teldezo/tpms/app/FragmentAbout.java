/*
 * Shows the about screen: it sets the action bar title each time the fragment resumes, and fills
 * the version label once when the view is created.
 */
package com.teldezo.tpms.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;

public class FragmentAbout extends BaseFragment {

	@Override
	protected void onFragmentResume()
	{
		mActivity.setCustomActionBarTitle(R.string.about_title);
	}

	@Override
	protected boolean onFragmentKeyDown() 
	{
		
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_about, null);
		TextView vers = (TextView)view.findViewById(R.id.tv_version);
		// The version text is a fixed literal, formatted as v followed by the number; it is not
		// read from the app package.
		vers.setText(String.format("v%s", "2.0.1"));
		return view;
	}

	@Override
	protected void initialView(View view) 
	{	

	}
	
	public static FragmentAbout getInstance()
	{
		FragmentAbout myFragment = new FragmentAbout();
		
		return myFragment;
	}
}
