package com.pelnobex.councilm.object;

/**
 * A school of a school flow service.
 */
public class School {
	/**
	 * Both values are fixed at construction. equals is not overridden, so lists match a school by
	 * identity.
	 */
	private final String id;
	private final String name;

	public School(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The name, as lists show it. */
	@Override
	public String toString() {
		return name;
	}
}
