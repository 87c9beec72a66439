/*
 * Turns JSON response text into the matching WebServiceDO result class with Gson, one method per
 * response shape. Each call builds its own Gson instance, so nothing is shared between calls.
 */
package com.teldezo.tpms.utility;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;

public class WebserviceParser {

	public WebServiceDO.BaseDO parserBase(String jsonstring) throws JSONException{
		Gson gson = new GsonBuilder().create();
		// The instance created here is replaced by the object Gson builds on the next line, so the
		// returned value depends only on jsonstring.
		WebServiceDO.BaseDO bdo = new WebServiceDO().new BaseDO();
		bdo = gson.fromJson(jsonstring, WebServiceDO.BaseDO.class);
		return bdo;
	}
	
	public WebServiceDO.LoginDO parserMemberLogin(String jsonstring) throws JSONException{
		Gson gson = new GsonBuilder().create();
		WebServiceDO.LoginDO ldo = new WebServiceDO().new LoginDO();
		ldo = gson.fromJson(jsonstring, WebServiceDO.LoginDO.class);
		return ldo;
	}
	
	public WebServiceDO.CarDO parserCarList(String jsonstring) throws JSONException{
		Gson gson = new GsonBuilder().create();
		WebServiceDO.CarDO cdo = new WebServiceDO().new CarDO();
		cdo = gson.fromJson(jsonstring, WebServiceDO.CarDO.class);
		return cdo;
	}
	
	/**
	 * CarElementDO is the type the wheel command converters read their limits and TireList from.
	 */
	public WebServiceDO.CarElementDO parserCarElement(String jsonstring) throws JSONException{
		Gson gson = new GsonBuilder().create();
		WebServiceDO.CarElementDO cedo = new WebServiceDO().new CarElementDO();
		cedo = gson.fromJson(jsonstring, WebServiceDO.CarElementDO.class);
		return cedo;
	}
	
	public WebServiceDO.SubmitDO parserSubmit(String jsonstring) throws JSONException{
		Gson gson = new GsonBuilder().create();
		WebServiceDO.SubmitDO sdo = new WebServiceDO().new SubmitDO();
		sdo = gson.fromJson(jsonstring, WebServiceDO.SubmitDO.class);
		return sdo;
	}
}
