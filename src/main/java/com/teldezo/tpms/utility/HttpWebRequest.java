package com.teldezo.tpms.utility;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * Requests a URL with form parameters and returns the body as UTF-8 text.
 */
public class HttpWebRequest {

	private String mUrl;
	private List<NameValuePair> mParams;

	public HttpWebRequest(String url, List<NameValuePair> params) {
		mUrl = url;
		mParams = params;
	}

	/**
	 * The body of the answer, or null when the request fails.
	 */
	public String getResponse() {
		try {
			HttpPost post = new HttpPost(mUrl);
			if (mParams != null) {
				post.setEntity(new UrlEncodedFormEntity(mParams, HTTP.UTF_8));
			}
			return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), HTTP.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
