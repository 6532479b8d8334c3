/*
 * Holds the server's answer to token registration. The notification flag is stored as a YN and
 * read back as a boolean through YN.getBoolean, and it can be set from either a YN or a boolean.
 */
package com.brareno.push.api.model;

import com.brareno.network.api.model.YN;

public class RegisterTokenResult {
	boolean register;
	YN c2dmNotificationYn;

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean result) {
		this.register = result;
	}

	public boolean isC2dmNotificationYn() {
		return YN.getBoolean(c2dmNotificationYn);
	}

	public void setC2dmNotificationYn(YN c2dmNotificationYn) {
		this.c2dmNotificationYn = c2dmNotificationYn;
	}
	
	public void setC2dmNotificationYn(boolean c2dmNotification) {
		this.c2dmNotificationYn = YN.getYN(c2dmNotification);
	}

	@Override
	public String toString() {
		return "RegisterTokenResult [register=" + register + ", c2dmNotificationYn=" + c2dmNotificationYn;
	}
}
