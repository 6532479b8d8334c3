package com.brareno.sns.model;

/**
 * What an SNS sign-in gives: the provider, this app's id there (providerId), the user's id, and
 * the token and one-time code to hand to the platform.
 */
public class SnsLoginInfo {
	private SnsProvider provider;
	private String providerId;
	private String id;
	private String accessToken;
	private String authCode;

	public SnsLoginInfo() {
	}

	public SnsLoginInfo(SnsProvider provider, String providerId) {
		this.provider = provider;
		this.providerId = providerId;
	}

	public SnsProvider getProvider() {
		return provider;
	}

	public String getProviderId() {
		return providerId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
}
