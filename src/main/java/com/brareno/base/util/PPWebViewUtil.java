/*
 * Provides two WebView screen helpers. One resizes an activity's content view when the soft
 * keyboard takes up part of the window. The other runs JavaScript in a WebView through an API
 * chosen by OS version. The keyboard helper registers a global layout listener that compares the
 * visible window height with a static last-seen height shared by every activity that called it.
 */
package com.brareno.base.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

public class PPWebViewUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPWebViewUtil.class);
    /**
     * Static and shared by all registered listeners, and it starts at 0, so the first layout pass
     * always applies a height.
     */
    private static int usableHeightPrevious;

    public static void setKeyboardNotOverlay(final Activity activity) {
        // The content frame's first child must exist and carry FrameLayout.LayoutParams, otherwise
        // this throws before any listener is added.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        final View mChildOfContent = content.getChildAt(0);

        final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

        // The callback runs on every global layout pass for as long as the view tree lives.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mChildOfContent.getWindowVisibleDisplayFrame(r);
                // The visible frame excludes the area the keyboard covers, so this is the height
                // left for content.
                int usableHeightNow = (r.bottom - r.top);
                if (usableHeightNow != PPWebViewUtil.usableHeightPrevious) {

                    int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                    int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                    // A quarter of the root height is the keyboard threshold: with root 2000 and
                    // visible 1200, the difference of 800 exceeds 500, so the height becomes 1200;
                    // with visible 1900, the difference of 100 keeps it at 2000.
                    if (heightDifference > (usableHeightSansKeyboard / 4)) {
                        frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                    } else {
                        frameLayoutParams.height = usableHeightSansKeyboard;
                    }
                    mChildOfContent.requestLayout();
                    // Storing the height makes the layout pass triggered by requestLayout see no
                    // change and stop, so it does not loop.
                    PPWebViewUtil.usableHeightPrevious = usableHeightNow;
                }
            }
        });
    }

    public static void callJavascript(WebView webView, String jsFunction) {
        // evaluateJavascript exists from API 19, and its null callback discards the result; older
        // versions run the script through a javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            logger.d("callJavascript(evaluateJavascript) : " + jsFunction);
            webView.evaluateJavascript(jsFunction, null);

        } else {
            logger.d("callJavascript(loadUrl) : " + jsFunction);
            webView.loadUrl("javascript:" + jsFunction);
        }
    }
}
