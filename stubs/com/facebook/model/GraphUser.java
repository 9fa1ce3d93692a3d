// Stand-in for the Facebook Android SDK 3.x GraphUser (not served by any registry): the signed-in
// user's profile, by field name (id, name, first_name, last_name, birthday, link, email).
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
	private final Map<String, String> properties;

	public GraphUser(Map<String, String> properties) {
		this.properties = new HashMap<String, String>(properties);
	}

	public String getId() {
		return properties.get("id");
	}

	public String getName() {
		return properties.get("name");
	}

	public String getFirstName() {
		return properties.get("first_name");
	}

	public String getLastName() {
		return properties.get("last_name");
	}

	public String getBirthday() {
		return properties.get("birthday");
	}

	public String getLink() {
		return properties.get("link");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
