/*
 * Serializable data holder for a person-certification status. It holds five YN flags and a count
 * of remaining days, each with a plain getter and setter, and a toString that prints every field.
 */
package com.brareno.auth.request.api.model;

import com.brareno.network.api.model.YN;

import java.io.Serializable;

public class PersonCert implements Serializable {
	private YN regYn;
	private YN regNextYn;
	/**
	 * Starts at 0 when never set, while the YN fields start as null.
	 */
	private int remainDay = 0;
	private YN ciYn;
	private YN grayYn;
	private YN forceYn;
	public YN getRegYn() {
		return regYn;
	}
	public void setRegYn(YN regYn) {
		this.regYn = regYn;
	}
	public YN getRegNextYn() {
		return regNextYn;
	}
	public void setRegNextYn(YN regNextYn) {
		this.regNextYn = regNextYn;
	}
	public int getRemainDay() {
		return remainDay;
	}
	public void setRemainDay(int remainDay) {
		this.remainDay = remainDay;
	}
	public YN getCiYn() {
		return ciYn;
	}
	public void setCiYn(YN ciYn) {
		this.ciYn = ciYn;
	}
	public YN getGrayYn() {
		return grayYn;
	}
	public void setGrayYn(YN grayYn) {
		this.grayYn = grayYn;
	}
	public YN getForceYn() {
		return forceYn;
	}
	public void setForceYn(YN forceYn) {
		this.forceYn = forceYn;
	}
	@Override
	public String toString() {
		return "PersonCert{" +
				"regYn=" + regYn +
				", regNextYn=" + regNextYn +
				", remainDay=" + remainDay +
				", ciYn=" + ciYn +
				", grayYn=" + grayYn +
				", forceYn=" + forceYn +
				'}';
	}
}
