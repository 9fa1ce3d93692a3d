// Replacement for the AWS SDK's SimpleDB model ReplaceableAttribute: a name and value to put, and
// whether the value replaces the attribute's values (true) or is added to them (false).
package com.amazonaws.services.simpledb.model;

public class ReplaceableAttribute {

	private String name;
	private String value;
	private boolean replace;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean getReplace() {
		return replace;
	}

	public ReplaceableAttribute withName(String name) {
		this.name = name;
		return this;
	}

	public ReplaceableAttribute withValue(String value) {
		this.value = value;
		return this;
	}

	public ReplaceableAttribute withReplace(Boolean replace) {
		this.replace = Boolean.TRUE.equals(replace);
		return this;
	}
}
