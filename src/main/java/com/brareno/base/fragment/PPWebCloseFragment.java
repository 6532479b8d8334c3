/*
 * Shows a web page in a layout that has its own close button. The button gets the inherited click
 * handler once the view exists, and a click on it ends the screen only when isBackPressed()
 * returns true.
 */
package com.brareno.base.fragment;

import android.os.Bundle;
import android.view.View;

import com.brareno.R;

/**
 * A web page with its own close control, for pages shown without the title bar.
 */
public class PPWebCloseFragment extends PPWebFragment {

    public PPWebCloseFragment() {
    }

    @Override
    protected int getMainLayout() {
        return R.layout.pp_fragment_web_close;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View close = view.findViewById(R.id.pp_btn_web_close);
        // The layout may lack the button, so the listener is set only when the button is found.
        if (close != null) {
            close.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pp_btn_web_close && isBackPressed()) {
            finish();
        }
    }
}
