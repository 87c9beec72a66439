/*
 * Edits one car's nickname, brand, model and picture, taking the car record from the fragment
 * arguments. initialView fills the three text fields and shows the stored picture, either loading
 * it from a URL or decoding a Base64 string into mCarImageBitmap. A gallery or camera result in
 * onActivityResult replaces that bitmap. Saving happens in the key-down callback: with a bitmap
 * and a login mode other than offline, the image is uploaded, the car list is fetched again, and
 * GetCarHandler applies the edits before going back. Otherwise the edits are written straight to
 * the activity's car data.
 */
package com.teldezo.tpms.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceFunc;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;

public class FragmentCarSetting extends BaseFragment {
	/**
	 * Set from a stored Base64 picture, a gallery pick or a camera shot. It stays null when the
	 * stored picture is a URL and no new photo is chosen, and saving then skips the upload.
	 */
	private Bitmap mCarImageBitmap = null;
	
	/**
	 * Kept as fields so the save paths and GetCarHandler can read the edited text. Until
	 * initialView assigns them they are null, and every save path then skips the text update.
	 */
	private EditText mEtNick = null;
	private EditText mEtBrand = null;
	private EditText mEtModel = null;
	
	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.car_setting_title);
	}

	/**
	 * Runs the same upload-then-refresh chain as the key-down save, but sends cedo.Picture as the
	 * image string instead of compressing mCarImageBitmap. It returns false in every case.
	 */
	public boolean UpdateImageToServer(WebServiceDO.CarElementDO cedo, MainActivity activity) {
		
		ReadStoreManager rsm = ReadStoreManager.getInstance(activity);
		
		if (activity != null) {
			
			new WebServiceFunc().uploadCarImage(activity, new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					
					new WebServiceFunc().getCarList(activity, new GetCarHandler(cedo), 
							rsm.getEmail(), 0);
				}
			}, cedo.CarId, cedo.Picture, "0", rsm.getEmail());
		}
		
		return false;
	}
	
	@Override
	protected boolean onFragmentKeyDown() {
		
		WebServiceDO.CarElementDO cedo = 
				(WebServiceDO.CarElementDO)getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		
			// mCarImageBitmap is also set when the stored picture was Base64 rather than a URL, so
			// in that case the unchanged image is compressed and sent again.
			if (mCarImageBitmap != null) {
				
				// Compression runs on the calling thread, so the progress dialog is shown and
				// dismissed around it within this same call.
				ProgressDialog barProgressDialog = ProgressDialog.show(mActivity, "Waiting", "Processing...");
				String strByteImage = compressBitmapToBase64();
				barProgressDialog.dismiss();
				
				// Online, this returns true and leaves navigation to GetCarHandler once the upload
				// and refresh finish. The offline branch and the no-bitmap branch save locally and
				// fall through to return false.
				if(!rsm.getLoginMode().equals("offline")){
					new WebServiceFunc().uploadCarImage(mActivity, new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							super.dispatchMessage(msg);
							
							new WebServiceFunc().getCarList(mActivity, new GetCarHandler(cedo), 
									rsm.getEmail(), 0);
						}
					}, cedo.CarId, 
					strByteImage,
					"0", rsm.getEmail());
					// GetCarHandler goes back once the list is back.
					return true;
				}
				else{
					uploadOtherCarSettings(cedo);		
				}
				
			} else {
				uploadOtherCarSetting(cedo);							
			}
		
		return false;
	}
	
	/**
	 * Receives the refreshed car list after an image upload and applies the edits to the car whose
	 * CarId matches the one being edited.
	 */
	private class GetCarHandler extends Handler {
		private WebServiceDO.CarElementDO mCEDO = null;
		public GetCarHandler(WebServiceDO.CarElementDO cedo) {
			mCEDO = cedo;
		}
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			// With no car list in the reply, nothing is saved and the fragment stays open.
			if(msg.obj == null) return;
			
			WebServiceDO.CarDO cardo = (WebServiceDO.CarDO)msg.obj;
			ReadStoreManager.getInstance(mActivity);
			
			for (WebServiceDO.CarElementDO cedo : cardo.ResponseData.CarList) {
				if (mCEDO.CarId.equals(cedo.CarId)) {

					if(mEtNick != null && mEtBrand != null && mEtModel != null)
					{
						String strNick = mEtNick.getText().toString();
						String strBrand = mEtBrand.getText().toString();
						String strModel = mEtModel.getText().toString();
						
						mCEDO.DeviceId = strNick;
						mCEDO.Brand = strBrand;
						mCEDO.Marque = strModel;
						// Picture is copied from the refreshed server record, not from the local
						// bitmap.
						mCEDO.Picture = cedo.Picture;
						mActivity.updateCarData(mCEDO);
					}
					
					// Refreshes the car menu and leaves this fragment, completing the return that
					// onFragmentKeyDown deferred by returning true.
					if (mActivity != null) {
						mActivity.refreshCarMenuList();
						FragmentCarSetting.this.goBackFragment();
					}
				}
			}
		}
	}
	
	/**
	 * Used when no bitmap is held: only the three text fields change, and the picture is left as
	 * it is.
	 */
	public void uploadOtherCarSetting(WebServiceDO.CarElementDO cedo)
	{
		if(mEtNick != null && mEtBrand != null && mEtModel != null)
		{
			String strNick = mEtNick.getText().toString();
			String strBrand = mEtBrand.getText().toString();
			String strModel = mEtModel.getText().toString();
			
			cedo.DeviceId = strNick;
			cedo.Brand = strBrand;
			cedo.Marque = strModel;
			cedo.Picture = cedo.Picture;
			mActivity.updateCarData(cedo);
		}
	}
	
	/**
	 * Offline path: stores the compressed Base64 image in the car record instead of uploading it.
	 * It needs mCarImageBitmap to be non-null, which its caller in onFragmentKeyDown checks.
	 */
	public void uploadOtherCarSettings(WebServiceDO.CarElementDO cedo)
	{
		if(mEtNick != null && mEtBrand != null && mEtModel != null)
		{
			String strNick = mEtNick.getText().toString();
			String strBrand = mEtBrand.getText().toString();
			String strModel = mEtModel.getText().toString();
			
			cedo.DeviceId = strNick;
			cedo.Brand = strBrand;
			cedo.Marque = strModel;
			cedo.Picture = compressBitmapToBase64();
			mActivity.updateCarData(cedo);
		}
	}
	
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_car_setting, null);
		return view;
	}

	@Override
	protected void initialView(View view) {
		WebServiceDO.CarElementDO cedo = 
				(WebServiceDO.CarElementDO)getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ImageView ivCarImage = (ImageView)view.findViewById(R.id.ivCarImage);
		ivCarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final Dialog dialog = showCustomDialog(R.layout.dialog_select_photo);
				Button btnAlbum = (Button) dialog.findViewById(R.id.btnAlbum);
				btnAlbum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						mActivity.startActivityForResult(intent, RESULT_GALLERY);
						dialog.dismiss();
					}
				});
				
				Button btnCamera = (Button) dialog.findViewById(R.id.btnCamera);
				btnCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkCameraPermission()){
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
							mActivity.startActivityForResult(intent, RESULT_CAMERA);
						}
						dialog.dismiss();
					}
				});
				
				dialog.setCancelable(true);
				dialog.show();

			}
		});
		// A null or empty picture leaves the image view at its layout default. Online, a string
		// containing an http or https scheme is loaded from the network. Any other string, and
		// every string when offline, is decoded as Base64.
		if (cedo.Picture != null && !cedo.Picture.equals("")) {
			if(!ReadStoreManager.getInstance(mActivity).getLoginMode().equals("offline"))
			{
				if(cedo.Picture.contains("http://") || cedo.Picture.contains("https://"))
				{
					// cache the downloaded image for seven days
					UrlImageViewHelper.setUrlDrawable(ivCarImage, cedo.Picture, null, 604800000L);
				}
				else
				{
					mCarImageBitmap = stringtoBitmap(cedo.Picture);
					ivCarImage.setImageBitmap(mCarImageBitmap);
				}
			}
			else
			{
				mCarImageBitmap = stringtoBitmap(cedo.Picture);
				ivCarImage.setImageBitmap(mCarImageBitmap);
			}
		}
		
		mEtNick = (EditText)view.findViewById(R.id.etName);
		mEtNick.setText(cedo.DeviceId);
		
		mEtBrand = (EditText)view.findViewById(R.id.etBrand);
		mEtBrand.setText(cedo.Brand);
		
		mEtModel = (EditText)view.findViewById(R.id.etModel);
		mEtModel.setText(cedo.Marque);
	}
	
	/**
	 * Encodes mCarImageBitmap as JPEG at quality 80 and returns it as Base64, with the line breaks
	 * that the DEFAULT flag inserts. It requires mCarImageBitmap to be non-null.
	 */
	public String compressBitmapToBase64() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mCarImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] byteImage = baos.toByteArray();
        String strByteImage = Base64.encodeToString(byteImage, Base64.DEFAULT);
        
        return strByteImage;
	}
	
	public FragmentCarSetting() {}
	
	/**
	 * Serializes the car record into the argument bundle; initialView and onFragmentKeyDown read
	 * it back under the same key.
	 */
	public static FragmentCarSetting getInstance(WebServiceDO.CarElementDO cedo) {
		FragmentCarSetting myFragment = new FragmentCarSetting();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
        myFragment.setArguments(bundle);
        
        return myFragment;
	}
	
	/**
	 * Request codes used both to start the picker or camera and to choose the branch in
	 * onActivityResult.
	 */
	public static final int RESULT_GALLERY = 1;
	public static final int RESULT_CAMERA = 2;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ImageView ivCarImage = (ImageView)getView().findViewById(R.id.ivCarImage);
		
		// A cancelled picker or camera usually delivers null data, which leaves the current image
		// and bitmap unchanged.
		if (data == null) {
			return;
		}
		
		switch (requestCode) {
		case RESULT_GALLERY:
			if (data != null) {
				ivCarImage.setImageDrawable(null);
				
				if (mCarImageBitmap != null && mCarImageBitmap.isRecycled()) {
					mCarImageBitmap.recycle();
					mCarImageBitmap = null;
				}
				
				// getBitmapFromUri returns null if loading fails, which clears both
				// mCarImageBitmap and the view.
				mCarImageBitmap = getBitmapFromUri(data.getData());
				ivCarImage.setImageBitmap(mCarImageBitmap);
			}
			break;
		case RESULT_CAMERA:
			ivCarImage.setImageDrawable(null);
			
			if (mCarImageBitmap != null && mCarImageBitmap.isRecycled()) {
				mCarImageBitmap.recycle();
				mCarImageBitmap = null;
			}
			// With no output location given, the capture intent returns only a small thumbnail in
			// the data extra, so that thumbnail is what gets saved.
			mCarImageBitmap = (Bitmap)data.getExtras().get("data");
			ivCarImage.setImageBitmap(mCarImageBitmap);
			break;
		}
	}
	
	private Bitmap getBitmapFromUri(Uri uri) {
		Bitmap bmp = null;
		try {
			bmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Returns null when the string is not valid Base64; BitmapFactory also returns null when the
	 * decoded bytes are not an image.
	 */
	public Bitmap stringtoBitmap(String image){ 
        Bitmap bitmap;
        try { 
            byte[] bitmapArray; 
            bitmapArray = Base64.decode(image, Base64.DEFAULT); 
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length); 
            return bitmap; 
          } 
          catch (Exception e) { 
        	  e.printStackTrace(); 
        	return null; 
          }
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// When the REQUEST_CAMERA request comes back with its single permission granted, the
		// camera is launched directly.
		if (requestCode == REQUEST_CAMERA){
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
				mActivity.startActivityForResult(intent, RESULT_CAMERA);
			}
		}
	}
}
