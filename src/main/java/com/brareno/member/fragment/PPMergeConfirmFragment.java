/*
 * Shows the account-merge confirmation screen: a guide line with the account's nickname, a list of
 * apps parsed from JSON in the arguments, and one button. When the arguments carry signupMergeOK,
 * the button only closes the screen. Otherwise the button starts the base task, and getTask picks
 * that task's request from the snsMerge argument. Views are found in onViewCreated and wired in
 * onActivityCreated, so the fields rely on that order.
 */
package com.brareno.member.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.brareno.R;
import com.brareno.app.request.api.model.App;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.fragment.PPTaskFragment;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.widget.PPListView;
import com.brareno.member.widget.adapter.PPCommonAdapter;
import com.brareno.member.widget.adapter.model.PPCommonItem;
import com.brareno.network.api.model.YN;

import java.util.ArrayList;
import java.util.List;

public class PPMergeConfirmFragment extends PPTaskFragment<LoginResult> {
	private PPListView listView;
	private PPCommonAdapter<App> commonAdapter;
	private Button btnConfirm;
	@Override
	public String getTitle() {
		// The same flag also switches the button in onActivityCreated, so title and button always
		// agree; a missing flag counts as false.
		if(getArguments().getBoolean("signupMergeOK", false)){
			return getString(R.string.pp_signup_confirm);
		}else{
			return getString(R.string.pp_merge_confirm);
		}
	}
	@Override
	public int getContentLayout() {
		return R.layout.pp_frag_member_merge_confirm;
	}

	@Override
	protected AsyncTask<?, ?, ?> getTask() {
		Bundle bundle = getArguments();
		// With no snsMerge argument this is a plain email merge, as built by the login base
		// fragment's onFail, where etc holds the password typed there. "login" retries sign-in by
		// auth code and "dupemail" by the SSO token set; both pass YN.Y.
		if(bundle.getString("snsMerge") !=null){
			if("login".equals(bundle.getString("snsMerge"))){
				return PPLoginSnsApi.requestLoginByAuthCode(YN.Y, bundle.getString("authCode"), bundle.getString("accountSrl"), ppCallback);  
			}else if("dupemail".equals(bundle.getString("snsMerge"))){
				return PPLoginSnsApi.requestLoginBySSO(YN.Y, bundle.getString("accountSrl"), bundle.getString("password"), bundle.getString("provider"), bundle.getString("providerClientId"), bundle.getString("accessToken"), bundle.getString("refreshToken"), bundle.getString("offline"), ppCallback);
			}
		}else{
			return PPLoginApi.requestLoginMerge(bundle.getString("email"), bundle.getString("etc"), ppCallback);
		}
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (PPListView) view.findViewById(R.id.pp_listview);
		TextView tvGuide1 = (TextView) view.findViewById(R.id.pp_tv_merge_confirm1);
		tvGuide1.setText(getString(R.string.pp_merge_confirm_guide1, getArguments().getString("nickname")));
		btnConfirm = (Button) view.findViewById(R.id.pp_btn_confirm);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		commonAdapter = new PPCommonAdapter<App>(context);
		commonAdapter.setArrowShow(false);

		commonAdapter.setHeightBaseOnChildren(listView);
		listView.setAdapter(commonAdapter);
		
		if(getArguments().getBoolean("signupMergeOK", false)){
			btnConfirm.setText(R.string.pp_btn_complete);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PPMergeConfirmFragment.this.finish();
				}
			});
		}else{
			btnConfirm.setText(R.string.pp_merge_confirm);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the request chosen by getTask through the base task flow.
					onTaskLoad();
				}
			});
		}
		
		/** setting app list */
		setAppList();
	}
	
	private void setAppList(){
		// mergeApps is a JSON array string; the TypeToken keeps the element type so Gson builds
		// App objects, and a null parse adds no rows.
		if(getArguments().containsKey("mergeApps")){
			TypeToken<ArrayList<App>> token = new TypeToken<ArrayList<App>>(){};
			List<App> apps = PPGsonManager.getInstance().fromJson(getArguments().getString("mergeApps"), token.getType());
			if(apps != null){
				// Each row's image URL is built for the middle profile image size, resolved to
				// pixels for the current screen.
				int imgSize = context.getResources().getDimensionPixelSize(R.dimen.pp_img_profile_middle);
				for(App app : apps){
					commonAdapter.add(new PPCommonItem(app.getImageUrl(imgSize), app.getAppTitle()));
				}
			}
		}
	}
}
