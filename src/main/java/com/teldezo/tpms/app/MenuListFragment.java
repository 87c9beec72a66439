/*
 * Shows the slide-out menu panel that lists the user's cars and offers add, import and logout
 * buttons. Login mode, email and stored car data all come from the ReadStoreManager singleton, and
 * the mode decides which list the adapter reads and where logout leads. Car taps, the add button
 * and deletes are reported to an outside Handler, then the activity's content is shown.
 * initialView must run before setCarData, and setCarData before addNewCar or refreshCarList,
 * because the later calls look up views under mViewParent and cast the list's adapter.
 */
package com.teldezo.tpms.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceFunc;
import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MenuListFragment extends BaseFragment {
	/**
	 * Filled from the stored login mode in initialView; SetMode overwrites it, but the adapter
	 * rereads the mode from ReadStoreManager on every call instead of using this field.
	 */
	String strMode;
	/**
	 * Supplied by setMenuCarSelectHandler; while it is null, car taps and deletes send no message.
	 */
	private Handler mCarSelectHandler = null;
	/**
	 * Root view kept from initialView so that setCarData, addNewCar and refreshCarList can find
	 * the list and email views later.
	 */
	private View mViewParent;

	private static Gson gson = new Gson();
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// With a null parent, the layout's root keeps no layout params from a container.
		return inflater.inflate(R.layout.menu_list, null);
	}

	@Override
	protected void initialView(final View parentView) {
		mViewParent = parentView;
		// Returning true consumes every touch on the panel background, so touches do not pass
		// through to views behind the menu.
		parentView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View parent, MotionEvent event) {
				return true;
			}
		});

		((Button) parentView.findViewById(R.id.btnAdd))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCarSelectHandler != null) {

							Message msMessage = new Message();
							msMessage.what = GlobalParams.HANDLER_KEY_CHANGE_ADD;
							// dispatchMessage runs the handler on this thread before returning,
							// not through the queue. This class sends HANDLER_KEY_CHANGE_ADD for
							// the add button, HANDLER_KEY_CHANGE_CAR for a tapped car and
							// HANDLER_KEY_DELETE_CAR after an online delete.
							mCarSelectHandler.dispatchMessage(msMessage);
							mActivity.showContent();
						}
						mActivity.showContent();
					}
				});
		final Button btnImport = (Button) parentView
				.findViewById(R.id.btnInto);
		btnImport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves stored offline cars into the signed-in account: each one is added to the
				// activity's list, and any with a non-empty Picture is uploaded. All are then
				// removed from the offline store, and a notice dialog is shown.
				ReadStoreManager rsm = ReadStoreManager
						.getInstance(mActivity);
				CarDO offLineCar;
				// With no offline cars stored, the click only shows the content.
				int iOffLineCarCount = rsm.GetOffCarCount();
				if (iOffLineCarCount > 0) {
					offLineCar = rsm.getOffLineCarData();
					rsm.getCarData();
					List<WebServiceDO.CarElementDO> li = offLineCar.ResponseData.CarList;
					for (int i = 0; i < li.size(); i++) {
						WebServiceDO.CarElementDO carElement = li.get(i);
						mActivity.addCarToList(carElement);

						if (carElement.Picture != null
								&& !carElement.Picture.equals("")) {
							// Only cars that carry a picture string trigger an image upload.
							FragmentCarSetting setting = FragmentCarSetting.getInstance(carElement);
							setting.UpdateImageToServer(carElement, mActivity);
						}
						mActivity.showContent();
					}

					// iterate backwards, since each deletion also removes the entry from li
					for (int i = li.size() - 1; i >= 0; i--)
						runDeleteOffLineCar(li, i);

					showDefaultDialog(0, R.string.note_title,
							R.string.import_data, R.string.confrim,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}, 0, null).show();
				}
				mActivity.showContent();
			}
		});
		final Button btnLogout = (Button) parentView
				.findViewById(R.id.btnLogout);
		final ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		// Offline mode hides import, and logout clears the offline data and returns to
		// HomeActivity; any other mode shows import only when offline cars exist, and logout
		// clears the stored data and opens LoginActivity.
		strMode = rsm.getLoginMode();
		if (strMode.equals("offline")) {
			btnImport.setVisibility(View.GONE);
			Locale current = getResources().getConfiguration().locale;
			String country = current.getCountry();
			if (country.equals("CN"))
				btnLogout.setText(R.string.returnHome);
			else if (country.equals("TW"))
				btnLogout.setText(R.string.returnHome);
			else
				btnLogout.setText(R.string.returnHome);

			((Button) parentView.findViewById(R.id.btnLogout))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ReadStoreManager.getInstance(mActivity).clearOffLineData();
							Intent login = new Intent();
							login.setClass(mActivity, HomeActivity.class);
							mActivity.startActivity(login);
							mActivity.finish();

						}
					});

		} else {
			// The import button is shown only while the offline store still holds cars to move.
			int iOffLineCarCount = rsm.GetOffCarCount();
			if (iOffLineCarCount > 0) {
				btnImport.setVisibility(View.VISIBLE);
			} else {
				btnImport.setVisibility(View.GONE);
			}

			((Button) parentView.findViewById(R.id.btnLogout))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ReadStoreManager.getInstance(mActivity).clearData();
							Intent login = new Intent();
							login.setClass(mActivity, LoginActivity.class);
							mActivity.startActivity(login);
							mActivity.finish();

						}
					});

		}

	}

	/**
	 * Builds a new adapter around devData's car list itself, so later adds and removes on that
	 * list show after notifyDataSetChanged; the email view is refreshed from the store at the same
	 * time.
	 */
	public void setCarData(CarDO devData) {
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		((TextView) mViewParent.findViewById(R.id.tvEmail)).setText(rsm
				.getEmail());
		ListView lvContent = (ListView) mViewParent.findViewById(R.id.lvContent);
		lvContent.setAdapter(new CarAdapter(devData.ResponseData.CarList));
	}

	public void SetMode(String strMode) {
		this.strMode = strMode;
	}

	/**
	 * Requires setCarData to have set a CarAdapter first. A null car is ignored; otherwise the car
	 * goes to the top of the list.
	 */
	public void addNewCar(CarElementDO carElement) {
		ListView lvContent = (ListView) mViewParent.findViewById(R.id.lvContent);
		if (carElement != null) {
			gson.toJson(carElement);
			((CarAdapter) lvContent.getAdapter()).addCar(carElement);
		}
	}

	/**
	 * Redraws the list after its backing list has been changed elsewhere, such as by runDeleteCar.
	 */
	public void refreshCarList() {
		ListView lvContent = (ListView) mViewParent.findViewById(R.id.lvContent);
		CarAdapter cadapter = (CarAdapter) lvContent.getAdapter();
		cadapter.notifyDataSetChanged();
	}

	/**
	 * Decodes a Base64 image string (DEFAULT flags). A null or empty string gives null, and a
	 * decode exception is caught and also gives null; BitmapFactory returns null for bytes that
	 * are not an image, so callers must accept a null bitmap.
	 */
	public Bitmap stringtoBitmap(String string) {

		// 将字符串转换成Bitmap类型
		Bitmap bitmap = null;


		if (TextUtils.isEmpty(string))
		{
			return null;
		}
		else {
			try {
				byte[] bitmapArray;
				bitmapArray = Base64.decode(string, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
						bitmapArray.length);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return bitmap;
	}

	/**
	 * Finds the car by CarId in a fresh read of the stored car data, not by object identity. It
	 * removes it, stamps DataVersion with the current time and saves the data, then drops the
	 * first matching entry from carList. It sends the remaining settings to the server as JSON and
	 * reports HANDLER_KEY_DELETE_CAR. pos must be a valid index into carList; if no stored car
	 * matches, nothing changes.
	 */
	public void runDeleteCar(final List<CarElementDO> carList, int pos) {
		CarElementDO deleteCar = null;
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		CarDO allCarSetting = rsm.getCarData();
		for (CarElementDO car : allCarSetting.ResponseData.CarList)
			if (car.CarId.equals(carList.get(pos).CarId)) {
				deleteCar = car;
				break;
			}
		if (deleteCar != null) {
			if (allCarSetting.ResponseData.CarList.remove(deleteCar)) {
				// The time sent to the server is taken from cal, which is read just before
				// DataVersion, so the two can differ by a few milliseconds.
				Calendar cal = Calendar.getInstance();
				allCarSetting.ResponseData.DataVersion = Calendar.getInstance()
						.getTimeInMillis();
				rsm.setCarData(allCarSetting);
				if (carList != null) {
					for (int i = 0; i < carList.size(); i++)
						if (carList.get(i).CarId.equals(deleteCar.CarId)) {
							carList.remove(i);
							break;
						}
				}

				// send to server
				Gson gson = new Gson();
				new WebServiceFunc().sendAllCarSetting(mActivity, null,
						rsm.getEmail(), cal.getTimeInMillis(), "0",
						gson.toJson(allCarSetting.ResponseData));
				if (mCarSelectHandler != null) {
					Message msMessage = new Message();
					msMessage.what = GlobalParams.HANDLER_KEY_DELETE_CAR;
					mCarSelectHandler.dispatchMessage(msMessage);
					mActivity.showContent();
				}

			}
		}
	}

	/**
	 * Same lookup and removal as runDeleteCar but against the offline store, with no upload and no
	 * handler message. Each call rereads and saves the store, so with three imported cars the
	 * calls for pos 2, 1 and 0 each persist one removal and leave both the store and li empty.
	 */
	public void runDeleteOffLineCar(final List<CarElementDO> carList, int pos) {
		CarElementDO deleteCar = null;
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		CarDO allCarSetting = rsm.getOffLineCarData();
		for (CarElementDO car : allCarSetting.ResponseData.CarList)
			if (car.CarId.equals(carList.get(pos).CarId)) {
				deleteCar = car;
				break;
			}
		if (deleteCar != null) {
			if (allCarSetting.ResponseData.CarList.remove(deleteCar)) {
				Calendar cal = Calendar.getInstance();
				allCarSetting.ResponseData.DataVersion = Calendar.getInstance()
						.getTimeInMillis();
				rsm.setOffLineCarData(allCarSetting);
				if (carList != null) {
					for (int i = 0; i < carList.size(); i++)
						if (carList.get(i).CarId.equals(deleteCar.CarId)) {
							carList.remove(i);
							break;
						}
				}

			}
		}
	}

	public void setMenuCarSelectHandler(Handler carSelectHandler) {
		mCarSelectHandler = carSelectHandler;
	}

	@Override
	protected boolean onFragmentKeyDown() {
		return false;
	}

	@Override
	protected void onFragmentResume() {

	}

	/**
	 * Only one of the two list fields is set, chosen by the login mode when the adapter is built;
	 * every method reads the mode again, so it must not change while this adapter is in use, or
	 * the unset null list is read.
	 */
	private class CarAdapter extends BaseAdapter {
		public List<CarElementDO> mCarElementDO;
		public List<CarElementDO> mCarElementDO_OffLine;

		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);

		public CarAdapter(List<WebServiceDO.CarElementDO> carList) {
			if (rsm.getLoginMode().equals("offline")) {
				mCarElementDO_OffLine = carList;
			} else {
				mCarElementDO = carList;
			}

		}

		@Override
		public int getCount() {
			if (rsm.getLoginMode().equals("offline")) {
				return mCarElementDO_OffLine.size();
			} else {
				return mCarElementDO.size();

			}

		}

		@Override
		public Object getItem(int position) {
			if (rsm.getLoginMode().equals("offline")) {
				return mCarElementDO_OffLine.get(position);
			} else {
				return mCarElementDO.get(position);
			}

		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the ID, so IDs shift whenever a car is added at the top
			// or removed.
			return position;
		}

		/**
		 * Inserts at index 0 so the newest car appears first; the list passed to the constructor
		 * must therefore allow add.
		 */
		public void addCar(final CarElementDO car) {
			final boolean offlineMode = ReadStoreManager
					.getInstance(mActivity).getLoginMode()
					.equals("offline");
			if (offlineMode) {
				mCarElementDO_OffLine.add(0, car);
			} else {
				mCarElementDO.add(0, car);

			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CarHolder holder;

			// Child views are looked up once per new row and cached in a CarHolder on the view's
			// tag; recycled rows reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.block_menu_car, null);
				holder = new CarHolder();
				holder.ivCarImage = (ImageView) convertView
						.findViewById(R.id.ivCarImage);
				holder.tvCarName = (TextView) convertView
						.findViewById(R.id.tvCarName);
				holder.btnDelete = (Button) convertView
						.findViewById(R.id.btnDelete);
				resetViewChild(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CarHolder) convertView.getTag();
			}

			final boolean offlineMode = ReadStoreManager
					.getInstance(mActivity).getLoginMode()
					.equals("offline");

			if (offlineMode) {
				// In offline mode the picture is always treated as Base64, and a bad string leaves
				// the image empty because stringtoBitmap returns null.
				if (mCarElementDO_OffLine.get(position) != null) {

					Bitmap bitmap = stringtoBitmap(mCarElementDO_OffLine
							.get(position).Picture);
					holder.ivCarImage.setImageBitmap(bitmap);

				} else {
					holder.ivCarImage.setImageDrawable(null);
				}
				holder.tvCarName
						.setText(mCarElementDO_OffLine.get(position).DeviceId);
				// The listener is replaced on every bind, and it reads the list at click time, so
				// it sends the car now at that position.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCarSelectHandler != null) {
							Message msMessage = new Message();
							msMessage.obj = mCarElementDO_OffLine.get(position);
							msMessage.what = GlobalParams.HANDLER_KEY_CHANGE_CAR;
							mCarSelectHandler.dispatchMessage(msMessage);
							mActivity.showContent();
						}
					}
				});
			} else {
				if (mCarElementDO.get(position) != null) {
					if (mCarElementDO.get(position).Picture != null) {
						if (mCarElementDO.get(position).Picture
								.contains("http://") || mCarElementDO.get(position).Picture
								.contains("https://")) {
							UrlImageViewHelper.setUrlDrawable(
									holder.ivCarImage,
									mCarElementDO.get(position).Picture);
						} else {

							Bitmap bitmap = stringtoBitmap(mCarElementDO
									.get(position).Picture);
							holder.ivCarImage.setImageBitmap(bitmap);

						}
					} else {
						holder.ivCarImage.setImageDrawable(null);
					}
				}
				holder.tvCarName.setText(mCarElementDO.get(position).DeviceId);
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCarSelectHandler != null) {
							Message msMessage = new Message();
							msMessage.obj = mCarElementDO.get(position);
							msMessage.what = GlobalParams.HANDLER_KEY_CHANGE_CAR;
							mCarSelectHandler.dispatchMessage(msMessage);
							mActivity.showContent();
						}
					}
				});
			}
			// Deletion waits for the confirmation dialog; on yes it rereads the mode and passes
			// that mode's list to runDeleteCar, and cancel only dismisses the dialog.
			holder.btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDefaultDialog(
							0,
							R.string.note_title,
							R.string.delete_message,
							android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final boolean offlineMode = ReadStoreManager
											.getInstance(mActivity).getLoginMode()
											.equals("offline");
									if (offlineMode) {
										runDeleteCar(mCarElementDO_OffLine,
												position);
									} else {
										runDeleteCar(mCarElementDO, position);
									}
									dialog.dismiss();

								}
							}, R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

				}
			});
			return convertView;
		}

		/**
		 * Holds the three child views of a row so binding skips findViewById on recycled rows.
		 */
		private class CarHolder {
			public ImageView ivCarImage;
			public TextView tvCarName;
			public Button btnDelete;
		}
	}
}
