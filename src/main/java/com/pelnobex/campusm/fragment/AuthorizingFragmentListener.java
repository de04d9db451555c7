package com.pelnobex.campusm.fragment;

/** Told when a sign-in page (SSO or CMAUTH) has finished, so the call that needed it can be made again. */
public interface AuthorizingFragmentListener {
	/**
	 * CMAUTHWebViewClient calls this after saving the token and before the fragment closes.
	 */
	void finishedWebPageAuthorising();
}
