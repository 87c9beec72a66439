/*
 * Entry screen that first secures location and storage permissions and records the display size.
 * It then offers offline entry or manual login, and tries an automatic login with a stored member
 * id and token. onCreate either calls initial() at once or goes through requestAppPermission, and
 * onRequestPermissionsResult calls initial() only when every permission was granted. initial()
 * wires the buttons and, when a member id is stored, sends loginByMemberId with a LoginHandler.
 * That handler's dispatchMessage reads the LoginDO reply, stores or clears credentials in the
 * ReadStoreManager singleton, and either shows dialogs or opens MainActivity.
 */
package com.teldezo.tpms.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceConnect;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceFunc;

public class HomeActivity extends Activity {
	
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so answers to other
	 * requests are ignored.
	 */
	private static final int 	REQUEST_APP_PERMISSIONS 		= 701;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// Runs before the permission check, so GlobalParams gets the screen size whether or not
		// permissions are already granted.
		getScreenRes();
		
		// Both permissions must already be granted for initial() to run here; otherwise button
		// wiring and auto-login wait until onRequestPermissionsResult reports that all were
		// granted.
		if ((ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
			
			initial();
        } else {
        	requestAppPermission();
		}
	}
	
	/**
	 * The same two permissions checked in onCreate; this order is the order of the entries in the
	 * permissions and grantResults arrays.
	 */
	private static final String[] APP_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	/**
	 * If the system says a rationale should be shown for either permission, a dialog explains
	 * first and only its positive button sends the request; otherwise the request is sent
	 * directly. In both cases the answer arrives in onRequestPermissionsResult.
	 */
	private void requestAppPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
			ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    		AlertDialog.Builder requestRationale = new AlertDialog.Builder(HomeActivity.this);
    		requestRationale.setMessage(R.string.permission_BLE_rationale);
    		requestRationale.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.cancel();
    				ActivityCompat.requestPermissions(HomeActivity.this, APP_PERMISSIONS, REQUEST_APP_PERMISSIONS);
    			}
    		});
    		// With no negative button and cancelling disabled, the only way to leave the rationale
    		// dialog is to send the permission request.
    		requestRationale.setCancelable(false);
    		requestRationale.show();
        } else {
        	ActivityCompat.requestPermissions(this, APP_PERMISSIONS, REQUEST_APP_PERMISSIONS);
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		 // Only answers to this activity's own request code are handled, and not an interrupted
		 // request, whose result arrays are empty: the answer to the request asked again follows.
		 if (requestCode == REQUEST_APP_PERMISSIONS && grantResults.length > 0) {
			 boolean fail = false;
			 // Any single denial closes the activity.
			 for (int i=0; i<permissions.length; i++) {
				  if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				    fail = true;
				    break;
				  }
			 }
		   
		   	 if (fail) { 
				finish(); 
			 } else {
				initial();
		   }
		 } 
	}
	
	/**
	 * getWidth and getHeight are deprecated, hence the suppression; they give the default
	 * display's size in pixels.
	 */
	@SuppressWarnings("deprecation")
	private void getScreenRes() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		GlobalParams.SCREEN_WIDTH = display.getWidth();
		GlobalParams.SCREEN_HEIGHT = display.getHeight();
	}
	
	
	/**
	 * Looks up views that exist only after setContentView in onCreate, so it must run after that
	 * call.
	 */
	private void initial() {
		final RelativeLayout 	rlBlock = (RelativeLayout) findViewById(R.id.rlBlock);
		final EditText 			etEmail = (EditText) findViewById(R.id.etEmail);
		final EditText 			etPassword = (EditText) findViewById(R.id.etPassword);
        final Button 			btnLoginoffline = (Button) findViewById(R.id.homebtnLoginoffline);
        final Button 			btnLogin = (Button) findViewById(R.id.homebtnLogin);
        
        
        btnLoginoffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline entry blanks the member id, token and email. Because initial() skips
				// auto-login for an empty member id, later launches do not log in automatically
				// until a login stores an id again.
				ReadStoreManager rsm = ReadStoreManager.getInstance(HomeActivity.this);
				rsm.setMemberId("");
				rsm.setMemberToken("");
				rsm.setEmail("");
				rsm.setLoginMode("offline");
				
				Intent i = new Intent();
				i.setClass(HomeActivity.this, MainActivity.class);
				// MainActivity receives "offline" here and "online" after a successful login.
				i.putExtra("LoginMode", "offline");
				startActivity(i);
				// Finishing removes this screen from the back stack, so going back from the next
				// screen does not return here.
				finish();
			}
		});
        
        btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(HomeActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
			}
		});
        
        ReadStoreManager rsm = ReadStoreManager.getInstance(HomeActivity.this);
        // Auto-login is skipped when getMemberId() returns null or the empty id that offline mode
        // stores. The stored email goes to the handler so it can be saved again on success.
        if ( rsm.getMemberId() != null && !rsm.getMemberId().equals("") ) {	//自動登入
        	new WebServiceFunc().loginByMemberId(HomeActivity.this, new LoginHandler(rsm.getEmail()), rsm.getMemberId(), rsm.getMemberToken());
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Sends a social login and reacts to the reply's LoginStatus. Status 4 prompts for an email
	 * and calls this method again with it; status 3 stores the returned id, token and email and
	 * opens MainActivity online. Other statuses and a null msg.obj leave the screen unchanged.
	 */
	private void runLoginBySocial(final int userSource, final String userSocialId, final String email) {
		final Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				
				if ( msg.obj != null ) {
					final WebServiceDO.LoginDO logindo = (WebServiceDO.LoginDO) msg.obj;
					
					if ( logindo.ResponseData.LoginStatus == 4 ) {
						
						final EditText etEmail = new EditText(HomeActivity.this);
						AlertDialog.Builder dialog = showCustomAlertDialog(etEmail);
						dialog.setMessage(R.string.enter_email);
						dialog.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   String email = etEmail.getText().toString();
			            	   if ( email.trim().equals("") || !email.contains("@") || !email.contains(".") ) {
			           			showDefaultDialog(0, R.string.note_title, 
			     	           			R.string.email_non_correct, R.string.confrim, new DialogInterface.OnClickListener() {
			     	           		public void onClick(DialogInterface dialog, int which) {
			     	           			dialog.dismiss();
			     	           		}
			     	           	}, 0, null).show();
			            	   } else 
			            		   runLoginBySocial(userSource, userSocialId, email);
			            	   
				               dialog.dismiss();
			               }
						});
						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                   dialog.dismiss();
			               }
						});
						dialog.show();
						
					} else if ( logindo.ResponseData.LoginStatus == 3 ) {
						ReadStoreManager rsm = ReadStoreManager.getInstance(HomeActivity.this);
						rsm.setMemberId(logindo.ResponseData.MemberId);
						rsm.setMemberToken(logindo.ResponseData.Token);
						rsm.setEmail(logindo.ResponseData.Email);
						Intent i = new Intent();
						i.setClass(HomeActivity.this, MainActivity.class);
						i.putExtra("LoginMode", "online");
						startActivity(i);
						finish();
						

						showDefaultDialog(0, R.string.note_title, 
  	           			R.string.login_success, R.string.confrim, new DialogInterface.OnClickListener() {
	  	           		public void onClick(DialogInterface dialog, int which) {
	  	           			dialog.dismiss();
	  	           		}
	  	           	}, 0, null).show();
					}
				}
			}
		};
		
		new WebServiceFunc().loginBySocial(HomeActivity.this, handler, email, userSocialId, 1, 0);
	}
	
	/**
	 * Handles the reply to loginByMemberId. mEmail carries the stored email, because this handler
	 * never reads an email from the reply.
	 */
	private class LoginHandler extends Handler {
		
		private String mEmail = "";
		
		public LoginHandler(final String _email) {
			mEmail = _email;
		}
    	
		@Override
		public void dispatchMessage(final Message msg) {
			super.dispatchMessage(msg);
			
			ReadStoreManager rsm = ReadStoreManager.getInstance(HomeActivity.this);
			if ( msg.obj != null ) {
				final WebServiceDO.LoginDO wsdo = (WebServiceDO.LoginDO) msg.obj;
				// With code 200 the outcome depends on LoginStatus. Any other code shows the
				// server's Message as a toast and calls clearData.
				if ( wsdo.ResponseCode == 200 ) {	//-----OK

					// Status 0 stores the returned id and token plus mEmail, then calls clearData
					// and shows the fail0 dialog, staying on this screen.
					if ( wsdo.ResponseData.LoginStatus == 0 ) {
						
						rsm.setMemberId(wsdo.ResponseData.MemberId);
						rsm.setMemberToken(wsdo.ResponseData.Token);
						rsm.setEmail(mEmail);
						rsm.clearData();
						
						showDefaultDialog(0, R.string.note_title, 
	   	           			R.string.error_login_fail0, R.string.confrim, new DialogInterface.OnClickListener() {
	    	           		public void onClick(DialogInterface dialog, int which) {
	    	           			dialog.dismiss();
	    	           		}
	    	           	}, 0, null).show();
					} else if ( wsdo.ResponseData.LoginStatus == 1 ) {
						
						// Statuses 1 and 2 each build and show two dialogs in a row. clearData
						// runs between them, before the user has pressed any button.
						showDefaultDialog(0, R.string.note_title, 
		   	           			R.string.error_login_fail1, R.string.confrim, new DialogInterface.OnClickListener() {
		    	           		public void onClick(DialogInterface dialog, int which) {
		    	           			dialog.dismiss();
		    	           		}
		    	           	}, 0, null).show();
						
						rsm.clearData();
						
						showDefaultDialog(0, R.string.note_title, 
		   	           			R.string.error_login_fail1_message, R.string.confrim, new DialogInterface.OnClickListener() {
		    	           		public void onClick(DialogInterface dialog, int which) {
		    	           			dialog.dismiss();
		    	           		}
		    	           	}, 0, null).show();
						
					} else if ( wsdo.ResponseData.LoginStatus == 2 ) {
						
						showDefaultDialog(0, R.string.note_title, 
		   	           			R.string.error_login_fail2, R.string.confrim, new DialogInterface.OnClickListener() {
		    	           		public void onClick(DialogInterface dialog, int which) {
		    	           			dialog.dismiss();
		    	           		}
		    	           	}, 0, null).show();
						
						rsm.clearData();
						
						// The positive button sends valdateEmail with the reply's Message and a
						// null handler, so nothing reports its result back to this screen.
						showDefaultDialog(0, R.string.note_title, 
		   	           			R.string.error_login_fail2_message, R.string.send_validate_email, new DialogInterface.OnClickListener() {
		    	           		public void onClick(DialogInterface dialog, int which) {
		    	        			new WebServiceFunc().valdateEmail(HomeActivity.this, null, wsdo.Message);
		    	           			dialog.dismiss();
		    	           		}
		    	           	}, R.string.cancel, new DialogInterface.OnClickListener() {
		    	           		public void onClick(DialogInterface dialog, int which) {
		    	           			dialog.dismiss();
		    	           		}
		    	           	}).show();
						
					} else {
						
						// Every other LoginStatus, such as 3, counts as success: credentials are
						// stored and MainActivity opens in online mode.
						rsm.setMemberId(wsdo.ResponseData.MemberId);
						rsm.setMemberToken(wsdo.ResponseData.Token);
						rsm.setEmail(mEmail);
						Intent i = new Intent();
						i.setClass(HomeActivity.this, MainActivity.class);
						i.putExtra("LoginMode", "online");
						startActivity(i);
						finish();
					}
				} else {
					Toast.makeText(HomeActivity.this, wsdo.Message, Toast.LENGTH_SHORT).show();
					rsm.clearData();
				}
			} else if ( msg.what == WebServiceConnect.ERROR_HTTP ) {
	  			if ( rsm.getCarData() != null ) {	//-----有該車車資訊
	  		      	Intent i = new Intent();
	  		      	i.setClass(HomeActivity.this, MainActivity.class);
	  				startActivity(i);
	  				finish();  		      						
	  			}
			}
		}
	}
	
    //----------Dialog
    protected AlertDialog.Builder showDefaultDialog(int icon, int titleID, int messageID
    		, int posButtonText, DialogInterface.OnClickListener posListener
    		, int negButtonText, DialogInterface.OnClickListener negListener) {
    	// Returns a non-cancelable builder, and the caller must call show(). The icon is set only
    	// when it is above 0, and each button is added only when its listener is non-null. Passing
    	// 0 and null, as every caller here does for the icon and often for the negative button,
    	// leaves them out.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(titleID)
		.setMessage(messageID);
		
		if (icon>0) {
			builder.setIcon(icon);
		}
	    	
		if (posListener!=null) {
			builder.setPositiveButton(posButtonText, posListener);
		}
		if (negListener!=null) {
			builder.setNegativeButton(negButtonText, negListener);
		}

		builder.setCancelable(false);
		
		return builder;
    }
    
    /**
     * Uses the given view as the whole dialog content and disables cancelling; runLoginBySocial
     * passes a bare EditText for email entry.
     */
    protected AlertDialog.Builder showCustomAlertDialog(View layout) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(layout);
		alertDialog.setCancelable(false);
		return alertDialog;
    }
    
    /**
     * WebView that takes focus when touched and reports itself as a text editor, so text input
     * inside it can receive focus and the input method.
     */
    private static class AuthWebView extends WebView {

        public AuthWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // if the view doesn't have focus, request it.
                    if (!this.hasFocus())
                        this.requestFocus();
                    break;
            }

            return super.onTouchEvent(event);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true lets the input method treat this view as a text editor.
            return true;
        }
	}
}
