/*
 * Carries the fields of an OAuth authorize response as strings: account serial, code, mode,
 * provider, user id, provider tokens, an offline flag and error details. No constructor or setter
 * assigns them, so they are filled by code in the same package or by reflection. They are read
 * through getters.
 */
package com.brareno.member.api.model;

public class OAuthAuthorizeResult {

	String accountSrl;
	String code;
	String mode;
	String provider;
	String userid;
	/**
	 * Snake_case fields here are exposed through camelCase getters, so renaming a field means
	 * updating its getter by hand.
	 */
	String provider_access_token;
	String provider_refresh_token;
	String offline;
	String error_code;
	String error_message_detail;
	
	public String getAccountSrl() {
		return accountSrl;
	}
	public String getCode() {
		return code;
	}
	public String getMode() {
		return mode;
	}
	public String getUserid() {
		return userid;
	}
	public String getProvider() {
		return provider;
	}
	public String getProviderAccessToken() {
		return provider_access_token;
	}
	public String getProviderRefreshToken() {
		return provider_refresh_token;
	}
	public String getOffline() {
		return offline;
	}
	public String getErrorCode() {
		return error_code;
	}
	public String getErrorMessageDetail() {
		return error_message_detail;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}
}
