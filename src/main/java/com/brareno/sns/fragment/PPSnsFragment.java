/*
 * Base for fragments that carry out one social provider action and close the hosting activity with
 * the outcome. onCreate checks that the provider's library class can be loaded and reads its app
 * id from string resources. It calls initialize only when both succeed. onActivityCreated then
 * fails with PPInitException or calls run. Subclasses report through onSuccess, onFail or
 * onCancel, and each sets the activity result and finishes the activity.
 */
package com.brareno.sns.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brareno.app.util.PPAppUtil;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.sns.model.SnsProvider;

public abstract class PPSnsFragment extends Fragment {

	protected static PPLogger logger = PPLoggerFactory.getLogger(PPSnsFragment.class);

	private boolean mAvailable;
	protected String mSnsAppId;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("snsAppId", mSnsAppId);
		outState.putBoolean("available", mAvailable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because the instance is retained, onCreate does not run again after a configuration
		// change, so initialize runs once per fragment.
		setRetainInstance(true);

		mAvailable = isAvailable();
		if (mAvailable) {
			mSnsAppId = getSnsAppId();
			if (mSnsAppId != null) {
				initialize();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With saved state the fields are only restored, and neither run nor onFail is called, so
		// a pending action is not started a second time.
		if (savedInstanceState != null) {
			mSnsAppId = savedInstanceState.getString("snsAppId");
			mAvailable = savedInstanceState.getBoolean("available");
		}
		else if (!mAvailable) {
			onFail(new PPInitException(String.format("Please put %s library", getSnsProvider().name())));
		}
		else if (mSnsAppId == null) {
			// The message names the string resource key, for example "pp_facebook_app_id" for
			// Facebook.
			onFail(new PPInitException(String.format("Invalid %s App Id in strings.xml.xml, insert string %s", getSnsProvider().name(), getResourceAppId())));
		}
		else {
			run();
		}

	}

	public boolean isAvailable() {
		// The library counts as present only if the class named by getLibClassName can be loaded.
		return PPAppUtil.loadClass(getLibClassName()) != null;
	}

	private String getSnsAppId() {
		return PPAppUtil.getString(getActivity(), getResourceAppId());
	}

	protected void onSuccess(String jsonValue) {
		logger.d("onSuccess : " + jsonValue);
		Intent data = new Intent();
		data.putExtra("value", jsonValue);
		// Success returns RESULT_OK with the JSON in "value". Failure and cancel return
		// RESULT_CANCELED with a PPException in "exception" instead.
		getActivity().setResult(Activity.RESULT_OK, data);

		getActivity().finish();
	}

	protected void onFail(PPException exception) {
		logger.d("onFail : " + exception.getErrorMsg());
		Intent data = new Intent();
		data.putExtra("exception", exception);
		getActivity().setResult(Activity.RESULT_CANCELED, data);

		getActivity().finish();
	}

	protected void onCancel() {
		logger.d("onCancel");
		Intent data = new Intent();
		data.putExtra("exception", new PPCancelException());
		getActivity().setResult(Activity.RESULT_CANCELED, data);

		getActivity().finish();
	}

    /**
     * Subclasses name the provider, the library class to probe and the app id resource. initialize
     * is called only when the library and the id are present, and the boolean that run returns is
     * not read here.
     */
    abstract public SnsProvider getSnsProvider();

	abstract protected String getLibClassName();

	abstract protected String getResourceAppId();

	abstract protected void initialize();

	abstract protected boolean run();

}
