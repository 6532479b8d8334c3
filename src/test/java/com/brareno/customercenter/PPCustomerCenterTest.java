/*
 * Logs a member in, opens the customer center on a topic and follows it to the end. It checks the
 * help page URL, that policy links go to an outside viewer, and the page's JavaScript bridge for
 * choosing a picture. The bridge answers settings that are not JSON and files of a kind not
 * allowed with an alert in the page. A png that is allowed comes back to the page through
 * receiveImagePackets. Pressing back then closes the screen and the customer center callback
 * reports success.
 */
package com.brareno.customercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.customercenter.internal.PPWebViewInterface;
import com.brareno.member.MemberTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class PPCustomerCenterTest extends MemberTestBase {

    @Test
    public void helpPagesForTheMemberAndAnAttachedPicture() throws Exception {
        login(server.addAccount("lee@example.com", "Lee", "secret123"));
        Recorder<Void> help = new Recorder<>();
        // The topic "payment" becomes the last path segment of the help page.
        PPCustomerCenter.Factory.getInstance().openCustomerCenter(host, "payment", help);
        PPActivity screen = nextScreen(host);
        WebView web = screen.findViewById(R.id.pp_webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url("/mobile/help/nps/payment?")));
        // The query string carries a login flag and the member's name in encoded form.
        assertTrue(page, page.contains("login_yn=Y") && page.contains("user_name=bGVlQGV4YW1wbGUuY29t"));

        // Policy links leave the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url("/mobile/policies/privacy")));
        // The view intent for the policy link is read from the host activity, not from the web
        // screen.
        assertEquals(server.url("/mobile/policies/privacy"), nextStarted(host, Intent.ACTION_VIEW).getDataString());

        // The page asks for a picture: a wrong kind is refused, a png comes back in packets.
        installGallery();
        // The bridge object is looked up under the name the page calls it by.
        PPWebViewInterface bridge = (PPWebViewInterface) shadowOf(web).getJavascriptInterface("PPAndroidInterface");
        File shot = new File(context.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // The picture is just 2048 zero bytes. Only its extension and its bytes are passed on,
            // never its image content.
            out.write(new byte[2048]);
        }
        // Settings that are not JSON are refused, and the next call opens the chooser.
        bridge.openMediaChooser("not json");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("alert("));
        for (String exts : new String[]{"[\"jpg\"]", "[\"png\"]"}) {
            // Saves the last evaluated script so the wait below notices the new one, which arrives
            // asynchronously after the chooser returns.
            final String before = shadowOf(web).getLastEvaluatedJavascript();
            // The first pass allows only jpg, so the picked png must be refused with the
            // configured message. The second pass allows png.
            bridge.openMediaChooser("{\"fileSupportExts\":" + exts + ",\"msgFileSupportExts\":\"Wrong kind\"}");
            PPActivity chooser = nextScreen(screen);
            Intent picking = shadowOf(chooser).getNextStartedActivityForResult().intent;
            shadowOf(chooser).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
            // The chooser screen is finished before waiting, since its result reaches the web page
            // only after that.
            finished(screen, chooser);
            until(() -> shadowOf(web).getLastEvaluatedJavascript() != null && !shadowOf(web).getLastEvaluatedJavascript().equals(before));
            if (exts.contains("jpg")) {
                assertEquals("alert('Wrong kind');", shadowOf(web).getLastEvaluatedJavascript());
            }
        }
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The last script sends the picture to the page. It names a .png file and is followed by
        // the arguments 1 and 0 and the start of the data.
        assertTrue(js, js.startsWith("receiveImagePackets(\"") && js.contains(".png\",1,0,\"AAAA"));

        // Back closes the customer center, which reports success to the callback given when it was
        // opened.
        screen.onBackPressed();
        finished(host, screen);
        assertTrue(await(help).events.contains("success"));
    }
}
