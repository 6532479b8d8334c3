package com.brareno.sns.fragment.facebook;

import com.facebook.login.LoginManager;

/**
 * Signs out of Facebook; signing out never fails.
 */
public class PPFacebookLogoutFragment extends PPFacebookFragment {

	@Override
	protected boolean run() {
		LoginManager.getInstance().logOut();
		onSuccess(null);
		return true;
	}
}
