/*
 * Runs in-app purchases for a logged-in member against a bound billing service and the test
 * platform server. Before each test, storeAndMember binds a fresh billing service, prices two
 * products, and logs in an account whose limits and paid totals the tests change. paying starts a
 * purchase, answers the Play screen when one opens, and hands the screen's result back to the
 * host. failedWithDialog reads the error dialog and dismisses it, which lets the purchase end with
 * its exception. The tests also cover finishing purchases, retrying unfinished ones, the ONE store
 * path, and the error texts.
 */
package com.brareno.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.member.MemberTestBase;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.internal.PPPurchaseImpl;
import com.brareno.purchase.model.PPStore;
import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.platform.PlatformServer;

public class PPPurchaseTest extends MemberTestBase {
    private StandInBillingService billing;
    private PlatformServer.Member lee;

    @Before
    public void storeAndMember() throws Exception {
        bindStore();
        // Each product maps to its price and its kind, one-time "inapp" or "subs".
        server.items.put("chips_100", new Object[]{1200L, "inapp"});
        server.items.put("vip_month", new Object[]{9900L, "subs"});
        lee = server.addAccount("lee@example.com", "Lee", "secret123");
        login(lee);
    }

    /** Binds the Play store of a (new) store account. */
    private void bindStore() {
        billing = new StandInBillingService(context);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Buys on the Play screen: the user pays when the store was told to take the payment. */
    private Recorder<IAPResult> buy(String item) throws Exception {
        return await(paying(item));
    }

    /** The purchase, once the Play screen has closed. */
    private Recorder<IAPResult> paying(String item) throws Exception {
        Recorder<IAPResult> bought = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, item, bought);
        PPActivity screen = nextScreen(host);
        // The screen either finishes on its own, as when the purchase is refused first, or asks to
        // launch the Play buy screen; the test waits for whichever comes first.
        until(() -> screen.isFinishing() || shadowOf(screen).getLastIntentSenderRequest() != null);
        if (!screen.isFinishing()) {
            // The buy screen answers OK either way; whether payment was taken is up to
            // billing.buyResult(), which depends on payNextBuy.
            result(screen, shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, billing.buyResult());
        }
        finished(host, screen);
        return bought;
    }

