/*
 * Holds a member's authentication state as a serializable bean: whether adult authentication is
 * required, a CI status string, a limit flag with a count, a list of AuthId entries and a token.
 * Each field is read and written only through its own getter and setter. No field is validated,
 * and unset fields keep Java's defaults (false, 0, null).
 */
package com.brareno.member.api.model;

import java.io.Serializable;
import java.util.List;

public class AuthInfo implements Serializable {
	/**
	 * Fixed value so serialized instances stay readable across builds; changing it makes earlier
	 * serialized objects fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5309364721203210844L;

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	private boolean requireAdultAuth;
	private String ciStatus;
	private boolean pmangidLimit;
	private List<AuthId> pmangids;
	private int limitCount;
	private String token;

	public boolean isRequireAdultAuth() {
		return requireAdultAuth;
	}

	public void setRequireAdultAuth(boolean requireAdultAuth)
	{
		this.requireAdultAuth = requireAdultAuth;
	}

	public String getCiStatus()
	{
		return ciStatus;
	}

	public void setCiStatus(String ciStatus)
	{
		this.ciStatus = ciStatus;
	}

	public boolean isPmangidLimit() {
		return pmangidLimit;
	}

	public void setPmangidLimit(boolean pmangidLimit) {
		this.pmangidLimit = pmangidLimit;
	}

	public List<AuthId> getPmangids()
	{
		return pmangids;
	}

	/**
	 * Stores the caller's list reference as is, and the getter returns that same reference, so
	 * changes to the list change this object.
	 */
	public void setPmangids(List<AuthId> pmangids) {
		this.pmangids = pmangids;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token) { this.token = token; }
}
