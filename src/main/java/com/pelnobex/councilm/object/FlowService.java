package com.pelnobex.councilm.object;

/**
 * A service of a startup flow: the address it is called at, and the HTTP user and password it
 * takes.
 */
public class FlowService {
	/**
	 * All three are fixed at construction and handed back as given. Nothing here checks or builds
	 * the URL.
	 */
	private final String serviceURL;
	private final String httpUsername;
	private final String httpPassword;

	public FlowService(String serviceURL, String httpUsername, String httpPassword) {
		this.serviceURL = serviceURL;
		this.httpUsername = httpUsername;
		this.httpPassword = httpPassword;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public String getHttpUsername() {
		return httpUsername;
	}

	public String getHttpPassword() {
		return httpPassword;
	}
}
