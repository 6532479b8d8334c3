/*
 * Holds a member's identity and profile values as they arrive from the login answer. Every field
 * is read through a getter. Only the nickname and the adult-auth flag have setters, so they are
 * the only values that can change on an object already held.
 */
package com.brareno.member.api.model;

import com.brareno.auth.request.api.model.Contact;
import com.brareno.network.api.model.YN;

import java.io.Serializable;

/**
 * A platform member as the login answers it.
 */
public class Member implements Serializable {
	private long memberId;
	private String email;
	private String nickname;
	private String profileImgUrl;
	/**
	 * Yes/no values use the YN type, not boolean, so a missing value can stay null.
	 */
	private YN anonymousYn;
	private String regPath;
	private YN adultAuthYn;
	private Contact contact;

	public long getMemberId() {
		return memberId;
	}

	public String getEmail() {
		return email;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * The new nickname is stored only on this object; the other fields keep the values they
	 * arrived with.
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getProfileImgUrl() {
		return profileImgUrl;
	}

	public YN getAnonymousYn() {
		return anonymousYn;
	}

	public String getRegPath() {
		return regPath;
	}

	public YN getAdultAuthYn() {
		return adultAuthYn;
	}

	public void setAdultAuthYn(YN adultAuthYn) {
		this.adultAuthYn = adultAuthYn;
	}

	public Contact getContact() {
		return contact;
	}
}
