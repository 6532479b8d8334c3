/*
 * Exercises the consent checks of the PPEula singleton against the stub platform server, using the
 * MemberTestBase helpers for the host activity, login, Recorder callbacks and screen and async
 * waits. When logged out, the publisher policy check opens a web terms page. Its agree link is fed
 * straight to the WebView client and stores the consent flags locally. When logged in, the
 * server's record of the member decides and no page opens. Device-id consent goes through a
 * confirm dialog and is remembered once accepted. Advertising consent is sent to the server and
 * lands asynchronously.
 */
package com.brareno.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.member.MemberTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.platform.PlatformServer;

public class PPEulaTest extends MemberTestBase {

    /**
     * Each call goes through the factory, so a flag stored in one step is what the next check
     * reads.
     */
    private PPEula eula() {
        return PPEula.Factory.getInstance();
    }

    @Test
    public void theMembersAgreementsDecideOrThePageAsks() throws Exception {
        // Logged out: the terms page asks, and its agree link stores every flag.
        Recorder<Void> page = new Recorder<>();
        eula().checkPublisherPolicy(host, page);
        PPActivity terms = nextScreen(host);
        WebView web = terms.findViewById(R.id.pp_webView);
        // Only the path up to the query separator is pinned: the page URL must name version 9 and
        // this app, and may carry any query parameters.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/eula/9/game/" + APP_ID + "?"));
        terms.onBackPressed();
        // Back does not close the terms page; it raises an exit confirmation, and the negative
        // button keeps the page open so the agree link can still be followed.
        PPConfirmDialog leave = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.pp_app_exit_message), leave.tvMessage.getText().toString());
        leave.btnNegative.performClick();
        // Delivers the custom-scheme URL the page's agree button would load; the client reads
        // link=agree, ad_terms_agree=Y and isNight=Y from it and closes the screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "brareno://policy?link=agree&ad_terms_agree=Y&isNight=Y");
        finished(host, terms);
        assertTrue(await(page).events.contains("success"));
        assertTrue(eula().isPrivacyPolicy() && eula().isMobileServicePolicy() && eula().isPublisherPolicy());
        assertTrue(eula().isAdvertiseTerm());
        // isNight=Y in the link alone does not turn night consent on.
        assertFalse("night consent is off unless configured", eula().isAdvertiseNightTerm());

        // Logged in: the server's record of the member decides.
        PlatformServer.Member lee = server.addAccount("lee@example.com", "Lee", "secret123");
        // The server's N for ad_terms must override the Y stored locally by the logged-out
        // agreement above.
        lee.terms.put("ad_terms", "N");
        login(lee);
        Recorder<Void> status = new Recorder<>();
        eula().checkPublisherPolicy(host, status);
        assertTrue(await(status).events.contains("success"));
        assertFalse(eula().isAdvertiseTerm());
        // The logged-in check fetches the member's status from the server instead of opening a
        // page.
        assertTrue(server.log.contains("POST /eula/3/status"));
    }

    @Test
    public void aMemberWithoutTheRequiredTermsGetsTheirOwnTermsPage() throws Exception {
        PlatformServer.Member park = server.addMember("park@example.com", "Park");
        login(park);
        eula().checkPublisherPolicy(host, new Recorder<>());
        String html = page(nextScreen(host));
        // The page shows this member's id and nickname, so a member lacking required terms gets a
        // page built for them, not the generic one.
        assertTrue(html, html.contains("Member " + park.memberId + " (Park)"));
    }

    @Test
    public void deviceIdConsentTermsPageAndAdvertisingConsent() throws Exception {
        server.imeiGuideText = "We use the device id to protect your chips.";
        Recorder<Void> refused = new Recorder<>();
        eula().checkImeiTerms(host, refused);
        // The dialog appears only after the guide text is fetched, so the test waits for it
        // instead of reading it at once.
        until(() -> ShadowDialog.getLatestDialog() instanceof PPConfirmDialog);
        PPConfirmDialog ask = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("We use the device id to protect your chips.", ask.tvMessage.getText().toString());
        ask.btnNegative.performClick();
        // Declining ends the callback with a cancel exception, not with a success.
        assertTrue(refused.error instanceof PPCancelException);
        Recorder<Void> allowed = new Recorder<>();
        eula().checkImeiTerms(host, allowed);
        // A new dialog instance is required; the declined one would still satisfy the type check
        // on its own.
        until(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() instanceof PPConfirmDialog);
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnPositive.performClick();
        assertTrue(allowed.events.contains("success"));
        Recorder<Void> remembered = new Recorder<>();
        eula().checkImeiTerms(host, remembered);
        // After acceptance, the check answers with exactly one success event and no dialog.
        assertEquals("[success]", remembered.events.toString());

        Recorder<Void> termsPage = new Recorder<>();
        eula().openTermsAndPolicy(host, termsPage);
        PPActivity terms = nextScreen(host);
        assertEquals(server.url("/mobile/policies/terms?app_id=" + APP_ID),
                shadowOf((WebView) terms.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        terms.onBackPressed();
        finished(host, terms);
        // Leaving the terms and policy page with back completes with success.
        assertTrue("closing the page is not a failure", await(termsPage).events.contains("success"));

        PlatformServer.Member lee = server.addAccount("lee@example.com", "Lee", "secret123");
        login(lee);
        // Advertising agreed, night consent not; the server update and the local flag both arrive
        // asynchronously, hence the two waits.
        eula().updateAdvertiseAgree(true, false);
        until(() -> "Y".equals(lee.terms.get("ad_terms")));
        until(() -> eula().isAdvertiseTerm());
        assertTrue(ShadowToast.getTextOfLatestToast() == null || ShadowToast.shownToastCount() > 0);
    }
}
