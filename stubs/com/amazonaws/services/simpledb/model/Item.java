// Replacement for the AWS SDK's SimpleDB model Item: an item name and its attributes, one
// Attribute per value, as a select returns it.
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class Item {

	private final String name;
	private final List<Attribute> attributes;

	public Item(String name, List<Attribute> attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return "{Name: " + name + ", Attributes: " + attributes + "}";
	}
}
