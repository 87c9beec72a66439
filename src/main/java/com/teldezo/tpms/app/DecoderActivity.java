/*
 * Shows a live camera preview and runs a ZXing QR decoder on each preview frame. The camera opens
 * only through startPreview, which needs no camera already open, an existing surface and a granted
 * camera permission. surfaceCreated, onResume and a granted permission result each call it, so
 * whichever of them comes last opens the camera. stopPreview, called from onPause,
 * surfaceDestroyed, a failed open and a successful decode, detaches the frame callback and
 * releases the camera.
 */
package com.teldezo.tpms.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera preview and decodes each frame until a QR code reads, then finishes with
 * RESULT_OK and the text under BUNDLE_DECODE_RESULT. Back finishes it without a result.
 */
@SuppressWarnings("deprecation")
public class DecoderActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final int REQUEST_CAMERA = 702;
	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decoder);
		((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
		// Asked as BaseFragment.checkCameraPermission asks; a denial closes the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer comes to onRequestPermissionsResult under this request code. Until then
			// startPreview returns without opening the camera.
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA) {
			// An empty result array also closes the screen, as does a denial.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startPreview();
			} else {
				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		stopPreview();
	}

	@Override
	protected void onPause() {
		stopPreview();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startPreview();
	}

	private void startPreview() {
		if (mCamera != null || mHolder == null
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// This releases a camera that opened but failed to start, leaving mCamera null so a
			// later startPreview can try again.
			stopPreview();
		}
	}

	private void stopPreview() {
		if (mCamera != null) {
			// The callback is removed before release so that no frame is delivered for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The Y plane of the NV21 frame is a grey image of the preview size.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Stopping first ends the frame callbacks, so no second result is set while the
			// activity finishes.
			stopPreview();
			setResult(RESULT_OK, new Intent().putExtra(GlobalParams.BUNDLE_DECODE_RESULT, result.getText()));
			finish();
		} catch (Exception notFound) {
			// no QR code in this frame: wait for the next one
		}
	}
}
