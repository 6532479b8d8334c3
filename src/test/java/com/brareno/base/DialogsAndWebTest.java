/*
 * Drives confirm dialogs, error dialogs and the in-app web screens under Robolectric, starting
 * from a plain set-up Activity. The first test sends every dialog button to one listener that
 * records codes, and checks when the network and base error dialogs pass their exception on to a
 * recorder. The second test opens URLs outside the app and inside PPActivity hosts. It then calls
 * the captured WebViewClient and chrome client directly to check link routing by scheme, load and
 * resource errors, JS alerts, certificate prompts and survival across recreation. Step order
 * matters because getNextStartedActivity consumes each started intent and
 * ShadowDialog.getLatestDialog returns whichever dialog was shown last.
 */
package com.brareno.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.SdkTest;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.network.PPNetworkError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogsAndWebTest extends SdkTest {

    @Test
    public void confirmDialogsAndErrorDialogs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        // Records the button code each dialog reports. BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE
        // is -2, so the expected list at the end reads: cancel on the one-button dialog, cancel on
        // the two-button dialog, then a positive click.
        DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

        PPConfirmDialog one = PPDialogUtil.makeConfirmDialog(activity, "Bet placed", listener);
        assertEquals(View.VISIBLE, one.btnPositive.getVisibility());
        assertEquals(View.GONE, one.btnNegative.getVisibility());
        assertEquals("OK", one.btnPositive.getText().toString());
        // Cancel stands in for the back key. On a dialog that shows only the positive button, it
        // is reported as a confirmation.
        one.cancel();
        // Runs the main looper so the queued cancel callback reaches the listener before the next
        // dialog is made.
        shadowOf(Looper.getMainLooper()).idle();
        PPConfirmDialog two = PPDialogUtil.makeConfirmWithCancelDialog(activity, "Leave the table?", R.string.pp_btn_exit, listener);
        assertEquals("Cancel", two.btnNegative.getText().toString());
        two.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog is built because the previous one has already been cancelled.
        two = PPDialogUtil.makeConfirmWithCancelDialog(activity, "Leave the table?", R.string.pp_btn_exit, listener);
        two.btnPositive.performClick();
        // The positive button both notifies the listener and dismisses the dialog.
        assertFalse(two.isShowing());
        assertEquals("back on one button confirms, on two it declines", "[-1, -2, -1]", clicks.toString());

        Recorder<Void> failed = new Recorder<>();
        // The returned dialog is cast to PPConfirmDialog so its message view and button can be
        // read.
        PPConfirmDialog error = (PPConfirmDialog) PPNetworkError.showErrorDialog(activity, new PPTimeoutException(), failed);
        assertEquals(activity.getString(R.string.pp_network_error), error.tvMessage.getText().toString());
        assertNull("held until the user confirms", failed.error);
        error.btnPositive.performClick();
        assertTrue(failed.error instanceof PPTimeoutException);
        // This variant takes no callback. An exception with code 5 and message "x" is shown with
        // the generic base error text, not with its own message.
        error = (PPConfirmDialog) PPBaseError.showErrorDialog(activity, new PPException(5, "x"));
        assertEquals(activity.getString(R.string.pp_base_error), error.tvMessage.getText().toString());

        Recorder<Void> cancelled = new Recorder<>();
        // Clears remembered dialogs so the null check below sees only what this call shows.
        ShadowDialog.reset();
        // A cancellation shows nothing and returns null. The exception goes straight to the
        // callback instead of waiting for a confirm.
        assertNull(PPNetworkError.showErrorDialog(activity, new PPCancelException(), cancelled));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(cancelled.error instanceof PPCancelException);
    }

    @Test
    public void webScreensOpenAsAskedAndHandleTheirLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain variant hands the URL to an ACTION_VIEW intent, leaving it to another app.
        PPWebUtil.openUrlView(activity, "https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        // The inner variant starts PPActivity with the fragment class name in the "content" extra.
        // That intent is then used to build the screen with the close button.
        PPWebUtil.openUrlInnerView(activity, server.url("/notice"));
        Intent inner = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPWebCloseFragment.class.getName(), inner.getStringExtra("content"));
        PPActivity closeScreen = Robolectric.buildActivity(PPActivity.class, inner).setup().get();
        // The close-button screen has no title bar, unlike the titled variant checked below.
        assertEquals(View.GONE, closeScreen.barTitle.getVisibility());
        WebView closeWeb = closeScreen.findViewById(R.id.pp_webView);
        assertEquals(server.url("/notice"), shadowOf(closeWeb).getLastLoadedUrl());
        // Every load adds a Date header. Only its GMT suffix is checked, which fits the usual HTTP
        // date form.
        assertTrue(shadowOf(closeWeb).getLastAdditionalHttpHeaders().get("Date").endsWith("GMT"));
        closeScreen.findViewById(R.id.pp_btn_web_close).performClick();
        // The close button finishes the hosting activity itself.
        assertTrue(closeScreen.isFinishing());

        PPWebUtil.openUrlInnerTitleView(activity, "Help", server.url("/help"));
        // The controller is kept so the activity can be recreated at the end of the test.
        ActivityController<PPActivity> controller = Robolectric.buildActivity(PPActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        PPActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.barTitle.getVisibility());
        WebView web = screen.findViewById(R.id.pp_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("no plain-http content in a secure page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Returning true means the WebView does not load the URL. Each handled scheme leaves one
        // intent, which the next getNextStartedActivity call takes.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.game"));
        assertEquals("market://details?id=com.game", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:0101234"));
        // An sms link is turned into an ACTION_SENDTO intent rather than a view intent.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(screen).getNextStartedActivity().getDataString());
        // An intent-scheme URL becomes an Intent that keeps the package named in the URL and gains
        // the browsable category.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.scanner;end"));
        Intent parsed = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.scanner", parsed.getPackage());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:1588"));
        // A tel link is consumed and nothing is started, so no intent is left to read.
        assertNull("a call is never started", shadowOf(screen).getNextStartedActivity());
        // A URL on the app's own server carrying popup=y goes to an outside viewer. The same
        // server without the flag loads in place, because the method returns false.
        assertTrue(client.shouldOverrideUrlLoading(web, server.url("/event?popup=y")));
        assertEquals(server.url("/event?popup=y"), shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, server.url("/next")));
        // A store, SMS or mail link on a phone with no app for it leaves the screen as it was.
        shadowOf(context).checkActivities(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // app resolves. True is still returned here and the screen keeps going.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.game"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.scanner;end"));
        // Switched back off so later started intents are recorded again without resolving.
        shadowOf(context).checkActivities(false);

        // A load error offers a retry.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", server.url("/help"));
        // The four-argument error callback shows the failure layout over the page.
        View fail = screen.findViewById(R.id.pp_ll_fail);
        assertEquals(View.VISIBLE, fail.getVisibility());
        // Retry hides the failure layout again, so the loop below starts from GONE.
        screen.findViewById(R.id.pp_btn_retry).performClick();
        assertEquals(View.GONE, fail.getVisibility());
        // A picture that fails on a page that loaded leaves the page shown; the page failing offers the retry.
        WebResourceError refused = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        };
        // The subresource case runs first while the layout is hidden. A failed picture keeps it
        // GONE and a failed main frame makes it VISIBLE; in the reverse order the first check
        // could not tell the two apart.
        for (boolean mainFrame : new boolean[] {false, true}) {
            client.onReceivedError(web, new WebResourceRequest() {
                @Override public Uri getUrl() { return Uri.parse(mainFrame ? server.url("/help") : "https://ads.invalid/logo.png"); }
                @Override public boolean isForMainFrame() { return mainFrame; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            }, refused);
            assertEquals(mainFrame ? View.VISIBLE : View.GONE, fail.getVisibility());
        }

        // A JS alert becomes a dialog that answers the page.
        final List<String> answers = new ArrayList<>();
        // The receiver records any completion of the result, so the test can see that the page was
        // answered.
        JsResult alert = new JsResult(result -> answers.add("answered")) {
        };
        // True tells the WebView the app shows the alert itself, here as a PPConfirmDialog.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, server.url("/help"), "Jackpot!", alert));
        PPConfirmDialog alertDialog = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Jackpot!", alertDialog.tvMessage.getText().toString());
        // Confirming completes the JsResult, which reaches the receiver exactly once.
        alertDialog.btnPositive.performClick();
        assertEquals("[answered]", answers.toString());

        // A certificate problem asks before going on.
        final List<String> ssl = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { ssl.add("proceed"); }
            @Override public void cancel() { ssl.add("cancel"); }
        };
        // For an expired certificate, the message is the expired text followed by the question
        // whether to continue.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), "https://x"));
        PPConfirmDialog sslDialog = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pp_ssl_error_expired_message) + screen.getString(R.string.pp_ssl_error_continue_message),
                sslDialog.tvMessage.getText().toString());
        // The negative button cancels the handler, so the page does not load.
        sslDialog.btnNegative.performClick();
        assertEquals("[cancel]", ssl.toString());
        // The same handler is reused, so its list grows. Positive on an untrusted error calls
        // proceed.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://x"));
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnPositive.performClick();
        assertEquals("[cancel, proceed]", ssl.toString());
        // Reset so the final check can only see a dialog raised by the next call.
        ShadowDialog.reset();
        // A different certificate and URL bring up a new prompt, and the handler is not called
        // before the user answers.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("e", "f", "g", "h"), "https://y"));
        assertEquals("going on once does not go on for later pages", "[cancel, proceed]", ssl.toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the prompt does not stay open across the recreation below.
        ShadowDialog.getLatestDialog().dismiss();

        // Turning the phone keeps the web screen on the new activity.
        controller.recreate();
        // After recreate the controller holds a new activity. Its WebView must have a client set
        // up again, or the close URL below would not finish it.
        PPActivity turned = controller.get();
        WebView turnedWeb = turned.findViewById(R.id.pp_webView);
        assertTrue(shadowOf(turnedWeb).getWebViewClient().shouldOverrideUrlLoading(turnedWeb, server.url("/done?close=true")));
        assertTrue(turned.isFinishing());
    }
}
