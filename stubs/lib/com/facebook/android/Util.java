/*
 * Stand-in for the Facebook SDK's com.facebook.android.Util: reads a Graph API answer.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * An answer with an "error" member (an object with a "message", or a text) raises a
	 * FacebookError with that message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			Object error = json.get("error");
			throw new FacebookError(error instanceof JSONObject
					? ((JSONObject) error).optString("message") : String.valueOf(error));
		}
		return json;
	}
}