    private PPPurchaseException failedWithDialog(Recorder<IAPResult> purchase, int text) throws Exception {
        until(() -> ShadowDialog.getLatestDialog() instanceof PPConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        PPConfirmDialog dialog = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        // In these runs the dialog's text carries a "[DEV]" prefix before the error string.
        assertEquals("[DEV]" + host.getString(text), dialog.tvMessage.getText().toString());
        // The purchase's error reaches the recorder only after the dialog is dismissed.
        dialog.btnPositive.performClick();
        return (PPPurchaseException) await(purchase).error;
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndFinishedAnUnpaidOneIsCancelled() throws Exception {
        // Without payNextBuy the store reports no payment, so the purchase ends as cancelled.
        assertTrue("the store answers unpaid", buy("chips_100").error instanceof PPCancelException);

        billing.payNextBuy();
        IAPResult paid = buy("chips_100").value;
        assertEquals("chips_100", paid.getProductId());
        assertTrue(billing.owns(paid.getGooglePurchaseToken()));
        // The server adds the product's price, 1200, to the member's paid total.
        assertEquals(1200, lee.paidAmount);

        // Not finished yet: the same item cannot be bought again.
        billing.payNextBuy();
        Recorder<IAPResult> again = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", again);
        // A product still owned is refused with "29005", with no Play screen.
        assertEquals("not consumed yet", "29005", ((PPPurchaseException) await(again).error).getResultCode());

        Recorder<Boolean> finished = new Recorder<>();
        PPPurchase.Factory.getInstance().finishPurchase(host, paid.getPayId(), finished);
        assertTrue(await(finished).value);
        // Finishing the purchase consumes it on the store, so the token is no longer owned.
        assertFalse(billing.owns(paid.getGooglePurchaseToken()));
        Recorder<Boolean> unknown = new Recorder<>();
        PPPurchase.Factory.getInstance().finishPurchase(host, "P-unknown", unknown);
        // An unknown pay id fails with "29003", already on the recorder with no await.
        assertEquals("29003", ((PPPurchaseException) unknown.error).getResultCode());
    }

    @Test
    public void aFirstSubscriptionIsBoughtASecondWhileItIsInEffectIsRefused() throws Exception {
        billing.payNextBuy();
        IAPResult first = buy("vip_month").value;
        assertEquals("vip_month", first.getProductId());
        // Finished, it stays owned on Play: bought again on the same phone it is refused, not charged.
        Recorder<Boolean> finished = new Recorder<>();
        PPPurchase.Factory.getInstance().finishPurchase(host, first.getPayId(), finished);
        assertTrue(await(finished).value);
        billing.payNextBuy();
        Recorder<IAPResult> samePhone = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "vip_month", samePhone);
        // After finishing, the subscription is still owned, so buying again on that store is
        // refused with "29004" and the paid total stays at 9900.
        assertEquals("29004", failedWithDialog(samePhone, R.string.pp_pay_error_google_already_owned).getResultCode());
        assertEquals(9900, lee.paidAmount);
        // With another store account the member pays for it again while it is in effect.
        bindStore();
        billing.payNextBuy();
        // With a fresh store binding the Play screen is gone through, and the purchase still ends
        // with the "29004" dialog.
        assertEquals("29004", failedWithDialog(paying("vip_month"), R.string.pp_pay_error_google_already_owned).getResultCode());
    }

    @Test
    public void theLimitCheckRefusesOrAsksForCertification() throws Exception {
        lee.payLimit = 1000;
        Recorder<IAPResult> over = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", over);
        // A limit of 1000 below the price of 1200 is refused with "20015", and the message
        // includes the limit.
        PPPurchaseException limit = failedWithDialog(over, R.string.pp_pay_error_limit_exceed);
        assertEquals("20015", limit.getResultCode());
        assertTrue(limit.getMessage(), limit.getMessage().contains("1000"));

        lee.payLimit = 500000;
        lee.paidAmount = 1;
        Recorder<IAPResult> notFirst = new Recorder<>();
        // The extra flag true, with a paid total above zero, makes the purchase fail with "20023".
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", true, notFirst);
        assertEquals("20023", failedWithDialog(notFirst, R.string.pp_pay_error_not_first).getResultCode());

        lee.payCertRequired = true;
        Recorder<IAPResult> cert = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", cert);
        // When certification is needed, a screen with the certification fragment opens; going back
        // from it ends the purchase as cancelled.
        PPActivity certScreen = nextScreen(host);
        assertTrue(certScreen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPPersonCertFragment);
        certScreen.onBackPressed();
        finished(host, certScreen);
        assertTrue(await(cert).error instanceof PPCancelException);

        // With the certified identity given, a needed certification fails at once.
        Recorder<IAPResult> byCi = new Recorder<>();
        // With an identity value and a birth date passed in, the certification requirement fails
        // with "20024" at once, with no screen.
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", false, null, "CI-X", "19900101", byCi);
        assertEquals("20024", ((PPPurchaseException) await(byCi).error).getResultCode());
    }

    @Test
    public void unfinishedPurchasesAreRetriedForTheListener() throws Exception {
        billing.payNextBuy();
        IAPResult paid = buy("chips_100").value;
        // A product owned on the store with a token the platform never issued must not appear
        // among the retried purchases.
        billing.own("inapp", "forged_item", "not-issued-by-the-platform");

        Recorder<List<IAPResult>> listener = new Recorder<>();
        ((PPPurchaseImpl) PPPurchase.Factory.getInstance()).setOnRetryPurchaseListener(listener);
        PPPurchase.Factory.getInstance().retryUnfinishedPurchase(host, null);
        List<IAPResult> retried = await(listener).value;
        // Only the paid and unfinished purchase comes back to the listener, even though the
        // callback passed is null.
        assertEquals(1, retried.size());
        assertEquals(paid.getPayId(), retried.get(0).getPayId());

        // On login, when configured.
        new PPPurchaseConfig.Builder().setUseRetryUnfinishedPurchaseOnlogin(true).build().apply();
        Recorder<List<IAPResult>> onLogin = new Recorder<>();
        ((PPPurchaseImpl) PPPurchase.Factory.getInstance()).setOnRetryPurchaseListener(onLogin);
        Recorder<com.brareno.auth.request.api.model.LoginResult> loggedIn = new Recorder<>();
        com.brareno.auth.request.api.model.LoginResult again = com.brareno.base.manager.PPGsonManager.getInstance()
                .fromJson(PlatformServer.GSON.toJson(server.login(lee)), com.brareno.auth.request.api.model.LoginResult.class);
        // Completing login with the retry option on reports the unfinished purchase to the
        // listener.
        new com.brareno.PPLoginCallback(host, loggedIn).onSuccess(again);
        assertEquals(paid.getPayId(), await(onLogin).value.get(0).getPayId());
    }

    @Test
    public void oneStorePaymentsAreVerifiedAndFinished() throws Exception {
        new PPPurchaseConfig.Builder().setStore(PPStore.TSTORE).setOnestoreAppId("OA0001").build().apply();
        Recorder<IAPResult> cancelled = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", cancelled);
        // Without payNext the ONE store plugin cancels the payment.
        assertTrue(await(cancelled).error instanceof PPCancelException);

        IapPlugin.payNext();
        Recorder<IAPResult> paid = new Recorder<>();
        PPPurchase.Factory.getInstance().purchase(host, "chips_100", paid);
        IAPResult result = await(paid).value;
        assertEquals("chips_100", result.getProductId());
        // ONE store order ids begin with "TX".
        assertTrue(result.getOrderId().startsWith("TX"));

        Recorder<List<IAPResult>> pending = new Recorder<>();
        PPPurchase.Factory.getInstance().retryUnfinishedPurchase(host, pending);
        // The paid purchase stays unfinished until finishPurchase, after which the retry finds
        // none.
        assertEquals(1, await(pending).value.size());
        Recorder<Boolean> finished = new Recorder<>();
        PPPurchase.Factory.getInstance().finishPurchase(host, result.getPayId(), finished);
        assertTrue(await(finished).value);
        Recorder<List<IAPResult>> none = new Recorder<>();
        PPPurchase.Factory.getInstance().retryUnfinishedPurchase(host, none);
        assertTrue(await(none).value.isEmpty());
    }

    @Test
    public void eachErrorCodeHasItsText() {
        // Each pair is a result code and the name of the string resource expected for it; 29104
        // and 29106 share one text.
        String[][] texts = {{"20023", "pp_pay_error_not_first"}, {"20015", "pp_pay_error_limit_exceed"},
                {"29004", "pp_pay_error_google_already_owned"}, {"20050", "pp_pay_error_verify_timeout"},
                {"29001", "pp_pay_error_verify"}, {"29003", "pp_pay_error_invalid_pay_id"},
                {"20009", "pp_pay_error_invalid_account"}, {"29101", "pp_pay_error_google_billing_unavailable"},
                {"29102", "pp_pay_error_google_item_unavailable"}, {"29103", "pp_pay_error_google_developer_error"},
                {"29104", "pp_pay_error_google_error"}, {"29105", "pp_pay_error_google_item_now_owned"},
                {"29106", "pp_pay_error_google_error"}};
        for (String[] text : texts) {
            // The resource id is looked up by name at run time, so a missing name gives 0 and
            // getString fails.
            int id = context.getResources().getIdentifier(text[1], "string", context.getPackageName());
            assertEquals(text[0], context.getString(id),
                    PPPurchaseError.getErrorToString(context, new PPPurchaseException(PPStore.GOOGLEPLAY, text[0])));
        }
        // "29002" with subscription details maps to the wrong-member subscription text.
        assertEquals(context.getString(R.string.pp_pay_error_wrong_member_subscription), PPPurchaseError.getErrorToString(context,
                new PPPurchaseException(PPStore.GOOGLEPLAY, "29002", com.brareno.purchase.model.ProductType.SUBSCRIPTION, "vip", "x", "7")));
        // A code with no text for the store gives null.
        assertNull(PPPurchaseError.getErrorToString(context, new PPPurchaseException(PPStore.TSTORE, "9999")));
    }
}
