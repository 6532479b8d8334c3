/*
 * Maps each of the three sign-in providers to a login class and a logout class, fixed at
 * construction and read back through getLoginClass and getLogoutClass. The fields hold Class
 * objects rather than instances, so whoever reads them has to create the object itself.
 */
package com.brareno.sns.model;

import com.brareno.sns.fragment.facebook.PPFacebookLoginFragment;
import com.brareno.sns.fragment.facebook.PPFacebookLogoutFragment;
import com.brareno.sns.fragment.google.PPGoogleLoginFragment;
import com.brareno.sns.fragment.google.PPGoogleLogoutFragment;
import com.brareno.sns.fragment.naver.PPNaverLoginFragment;
import com.brareno.sns.fragment.naver.PPNaverLogoutFragment;

public enum SnsProvider {
	GOOGLE(PPGoogleLoginFragment.class, PPGoogleLogoutFragment.class),
	FACEBOOK(PPFacebookLoginFragment.class, PPFacebookLogoutFragment.class),
	NAVER(PPNaverLoginFragment.class, PPNaverLogoutFragment.class);
	
	private Class<?> loginClass;
	private Class<?> logoutClass;
	
	SnsProvider(Class<?> loginClass, Class<?> logoutClass) {
		this.loginClass = loginClass;
		this.logoutClass = logoutClass;
	}
	
	public Class<?> getLoginClass() {
		return loginClass;
	}
	
	public Class<?> getLogoutClass() {
		return logoutClass;
	}
}
