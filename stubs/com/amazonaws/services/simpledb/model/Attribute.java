// Replacement for the AWS SDK's SimpleDB model Attribute: one name and one value of an item.
package com.amazonaws.services.simpledb.model;

public class Attribute {

	private String name;
	private String value;

	public Attribute() {
	}

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Attribute withName(String name) {
		this.name = name;
		return this;
	}

	public Attribute withValue(String value) {
		this.value = value;
		return this;
	}

	@Override
	public String toString() {
		return "{Name: " + name + ", Value: " + value + "}";
	}
}
