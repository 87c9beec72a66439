/*
 * Builds and dispatches requests to the member and car web service endpoints. Each public method
 * follows the same sequence: it creates a WebServiceConnect bound to the caller's Context and
 * Handler, and creates a WebServiceFuncDO through an enclosing WebServiceDO. It then fills in the
 * function name, method code, parser type, endpoint URL and form parameters, and passes the result
 * to execute. No state is kept between calls, so every request gets fresh objects.
 */
package com.teldezo.tpms.utility;

import android.content.Context;
import android.os.Handler;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.R;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceFunc {
	
	/**
	 * Sends Email, Password, RegisterFrom and Language as name/value pairs to the member login
	 * endpoint, tagging the request for the member login parser.
	 */
	public void login(Context context,Handler handler,String Email,String Password,String RegisterFrom,String Language){
		// The string resource passed here is get_data. The upload and car-setting calls pass
		// upload_photo instead, and valdateEmail passes an empty string.
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.get_data));
		WebServiceDO wd = new WebServiceDO();
		// WebServiceFuncDO is an inner class, so it must be created through a WebServiceDO
		// instance using the qualified new syntax.
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "MemberLogin";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsdo.WebServiceUrl = GlobalParams.URL_MEMBER_LOGIN;
		// Pairs are appended to lstParams in insertion order. A null argument is still added as a
		// pair here, unlike the Email check in loginBySocial.
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		wsdo.lstParams.add(new BasicNameValuePair("Password",Password));
		wsdo.lstParams.add(new BasicNameValuePair("RegisterFrom",RegisterFrom));
		wsdo.lstParams.add(new BasicNameValuePair("Language",Language));
		wc.execute(wsdo);
	}
	
	/**
	 * Uses the same function name, URL and parser as login, so the response is handled the same
	 * way. Only the credentials differ: a MemberId and Token replace Email and Password.
	 */
	public void loginByMemberId(Context context,Handler handler,String MemberId,String Token){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.get_data));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "MemberLogin";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsdo.WebServiceUrl = GlobalParams.URL_MEMBER_LOGIN;
		wsdo.lstParams.add(new BasicNameValuePair("MemberId", MemberId));
		wsdo.lstParams.add(new BasicNameValuePair("Token",Token));
		wc.execute(wsdo);
	}
	
	/**
	 * Social login. RegisterFrom and Language arrive as ints and are sent as decimal strings, e.g.
	 * RegisterFrom 2 becomes "2".
	 */
	public void loginBySocial(Context context,Handler handler,String Email,String SocialId,int RegisterFrom,int Language){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.get_data));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "MemberLogin";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Login;
		wsdo.WebServiceUrl = GlobalParams.URL_MEMBER_LOGIN;
		wsdo.lstParams.add(new BasicNameValuePair("SocialId", SocialId));
		// Email is optional here. When it is null no Email pair is sent at all, so the request
		// carries only SocialId, RegisterFrom and Language.
		if(Email!=null){
			wsdo.lstParams.add(new BasicNameValuePair("Email", Email));	
		}
		wsdo.lstParams.add(new BasicNameValuePair("RegisterFrom",String.valueOf(RegisterFrom)));
		wsdo.lstParams.add(new BasicNameValuePair("Language",String.valueOf(Language)));
		wc.execute(wsdo);
	}
	
	/**
	 * Requests the car list for the account identified by Email, with Language converted from int
	 * to its decimal string. The reply is tagged for the car list parser.
	 */
	public void getCarList(Context context,Handler handler,String Email,int Language){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.get_data));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "CarList";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Car_List;
		wsdo.WebServiceUrl = GlobalParams.URL_CAR_LIST;
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		wsdo.lstParams.add(new BasicNameValuePair("Language", String.valueOf(Language)));
		wc.execute(wsdo);
	}
	
	/**
	 * Sends a car image already encoded as Base64 text, together with CarId and Email. The whole
	 * image travels as one form value, so the request grows with the image.
	 */
	public void uploadCarImage(Context context,Handler handler,String CarId,String ImageBase64,String Language,String Email){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.upload_photo));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "UploadImage";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Upload_Image;
		wsdo.WebServiceUrl = GlobalParams.URL_UPLOAD_IMAGE;
		wsdo.lstParams.add(new BasicNameValuePair("CarId",CarId));
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		wsdo.lstParams.add(new BasicNameValuePair("ImageBase64", ImageBase64));
		wsdo.lstParams.add(new BasicNameValuePair("Language", Language));
		wc.execute(wsdo);
	}
	
	/**
	 * Requests a password reset; only Email and Language are sent.
	 */
	public void resetPassword(Context context,Handler handler,String Email,String Language){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.get_data));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "MemberResetPassord";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Reset_Password;
		wsdo.WebServiceUrl = GlobalParams.URL_MEMBER_RESET_PASSWORD;
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		wsdo.lstParams.add(new BasicNameValuePair("Language",Language));
		wc.execute(wsdo);
	}
	
	/**
	 * Registers a new member with Email, Password and Language. It shares the upload_photo
	 * resource with uploadCarImage rather than using get_data.
	 */
	public void registerMember(Context context,Handler handler,String Email,String Password,String Language){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,context.getString(R.string.upload_photo));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "MemberRegister";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_Member_Register;
		wsdo.WebServiceUrl = GlobalParams.URL_MEMBER_REGISTER;
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		wsdo.lstParams.add(new BasicNameValuePair("Password",Password));
		wsdo.lstParams.add(new BasicNameValuePair("Language",Language));
		wc.execute(wsdo);
	}
	
	/**
	 * Uploads every car's settings as a single JSON string in AllCarJson. This is the only call
	 * here that passes false as the third WebServiceConnect argument.
	 */
	public void sendAllCarSetting(Context context,Handler handler,
			String Email,long DataVersion,String Language,String AllCarJson_str){
		WebServiceConnect wc = new WebServiceConnect(context,handler,false,context.getString(R.string.upload_photo));
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "AllCarSetting";
		wsdo.WebServiceMethod = 1;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_All_Car_Setting;
		wsdo.WebServiceUrl = GlobalParams.URL_ALL_CAR_SETTING;
		wsdo.lstParams.add(new BasicNameValuePair("Email", Email));
		// FormatVersion is always the literal text "0x01", not a number. DataVersion is the
		// caller's long written in decimal, e.g. 12 becomes "12".
		wsdo.lstParams.add(new BasicNameValuePair("FormatVersion","0x01"));
		wsdo.lstParams.add(new BasicNameValuePair("DataVersion",String.valueOf(DataVersion)));
		wsdo.lstParams.add(new BasicNameValuePair("Language",Language));
		wsdo.lstParams.add(new BasicNameValuePair("AllCarJson",AllCarJson_str));
		wc.execute(wsdo);
	}
	
	/**
	 * Takes a complete request URL from the caller in params and adds no name/value pairs, so
	 * everything the server needs must already be in that URL.
	 */
	public void valdateEmail(Context context,Handler handler,String params){
		WebServiceConnect wc = new WebServiceConnect(context,handler,true,"");
		WebServiceDO wd = new WebServiceDO();
		WebServiceDO.WebServiceFuncDO wsdo = wd.new WebServiceFuncDO();
		wsdo.FuncName = "AllCarSetting";
		// Method code 0 and parser_None set this request apart from every other method here, which
		// all use method code 1 and a named parser.
		wsdo.WebServiceMethod = 0;
		wsdo.ParserType = WebServiceDO.PARSER_TYPE.parser_None;
		wsdo.WebServiceUrl = params;
		wc.execute(wsdo);
	}
}
