package com.brareno.auth.request.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The member's registered phone number and when it was last refreshed.
 */
public class Contact implements Serializable {
	private String phoneNumber;
	private Date refreshDt;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Date getRefreshDt() {
		return refreshDt;
	}
}
