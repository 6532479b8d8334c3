/*
 * Adds Facebook details to PPSnsFragment: the class probed for the library, the app id resource
 * name, and setup of the Facebook SDK with that id.
 */
package com.brareno.sns.fragment.facebook;

import com.facebook.FacebookSdk;
import com.brareno.sns.fragment.PPSnsFragment;
import com.brareno.sns.model.SnsProvider;

abstract class PPFacebookFragment extends PPSnsFragment {

	@Override
	public SnsProvider getSnsProvider() { return SnsProvider.FACEBOOK; }

	@Override
	protected String getLibClassName() {
		return "com.facebook.FacebookActivity";
	}

	@Override
	protected String getResourceAppId() {
		return "pp_facebook_app_id";
	}

	@Override
	protected void initialize() {

		// Strips a leading "fb" or "FB", so "fb12345" becomes "12345", but "Fb" is kept. The
		// stripped id stays in mSnsAppId and is used later in the login info.
		if (mSnsAppId.startsWith("fb") || mSnsAppId.startsWith("FB")) {
			mSnsAppId = mSnsAppId.substring(2);
		}

		FacebookSdk.setApplicationId(mSnsAppId);
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

	}

}
