// Stand-in for the Facebook SDK's com.facebook.android.Util (not served by any registry): parses a
// request's JSON reply.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/** The reply as a JSONObject; a reply that holds an "error" throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error == null ? json.getString("error")
					: error.optString("type") + ": " + error.optString("message"));
		}
		return json;
	}
}
