/*
 * Opens a URL either in an external app through ACTION_VIEW or inside the app by starting
 * PPActivity. The in-app paths pass PPActivity a fragment class name under "content" and an
 * argument Bundle under "bundle". The keys are plain strings, so a change must be mirrored
 * wherever these extras are read. A null or empty address does nothing, and a missing target
 * activity is logged instead of thrown.
 */
package com.brareno.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brareno.PPActivity;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.model.PPArguBundle;

public class PPWebUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPWebUtil.class);

    //외부 브라우저를 사용하도록 한다.
    public static void openUrlView(Context context, String urlAddress) {
        if (TextUtils.isEmpty(urlAddress)) {
            return;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context, and
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the new task out of the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setData(Uri.parse(urlAddress));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.e("Intent.ActionView can't address ... %s", urlAddress, e);
        }
    }

    public static void openUrlInnerView(Context context, String urlAddress) {
        if (TextUtils.isEmpty(urlAddress)) {
            return;
        }

        try {
            final Intent intent = new Intent(context, PPActivity.class);
            // The fragment is named by its class name string, so PPWebCloseFragment must keep a
            // resolvable name.
            intent.putExtra("content", PPWebCloseFragment.class.getName());
            intent.putExtra("bundle", new PPArguBundle().putString("address", urlAddress).getBundle());
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.e("Intent.ActionView can't address ... %s", urlAddress, e);
        }
    }

    public static void openUrlInnerTitleView(Context context, String title, String urlAddress) {
        if (TextUtils.isEmpty(urlAddress)) {
            return;
        }

        try {
            final Intent intent = new Intent(context, PPActivity.class);
            intent.putExtra("content", PPWebFragment.class.getName());
            // Only the address is checked, so a null title is passed through as is, and
            // isCloseButton is always true on this path.
            intent.putExtra("bundle", new PPArguBundle().putString("title", title).putString("address", urlAddress).putBoolean("isCloseButton", true).getBundle());
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.e("Intent.ActionView can't address ... %s", urlAddress, e);
        }
    }
}
