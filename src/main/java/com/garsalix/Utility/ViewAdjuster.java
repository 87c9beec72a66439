/*
 * Rescales an Android view tree from a design-time layout size to the device screen, and loads or
 * frees drawables named in view tags. The size arithmetic lives in native methods of the
 * "view-adjuster" library, which is loaded once when the class initializes. The five-argument
 * constructor passes the design and screen sizes to that library through setScreenWidthAndHeight;
 * the no-argument constructor skips that step. resetViewChild walks containers recursively and
 * converts positive margins, sizes, paddings and text sizes. resetImageUnit and releaseImageUnit
 * walk the tree the same way to set or clear bitmaps and backgrounds.
 */
package com.garsalix.Utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;

public class ViewAdjuster {
	/**
	 * Read by the constructor while still false, because field initializers run before the
	 * constructor body.
	 */
	private boolean isFillAllScreen = false;
	public ViewAdjuster() {

	}
	
	/**
	 * Compares height-to-width ratios. With a 720x1280 design the ratio is 1.78. An 800x1280
	 * screen gives 1.6, so the design is relatively taller and true (the negated field) is passed.
	 * A 1080x2340 screen gives 2.17, so false is passed.
	 */
	public ViewAdjuster(int originX,int originY,int screenWidth,int screenHeight,boolean isFitScreen){
		float originScale = (float)originY / (float)originX;
		float nowScale = (float)screenHeight / (float)screenWidth;
		if((originScale>nowScale)){
			this.setScreenWidthAndHeight(originX,originY,screenWidth,screenHeight,!isFillAllScreen);
		} else {
			this.setScreenWidthAndHeight(originX,originY,screenWidth,screenHeight,isFillAllScreen);
		}
	}

	static {
		// Runs once at class load; if the library cannot be found, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("view-adjuster");
	}
	
	public float getScreenScaleRatio(){
		return this.getRatio();
	}
	
