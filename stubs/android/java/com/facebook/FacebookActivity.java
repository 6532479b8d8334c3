/*
 * Stand-in for the Facebook SDK's login screen (not served). The user answers it with its
 * result: RESULT_OK with the extras "user_id" and "token", an "error" extra, or RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity {
}
