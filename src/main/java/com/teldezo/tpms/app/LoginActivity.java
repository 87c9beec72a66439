/*
 * Drives the login screen: it records the display size into GlobalParams, wires buttons for email
 * login, returning home, password reset and member registration, then tries an automatic login if
 * a member id is already stored. Each network call goes through WebServiceFunc with a Handler
 * whose dispatchMessage receives the parsed response object in msg.obj; when msg.obj is null,
 * LoginHandler compares msg.what with WebServiceConnect.ERROR_HTTP. LoginHandler turns a login
 * response into stored member id, token and email in the ReadStoreManager singleton, into error
 * dialogs, or into a switch to MainActivity. runLoginBySocial follows the same pattern and calls
 * itself again once the user supplies an email. Dialogs are built by showDefaultDialog, which
 * returns a non-cancelable builder that the caller must show.
 */
package com.teldezo.tpms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		getScreenRes();
		
		initial();
	}

	/**
	 * Reads the default display's width and height in pixels for the current orientation and
	 * writes them to static fields in GlobalParams.
	 */
	private void getScreenRes(){
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		GlobalParams.SCREEN_WIDTH = display.getWidth();
		GlobalParams.SCREEN_HEIGHT = display.getHeight();
	}

	private void initial(){
		final RelativeLayout rlBlock = (RelativeLayout)findViewById(R.id.rlBlock);
		
		final EditText etEmail = (EditText)findViewById(R.id.etEmail);
		final EditText etPassword = (EditText)findViewById(R.id.etPassword);
		Button btnLogin = (Button)findViewById(R.id.btnLogin);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields must be non-blank after trimming, or the click does nothing and
				// shows no message. The untrimmed email is given to LoginHandler, so a successful
				// login stores it exactly as typed.
				if((!etEmail.getText().toString().trim().equals("")) && (!etPassword.getText().toString().trim().equals(""))){
					ReadStoreManager.getInstance(LoginActivity.this).setLoginMode("online");
					new WebServiceFunc().login(LoginActivity.this, new LoginHandler(etEmail.getText().toString()), etEmail.getText().toString(), etPassword.getText().toString(), "0", "0");
				}
			}
		});
		
		Button btnReturnHome = (Button)findViewById(R.id.btnReturnHome);
		btnReturnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReadStoreManager.getInstance(LoginActivity.this);
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
				// Finishing removes the login screen, so Back from HomeActivity does not return
				// here.
				finish();
			}
		});
		
		Button btnForget = (Button)findViewById(R.id.btnForget);
		btnForget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				
				final EditText emailInput = new EditText(LoginActivity.this);
				emailInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailInput.setHint(R.string.enter_email);
				
				builder.setTitle(R.string.password_reset);
				builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						String emailString = emailInput.getText().toString();
						
						ReadStoreManager.getInstance(LoginActivity.this).setLoginMode("online");
						if((!emailString.trim().equals("")) && (emailString.contains("@")) && (emailString.contains("."))){
							new WebServiceFunc().resetPassword(LoginActivity.this, null, emailInput.getText().toString(), "1");
							
							showDefaultDialog(0, R.string.note_title, R.string.password_reset_check, R.string.confrim, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 0, null).show();
							dialog.dismiss();
						}
						else{
							// An AlertDialog button closes its dialog on click, so after a bad
							// email the typed text is gone and the user has to open the reset
							// dialog again.
							showDefaultDialog(0, R.string.note_title, R.string.email_non_correct, R.string.confrim, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 0, null).show();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setView(emailInput);
				builder.show();
			}
		});
		
		Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(R.string.submit);
				
				View layout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_submit, null);
				
				final EditText emailInput = (EditText)layout.findViewById(R.id.etEmail);
				final EditText etPassword = (EditText)layout.findViewById(R.id.etPassword);
				final EditText etConfirmPassword = (EditText)layout.findViewById(R.id.etConfirmPassword);
				
				builder.setView(layout);
				
				builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String emailString = emailInput.getText().toString();
						
						// The email must pass the same '@' and '.' check used for password reset
						// before the password rules below are tested.
						if((!emailString.trim().equals("")) && (emailString.contains("@")) && (emailString.contains("."))){
							// The password and its confirmation must match after trimming, but the
							// length test uses the untrimmed password. For example, "abc12 " with
							// confirmation "abc12" passes: it has 6 characters, and both trim to
							// "abc12". The untrimmed value is the one sent.
							if((!emailInput.getText().toString().trim().equals("")) && (!etPassword.getText().toString().trim().equals("")) && (!etConfirmPassword.getText().toString().trim().equals("")) && (etPassword.getText().toString().trim().equals(etConfirmPassword.getText().toString().trim())) && (etPassword.getText().toString().length() >= 6)){
								new WebServiceFunc().registerMember(LoginActivity.this, new Handler(){
									@Override
									public void dispatchMessage(Message msg) {
										super.dispatchMessage(msg);
										
										if(msg.obj != null){
											WebServiceDO.SubmitDO submitDO = (WebServiceDO.SubmitDO)msg.obj;
											// RegisterStatus 0, 1 and 2 map to the fail, success
											// and already-registered messages. Any other value, or
											// a null msg.obj, shows nothing.
											switch(submitDO.ResponseData.RegisterStatus){
												case 0:
													showDefaultDialog(0, R.string.note_title, R.string.message_submit_fail, R.string.confrim, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}, 0, null).show();
													break;
												case 1:
													showDefaultDialog(0, R.string.note_title, R.string.message_submit_success, R.string.confrim, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}, 0, null).show();
													break;
												case 2:
													showDefaultDialog(0, R.string.note_title, R.string.message_submit_repeat, R.string.confrim, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}, 0, null).show();
													break;
												default:
													break;
											}
										}
									}
								},
								emailInput.getText().toString(),
								etPassword.getText().toString(),
								String.valueOf(0));
							}
							else{
								showDefaultDialog(0, R.string.note_title, R.string.password_regular, R.string.confrim, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, 0, null).show();
							}
							// The registration dialog is closed whether the request was sent or
							// the password rules failed. On failure the password_regular notice
							// stays open on its own.
							dialog.dismiss();
						}
						else{
							showDefaultDialog(0, R.string.note_title, R.string.email_non_correct, R.string.confrim, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 0, null).show();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// Transparent background with a 20px inset around the dialog
				ColorDrawable dialogColor = new ColorDrawable(0x00000000);
				InsetDrawable inset = new InsetDrawable(dialogColor, 20);
				// create() is used instead of show() so the window background can be replaced
				// before the dialog appears. getWindow() is checked for null before the background
				// is set.
				final AlertDialog dialog = builder.create();
				Window dialogWindow = dialog.getWindow();
				if (dialogWindow != null) {
					dialogWindow.setBackgroundDrawable(inset);
				}
				dialog.show();
			}
		});
		
		final ReadStoreManager readStoreManager = ReadStoreManager.getInstance(this);
		
		// Log in automatically with the stored member credentials; offline mode stores an empty id
		if(readStoreManager.getMemberId() != null && !readStoreManager.getMemberId().equals("")){
			// The stored email goes to LoginHandler, so a successful automatic login writes the
			// same email back.
			new WebServiceFunc().loginByMemberId(LoginActivity.this, new LoginHandler(readStoreManager.getEmail()), readStoreManager.getMemberId(), readStoreManager.getMemberToken());
		}
	}

    /**
     * Only forwards to the superclass. This screen does not handle any activity results itself.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Status 4 asks for an email and retries with the same type and social id plus that email.
	 * Status 3 stores the id, token and returned email and opens MainActivity. Other statuses and
	 * a null msg.obj do nothing.
	 */
	private void runLoginBySocial(final int iType, final String strUserSocialId, final String email){
		new WebServiceFunc().loginBySocial(LoginActivity.this, new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if(msg.obj != null){
					WebServiceDO.LoginDO loginDO = (WebServiceDO.LoginDO)msg.obj;
					if(loginDO.ResponseData.LoginStatus == 4){
						final EditText etEmail = new EditText(LoginActivity.this);
						
						AlertDialog.Builder builder = showCustomAlertDialog(etEmail);
						builder.setMessage(R.string.enter_email);
						builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String emailString = etEmail.getText().toString();
								
								// A bad email shows an error and does not retry. The prompt is
								// dismissed either way.
								if((!emailString.trim().equals("")) && (emailString.contains("@")) && (emailString.contains("."))){
									runLoginBySocial(iType, strUserSocialId, emailString);
								}
								else{
									showDefaultDialog(0, R.string.note_title, R.string.email_non_correct, R.string.confrim, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, 0, null).show();
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
					else if(loginDO.ResponseData.LoginStatus == 3){
						// Unlike LoginHandler, this path stores the email taken from the response,
						// not the one that was passed in.
						ReadStoreManager readStoreManager = ReadStoreManager.getInstance(LoginActivity.this);
						readStoreManager.setMemberId(loginDO.ResponseData.MemberId);
						readStoreManager.setMemberToken(loginDO.ResponseData.Token);
						readStoreManager.setEmail(loginDO.ResponseData.Email);
						
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						intent.putExtra("LoginMode", "online");
						startActivity(intent);
						finish();
						
						showDefaultDialog(0, R.string.note_title, R.string.login_success, R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 0, null).show();
					}
				}
			}
		},
		email,
		strUserSocialId,
		1,
		0);
	}

	/**
	 * Handles responses from both the email login and the stored-id login. It keeps the email the
	 * request was made with, because the login response is read here only for MemberId and Token.
	 */
	private class LoginHandler extends Handler{
		/**
		 * Email saved to ReadStoreManager when the login yields a member id and token, in the
		 * status 0 and success branches.
		 */
		private String mEmail;
		
		public LoginHandler(String email){
			mEmail = email;
		}
		
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			final ReadStoreManager readStoreManager = ReadStoreManager.getInstance(LoginActivity.this);
			if(msg.obj != null){
				final WebServiceDO.LoginDO loginDO = (WebServiceDO.LoginDO)msg.obj;
				if(loginDO.ResponseCode == 200){
					// Status 0 writes the member id, token and email, then calls clearData, and
					// reports error_login_fail0 without leaving the screen.
					if(loginDO.ResponseData.LoginStatus == 0){
						readStoreManager.setMemberId(loginDO.ResponseData.MemberId);
						readStoreManager.setMemberToken(loginDO.ResponseData.Token);
						readStoreManager.setEmail(mEmail);
						readStoreManager.clearData();
						
						showDefaultDialog(0, R.string.note_title, R.string.error_login_fail0, R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 0, null).show();
					}
					else if(loginDO.ResponseData.LoginStatus == 1){
						// Two dialogs are shown one after the other. The second appears on top, so
						// the user dismisses the fail1 message first and then the title notice.
						showDefaultDialog(0, R.string.note_title, R.string.error_login_fail1, R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 0, null).show();
						readStoreManager.clearData();
						showDefaultDialog(0, R.string.note_title, R.string.error_login_fail1_message, R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 0, null).show();
					}
					else if(loginDO.ResponseData.LoginStatus == 2){
						showDefaultDialog(0, R.string.note_title, R.string.error_login_fail2, R.string.confrim, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 0, null).show();
						readStoreManager.clearData();
						// Status 2 offers to send a validation email. loginDO is final so this
						// listener can capture it, and its Message field is passed as the argument
						// to valdateEmail.
						showDefaultDialog(0, R.string.note_title, R.string.error_login_fail2_message, R.string.send_validate_email, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new WebServiceFunc().valdateEmail(LoginActivity.this, null, loginDO.Message);
								dialog.dismiss();
							}
						}, R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
					else{
						// Any status other than 0, 1 or 2 with response code 200 counts as
						// success. The id, token and email are stored, and MainActivity opens in
						// online mode.
						readStoreManager.setMemberId(loginDO.ResponseData.MemberId);
						readStoreManager.setMemberToken(loginDO.ResponseData.Token);
						readStoreManager.setEmail(mEmail);
		
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						intent.putExtra("LoginMode", "online");
						startActivity(intent);
						finish();
					}
				}
				else{
					// For a non-200 code, the server's message is shown as a toast and stored data
					// is cleared, so a failed automatic login is not retried from the same stored
					// id.
					Toast.makeText(LoginActivity.this, loginDO.Message, Toast.LENGTH_SHORT).show();
					readStoreManager.clearData();
				}
			}
			else if(msg.what == WebServiceConnect.ERROR_HTTP){
				// No connection: continue with the locally stored car data
				if(readStoreManager.getCarData() != null){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	 /**
	  * An icon is set only for a resource id above 0, and each button is added only when its
	  * listener is non-null; for example, passing 0 with a null listener leaves out the negative
	  * button. setCancelable(false) means Back or an outside tap cannot close the dialog, so at
	  * least one listener must be given for the user to dismiss it.
	  */
	 protected AlertDialog.Builder showDefaultDialog(int iIcon, int iTitle, int iMessage, int iPosText, android.content.DialogInterface.OnClickListener positiveListener, int iNegText, android.content.DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(iTitle).setMessage(iMessage);
		if(iIcon > 0)
			builder.setIcon(iIcon);
		if(positiveListener != null)
			builder.setPositiveButton(iPosText, positiveListener);
		if(negativeListener != null)
			builder.setNegativeButton(iNegText, negativeListener);
		builder.setCancelable(false);
		return builder;
	}

	 /**
	  * Returns a non-cancelable builder holding only the given view. The caller adds the message
	  * and buttons and shows it.
	  */
	 protected AlertDialog.Builder showCustomAlertDialog(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		builder.setCancelable(false);
		return builder;
	}
	 
    /**
     * A WebView that requests focus on touch down or up if it lacks focus. Because it reports
     * itself as a text editor, the soft keyboard can attach to input fields in the page.
     */
    private static class AuthWebView extends WebView {
        public AuthWebView(Context context) {
            super(context);
        }

        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    requestFocus();
                }
                break;
            }
            return super.onTouchEvent(event);
        }

        public boolean onCheckIsTextEditor() {
            return true;
        }
    }
}