	/**
	 * Recursively sets each ImageView's bitmap from the drawable whose resource name is stored as
	 * its tag, and each ViewGroup's background the same way, decoding at full size (sample size
	 * 1). Views with a null tag keep what they have.
	 */
	public void resetImageUnit(Context c,ViewGroup v) {
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child is looked up again by its id under this group; a lookup that yields null
			// fails every instanceof test, so that child is skipped.
			View child = v.findViewById(v.getChildAt(i).getId());
			if(child instanceof View) {
				if(child instanceof ImageView) {
					ImageView imgView = (ImageView)child;
					String srcName = (String)imgView.getTag();
					// getIdentifier returns 0 for an unknown name; opening resource 0 throws
					// inside readBitmap, so null is set as the bitmap.
					if(srcName!=null)
						imgView.setImageBitmap(readBitmap(c,c.getResources().getIdentifier(srcName, "drawable", c.getPackageName()),1));
				} else if(child instanceof ViewGroup) {
					ViewGroup temp = (ViewGroup)child;
					String bgName = (String)temp.getTag();
					if(bgName!=null) {
						int resId = c.getResources().getIdentifier(bgName, "drawable", c.getPackageName());
						temp.setBackgroundDrawable(new BitmapDrawable(readBitmap(c,resId,1)));
					}
					resetImageUnit(c,temp);
				} 
			} 
		}
	}
	
	/**
	 * Decodes a raw resource stream into a 32-bit ARGB bitmap; a sample size of 2 would halve each
	 * dimension. If opening or decoding throws, the stack trace is printed and null is returned.
	 */
	public Bitmap readBitmap(Context c, int drawable_resource_id, int nInSampleSize) {
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    // These flags let older platforms purge decoded pixels under memory pressure; newer
	    // platforms ignore them.
	    opts.inPurgeable = true;
	    opts.inInputShareable = true;
	    opts.inSampleSize = nInSampleSize;
	    Bitmap tmpBmp = null;
	    try {
	    	InputStream imgStream = c.getResources().openRawResource(drawable_resource_id);
	    	tmpBmp = BitmapFactory.decodeStream(imgStream, null, opts); 
	    	imgStream.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return tmpBmp;
	}
	
	/**
	 * Clears images and backgrounds throughout the tree so the views stop referencing bitmaps such
	 * as those set by resetImageUnit. A null root returns at once.
	 */
	@SuppressLint("NewApi")
	public void releaseImageUnit(Context c,ViewGroup v) {
		if(v==null) return;
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = v.findViewById(v.getChildAt(i).getId());
			if(child instanceof View) {
				if(child instanceof ImageView) {
					ImageView ve = (ImageView)child;
					ve.setImageBitmap(null);
					ve.setImageDrawable(null);
					// setBackground exists only from API 16, so older devices use the deprecated
					// setter; the lint suppression covers the version-guarded call.
					if(Build.VERSION.SDK_INT < 16)
						ve.setBackgroundDrawable(null);
					else 
						ve.setBackground(null);
				} else if(child instanceof ViewGroup) {
					ViewGroup temp = (ViewGroup)child;
					if(Build.VERSION.SDK_INT < 16)
						temp.setBackgroundDrawable(null);
					else 
						temp.setBackground(null);
					releaseImageUnit(c,temp);
				} else {
					child.setBackgroundDrawable(null);
				}
			} 
		}
	}
	
	/**
	 * Only positive values are converted, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero stay
	 * unchanged.
	 */
	public void resetViewChild(Context c,ViewGroup rootView) {
		int count = rootView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = rootView.findViewById(rootView.getChildAt(i).getId());
			if(child instanceof RelativeLayout) {
				RelativeLayout r = (RelativeLayout)child;
				// A RelativeLayout under RelativeLayout params has its margins, width and height
				// converted with per-axis helpers. Under LinearLayout params, only its width and
				// height are converted.
				if(r.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)r.getLayoutParams();
					if(rlp.leftMargin>0||rlp.topMargin>0||rlp.rightMargin>0||rlp.bottomMargin>0) {
						rlp.setMargins(convertLayoutPointXToScreenPointX(rlp.leftMargin),convertLayoutPointYToScreenPointY(rlp.topMargin),
								convertLayoutPointXToScreenPointX(rlp.rightMargin),convertLayoutPointYToScreenPointY(rlp.bottomMargin));
					}
					if(rlp.width>0||rlp.height>0) {
						if(rlp.width>0)
							rlp.width = convertLayoutWidthToScreenWidth(rlp.width);
						if(rlp.height>0)
							rlp.height = convertLayoutHeightToScreenHeight(rlp.height);
					}
					r.setLayoutParams(rlp);
				} else if(r.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)r.getLayoutParams();
					if(lp.width>0||lp.height>0) {
						if(lp.width>0)
							lp.width = convertLayoutWidthToScreenWidth(lp.width);
						if(lp.height>0)
							lp.height = convertLayoutHeightToScreenHeight(lp.height);
					}
				}
				
				if(r.getPaddingTop()>0||r.getPaddingLeft()>0||r.getPaddingRight()>0||r.getPaddingBottom()>0) {
					// Padding uses the single-ratio helper on all four sides instead of the
					// per-axis ones.
					r.setPadding(convertSampleRatio(r.getPaddingLeft()), convertSampleRatio(r.getPaddingTop()), convertSampleRatio(r.getPaddingRight()), convertSampleRatio(r.getPaddingBottom()));
				}
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof LinearLayout) {
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof TableLayout) {
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof ScrollView) {
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof TableRow) {
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof TableLayout) {
				resetViewChild(c,(ViewGroup)child);
			} else if(child instanceof RadioGroup) {
				ViewGroup rp = (ViewGroup)child;
				try{
					resetViewChild(c,rp);
				} finally{
					
				}
			} else {
				// Leaf views such as TextViews (Buttons included), ImageViews and others are
				// handled here.
				if(child!=null) {
					if(child instanceof TextView) {
						TextView tx = (TextView)child;
						// getTextSize returns pixels, so the converted size is set in pixel units;
						// this keeps density scaling from being applied a second time.
						tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertLayoutTextSizeToScreenTextSize(tx.getTextSize()));
						if(tx.getTypeface()!=null&&tx.getTypeface().isBold())
							tx.getPaint().setFakeBoldText(true);
						
						// Margins are converted for both RelativeLayout and LinearLayout params,
						// and only when at least one of them is positive.
						if(tx.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tx.getLayoutParams();
							if(rlp.leftMargin>0||rlp.topMargin>0||rlp.rightMargin>0||rlp.bottomMargin>0) {
								rlp.setMargins(convertLayoutPointXToScreenPointX(rlp.leftMargin),convertLayoutPointYToScreenPointY(rlp.topMargin),
										convertLayoutPointXToScreenPointX(rlp.rightMargin),convertLayoutPointYToScreenPointY(rlp.bottomMargin));
							}
						} else if(tx.getLayoutParams() instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)tx.getLayoutParams();
							if(llp.leftMargin>0||llp.topMargin>0||llp.rightMargin>0||llp.bottomMargin>0) {
								llp.setMargins(convertLayoutPointXToScreenPointX(llp.leftMargin),convertLayoutPointYToScreenPointY(llp.topMargin),
										convertLayoutPointXToScreenPointX(llp.rightMargin),convertLayoutPointYToScreenPointY(llp.bottomMargin));
							}
						}
					}
					// Leaf width and height go through convertSampleRatio, while containers use
					// the per-axis width and height helpers. The params must not be null here.
					ViewGroup.LayoutParams lp = child.getLayoutParams();
					if(lp.width>0||lp.height>0) {
						if(lp.width>0)
							lp.width = convertSampleRatio(lp.width);
						if(lp.height>0)
							lp.height = convertSampleRatio(lp.height);
						child.setLayoutParams(lp);
					}
					if(child.getPaddingTop()>0||child.getPaddingLeft()>0||child.getPaddingRight()>0||child.getPaddingBottom()>0) {
						child.setPadding(convertSampleRatio(child.getPaddingLeft()), convertSampleRatio(child.getPaddingTop()), convertSampleRatio(child.getPaddingRight()), convertSampleRatio(child.getPaddingBottom()));
					}
				}
			}
		}
	}
	
	/**
	 * Implemented in the native library loaded above; results depend entirely on that code and on
	 * what setScreenWidthAndHeight stored.
	 */
	private native float getRatio();
	private native int convertSampleRatio(int origin);
	private native int convertLayoutPointXToScreenPointX(int layoutPointX);
	private native int convertLayoutPointYToScreenPointY(int layoutPointY);
	private native int convertLayoutHeightToScreenHeight(int layoutHeight);
	private native int convertLayoutWidthToScreenWidth(int layoutWidth);
	private native void setScreenWidthAndHeight(int originX,int originY,int screenWidth,int screenHeight,boolean isFillScreen);
	private native float convertLayoutTextSizeToScreenTextSize(float layoutSize);
}
