package com.brareno.auth.request.api.model;

import com.brareno.app.request.api.model.App;
import com.brareno.member.api.model.Member;

import java.io.Serializable;
import java.util.List;

/**
 * A login's answer: the access token, the member, whether certification is due, and the apps a
 * new account could be merged with.
 */
public class LoginResult implements Serializable {
	private String accessToken;
	private Member member;
	private PersonCert personCert;
	private List<App> apps;
	private boolean requireAdultAuth;
	/** True when this login created the account. */
	private boolean newbie;

	public String getAccessToken() {
		return accessToken;
	}

	public Member getMember() {
		return member;
	}

	public PersonCert getPersonCert() {
		return personCert;
	}

	public List<App> getApps() {
		return apps;
	}

	public boolean isRequireAdultAuth() {
		return requireAdultAuth;
	}

	public void setRequireAdultAuth(boolean requireAdultAuth) {
		this.requireAdultAuth = requireAdultAuth;
	}

	public boolean isNewbie() {
		return newbie;
	}

	public void setNewbie(boolean newbie) {
		this.newbie = newbie;
	}
}
