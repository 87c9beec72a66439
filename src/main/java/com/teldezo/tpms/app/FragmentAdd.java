/*
 * Lets the user pick a wheel layout for a new car and opens the matching wheel fragment. Each of
 * the seven buttons builds a fresh car record through buildWheelDO, which registers it with the
 * activity before the wheel fragment is created, and then shows the second illustration. The car
 * number arrives in the fragment arguments and is read into strCarNum in initialView, before any
 * button can be clicked. showIllustration shows a key's illustration dialog only while
 * ReadStoreManager reports it unmarked, and marks the key right after showing it.
 */
package com.teldezo.tpms.app;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO;

import java.util.UUID;

public class FragmentAdd extends BaseFragment{
	
	/**
	 * Car number from the arguments; it stays null when the fragment has no arguments, and new
	 * cars then get a null DeviceId.
	 */
	public String strCarNum = null;

	/**
	 * Passes the car number through the argument bundle, where Android keeps it when the fragment
	 * is re-created.
	 */
	public static FragmentAdd getInstance(String carnum) {
		FragmentAdd myFragment = new FragmentAdd();
		Bundle bundle = new Bundle();
		bundle.putString(GlobalParams.BUNDLE_CAR_NUM, carnum);
        myFragment.setArguments(bundle);
        return myFragment;
	}
	
	/**
	 * Reapplies the title, the portrait lock and the hidden speed display each time the fragment
	 * resumes; initialView also sets these on first creation.
	 */
	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.add_title);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mActivity.setActionBarSpeedEnable(false);
	}
	@Override
	protected boolean onFragmentKeyDown() {
		return false;
	}
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_add_car, null);
		return view;
	}
	@Override
	protected void initialView(View view) 
	{
		if (getArguments() != null)
        {
			strCarNum = getArguments().getString(GlobalParams.BUNDLE_CAR_NUM);
        }
		
		Button btnWheel3_1 = (Button)view.findViewById(R.id.btnWheel3_1);
		btnWheel3_1.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The number passed as car type is what sets each button apart. Every handler
				// follows the same order of build, navigate, then illustrate, so the car is
				// already in the activity's list when the wheel fragment opens.
				FragmentWheel3_1 newFragment3_1 = FragmentWheel3_1.getInstance(buildWheelDO(3.1, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment3_1);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel2 = (Button)view.findViewById(R.id.btnWheel2);
		btnWheel2.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentWheel2 newFragment2 = FragmentWheel2.getInstance(buildWheelDO(2.0, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment2);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel4 = (Button)view.findViewById(R.id.btnWheel4);
		btnWheel4.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FragmentWheel4 newFragment4 = FragmentWheel4.getInstance(buildWheelDO(4.0, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment4);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel3_2 = (Button)view.findViewById(R.id.btnWheel3_2);
		btnWheel3_2.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				FragmentWheel3_2 newFragment3_2 = FragmentWheel3_2.getInstance(buildWheelDO(3.2, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment3_2);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel6_1 = (Button)view.findViewById(R.id.btnWheel6_1);
		btnWheel6_1.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FragmentWheel6_1 newFragment6_1 = FragmentWheel6_1.getInstance(buildWheelDO(6.1, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment6_1);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel6_2 = (Button)view.findViewById(R.id.btnWheel6_2);
		btnWheel6_2.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FragmentWheel6_2 newFragment6_2 = FragmentWheel6_2.getInstance(buildWheelDO(6.2, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment6_2);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
		Button btnWheel38 = (Button)view.findViewById(R.id.btnWheel38);
		btnWheel38.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FragmentWheel38 newFragment38 = FragmentWheel38.getInstance(buildWheelDO(38.0, strCarNum));
	        	mActivity.gotoSubmainFragment(newFragment38);
	        	showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
			}
		});
	
		// Clears the activity's other element and repeats the screen setup from onFragmentResume.
		// The first illustration shows only while its key is still unmarked.
		mActivity.setOther(null);
		mActivity.setCustomActionBarTitle(R.string.add_title);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		showIllustration(R.drawable.illustration_1, GlobalParams.Illustration_1);
		mActivity.setActionBarSpeedEnable(false);
	}
	
	/**
	 * Creates a car record with the given type, the car number as DeviceId and a new random UUID
	 * string as CarId, and adds it to the activity's car list. Each click calls this once, so
	 * tapping two buttons, or one button twice, adds two separate cars with different CarIds.
	 */
	private WebServiceDO.CarElementDO buildWheelDO(double dCarType, String strNumber) {
		WebServiceDO.CarElementDO carEleDO = new WebServiceDO().new CarElementDO();
		
		UUID.randomUUID();
		carEleDO.DeviceId = strNumber;
		
		carEleDO.CarId = String.valueOf(UUID.randomUUID());
		carEleDO.CarType = dCarType;
		
		mActivity.addCarToList(carEleDO);
		
		return carEleDO;
	}
	
	/**
	 * Shows the image full screen over a transparent background; tapping the image dismisses it.
	 */
	public void showIllustration(int iImage, String strKey) {
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		
		try {
			// Only an unmarked key shows the dialog, and setIllustrationEnable marks the key after
			// show. Later calls with the same key skip the dialog once the store reports it
			// marked. If anything throws before that call, the exception is only printed and the
			// key stays unmarked.
			if (rsm.getIllustrationStatus(strKey) == false) {
				final Dialog illustration = new Dialog(mActivity, android.R.style.Theme_Holo_Light_NoActionBar);
				illustration.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		        illustration.setContentView(LayoutInflater.from(mActivity).inflate(R.layout.dialog_illustration, null));
		        
		        ImageView ivIllustration = (ImageView)illustration.findViewById(R.id.ivIllustration);
		        ivIllustration.setImageResource(iImage);
		        ivIllustration.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (illustration != null && illustration.isShowing()) {
							illustration.dismiss();
						}
					}
		        });
		        
		        if (illustration.isShowing() == false) {
			        illustration.show();
		        }
		        
		        rsm.setIllustrationEnable(strKey);	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
