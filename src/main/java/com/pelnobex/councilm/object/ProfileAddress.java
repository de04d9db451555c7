package com.pelnobex.councilm.object;

/**
 * The council address kept for a profile (the person's own address).
 */
public class ProfileAddress extends CouncilAddress {
	/**
	 * This adds nothing to CouncilAddress; only its type sets it apart.
	 */
	public ProfileAddress(String address, String postcode) {
		super(address, postcode);
	}
}
