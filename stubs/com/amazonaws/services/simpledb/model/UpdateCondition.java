// Replacement for the AWS SDK's SimpleDB model UpdateCondition: a put goes ahead only if the named
// attribute holds exactly this one value (exists true) or is absent (exists false).
package com.amazonaws.services.simpledb.model;

public class UpdateCondition {

	private final String name;
	private final String value;
	private final boolean exists;

	public UpdateCondition(String name, String value, Boolean exists) {
		this.name = name;
		this.value = value;
		this.exists = !Boolean.FALSE.equals(exists);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean getExists() {
		return exists;
	}
}
