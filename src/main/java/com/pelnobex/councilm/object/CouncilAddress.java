package com.pelnobex.councilm.object;

/**
 * An address the council knows, found by its postcode.
 */
public class CouncilAddress {
	/**
	 * Both values are fixed at construction and handed back as given. ProfileAddress shares this
	 * form.
	 */
	private final String address;
	private final String postcode;

	public CouncilAddress(String address, String postcode) {
		this.address = address;
		this.postcode = postcode;
	}

	public String getAddress() {
		return address;
	}

	public String getPostcode() {
		return postcode;
	}

	/** The address, as lists show it. */
	@Override
	public String toString() {
		return address;
	}
}
