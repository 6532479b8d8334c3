/*
 * Base fragment that inflates a shared frame layout, fills its pp_content container with the
 * subclass content layout, and sets or hides the host's bar title from the "title" argument.
 * Navigation and result helpers forward to the host activity: setContent, addContent and
 * setContentClear act only when the host is a PPActivity, while finish, setResult and
 * onBackPressed cast it to Activity. onFail ends the screen either with RESULT_CANCELED or with
 * RESULT_OK carrying the exception under "exception".
 */
package com.brareno.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.exception.PPException;

/**
 * Base screen hosted in an activity. The helpers cast context to Activity, so they must not run
 * before onAttach sets it.
 */
public abstract class PPFragment extends Fragment implements
        View.OnClickListener {

    protected Context context;

    protected String getTitle() {
        // getArguments() must be non-null; a missing "title" yields null, which hides the bar
        // title.
        return getArguments().containsKey("title") ? getArguments().getString("title") : null;
    }

    protected int getMainLayout() {
        return R.layout.pp_fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A retained fragment is attached again to the activity that replaces a rotated one.
        this.context = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // 스크린이 돌아가도 onCreate로 가지 않음
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getTitle();
        // A non-empty title needs a PPActivity host, because barTitle is reached through a direct
        // cast.
        if (!TextUtils.isEmpty(title)) {
            ((Activity) context).setTitle(title);
            ((PPActivity) context).barTitle.setVisibility(View.VISIBLE);
        } else if (context instanceof PPActivity) {
            ((PPActivity) context).barTitle.setVisibility(View.GONE);
        }

        View view = null;
        // If getMainLayout returns 0 or less, no view is created and null is returned. The content
        // layout is added only when the main layout exists, and the main layout must contain
        // R.id.pp_content.
        if (getMainLayout() > 0) {
            view = inflater.inflate(getMainLayout(), container, false);
            if (getContentLayout() > 0) {
                inflater.inflate(getContentLayout(), ((ViewGroup) view.findViewById(R.id.pp_content))
                );
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
    }

    protected void setContentClear(Fragment f) {
        if (context instanceof PPActivity) {
            ((PPActivity) context).setContentClear(f);
        }
    }

    protected void setContent(Fragment f) {
        if (context instanceof PPActivity) {
            ((PPActivity) context).setContent(f);
        }
    }

    protected void addContent(Fragment f) {
        if (context instanceof PPActivity) {
            ((PPActivity) context).addContent(f);
        }
    }

    protected abstract int getContentLayout();

    protected void onBackPressed() {
        ((Activity) context).onBackPressed();
    }

    protected void appKillFinish() {
        ((Activity) context).getIntent().putExtra("appKill", true);
        finish();
    }

    protected void onFail(PPException error) {
        // A null error is a plain cancel. A real error still uses RESULT_OK, so callers tell a
        // failure by the presence of the "exception" extra.
        if (error == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent i = new Intent();
            i.putExtra("exception", error);
            setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    protected void finish() {
        ((Activity) context).finish();
    }

    protected void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    protected void setResult(int resultCode, Intent data) {
        ((Activity) context).setResult(resultCode, data);
    }

    public boolean isCloseButtonVisible() {
        return getArguments().getBoolean("isCloseButton", false);
    }

    public boolean isBackPressed() {
        return true;
    }
}
