/*
 * Opens the customer center by starting PPActivity for a result, passing the fragment class name,
 * the screen orientation and the category bundle as extras. The caller's callback is registered
 * with PPCallbackManager, and the number returned becomes the request code, so the activity result
 * can be routed back to it. The wrapper turns a reported failure into a success with null.
 */
package com.brareno.customercenter.internal;

import android.app.Activity;
import android.content.Intent;

import com.brareno.PPActivity;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.customercenter.fragment.PPCustomerCenterFragment;

public class PPCustomerCenterImpl implements PPCustomerCenter {

	private static PPLogger logger = PPLoggerFactory.getLogger(PPCustomerCenter.class);
	
	@Override
	public void openCustomerCenter(final Activity activity, String category, final PPCallback<Void> callback) {
		logger.i("openCustomerCenter");
		
		Intent i = new Intent(activity, PPActivity.class);
		i.putExtra("content", PPCustomerCenterFragment.class.getName());
		i.putExtra("orientation", PPScreenConfig.getCsboardOrientation());
		// A null category is stored as null, and the fragment then leaves out the category path
		// segment.
		i.putExtra("bundle", new PPArguBundle().putString("category", category).getBundle());
		activity.startActivityForResult(i, PPCallbackManager.registerCallback(
				new PPCallbackWrapped<Void, Object>(callback) {
					@Override
					public void onFail(PPException exception) {
						super.onOriginalSuccess(null);
					}
				}
		));
	}
	

}
