package com.brareno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.brareno.base.PPBase;
import com.brareno.base.config.PPScreenConfig;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.widget.PPBarTitle;

/**
 * The screen every SDK fragment runs in. Extras: "content" (the fragment's class name), "bundle"
 * (its arguments), "orientation" and "appKill" (end the process when the screen finishes).
 */
public class PPActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    public PPBarTitle barTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored fragments read settings, and the process may have been restarted.
        PPBase.Factory.getInstance().initialize(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("orientation", PPScreenConfig.getOrientation()));
        setContentView(R.layout.pp_activity);
        barTitle = (PPBarTitle) findViewById(R.id.pp_bar_title);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState == null) {
            String content = getIntent().getStringExtra("content");
            if (content == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
            setContent(Fragment.instantiate(this, content, getIntent().getBundleExtra("bundle")));
        }
    }

    /** Shows the fragment in place of the current one, with no way back to it. */
    public void setContent(Fragment f) {
        show(f, false);
    }

    /** Shows the fragment on top of the current one; back returns to it. */
    public void addContent(Fragment f) {
        show(f, true);
    }

    /** Drops every screen on the back stack, then shows the fragment. */
    public void setContentClear(Fragment f) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(f, false);
    }

    private void show(Fragment f, boolean addToBackStack) {
        if (f.getArguments() == null) {
            f.setArguments(new Bundle());
        }
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction().replace(R.id.pp_container, f);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        fm.executePendingTransactions();
        onBackStackChanged();
    }

    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.pp_container);
    }

    /** Prev shows while there is somewhere to go back to; close when the screen asks for it. */
    @Override
    public void onBackStackChanged() {
        Fragment f = current();
        boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 0
                || (f instanceof PPWebFragment && ((PPWebFragment) f).canGoBack());
        barTitle.setPrevImageListener(canGoBack ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        } : null);
        barTitle.setCloseImageListener(f instanceof PPFragment && ((PPFragment) f).isCloseButtonVisible()
                ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } : null);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (barTitle != null && title != null) {
            barTitle.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f = current();
        if (f instanceof PPFragment && !((PPFragment) f).isBackPressed()) {
            return;
        }
        if (f instanceof PPWebFragment && ((PPWebFragment) f).canGoBack()) {
            ((PPWebFragment) f).setGoBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PPCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Fragments that started an activity on this activity get its result too.
        Fragment f = current();
        if ((requestCode >> 16) == 0 && f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent().getBooleanExtra("appKill", false)) {
            Process.killProcess(Process.myPid());
        }
    }
}
