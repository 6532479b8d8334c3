/*
 * Tests PPMember account flows that depend on the CI value the stub server keeps for each member:
 * merging a guest into the account with the same CI, certifying an account, and deleting a guest.
 * guest() creates and logs in an anonymous member with a chosen CI, so a test can start from a
 * guest session. Screens are driven through view ids and confirm dialogs. Outcomes are read from
 * Recorder callbacks, PPAuth and the server's member map.
 */
package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.member.fragment.PPPasswordResetFragment;
import com.brareno.member.fragment.transform.PPMergeTransformFragment;
import com.brareno.member.helper.PPCiHelper;
import com.brareno.member.model.PPAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.platform.PlatformServer;

public class MemberAccountTest extends MemberTestBase {

    /**
     * Creates a member with no email, marks it anonymous, gives it the CI (null allowed) and logs
     * it in.
     */
    private PlatformServer.Member guest(String ci) {
        PlatformServer.Member guest = server.addMember(null, "Guest");
        guest.anonymousYn = "Y";
        guest.ci = ci;
        login(guest);
        return guest;
    }

    @Test
    public void aGuestMergesIntoItsAccountAfterResettingThePassword() throws Exception {
        guest("CI-7");
        PlatformServer.Member kim = server.addAccount("kim@example.com", "Kim", "forgotten1");
        // Giving the account the guest's CI makes it the account the merge screen resolves to.
        kim.ci = "CI-7";

        Recorder<PPAccount> merged = new Recorder<>();
        PPMember.Factory.getInstance().merge(host, merged);
        PPActivity screen = nextScreen(host);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPMergeTransformFragment);
        assertEquals(screen.getString(R.string.pp_login_approve_exceeded_count_guide, 1, 3),
                ((TextView) screen.findViewById(R.id.pp_tv_approve_exceeded_guide)).getText().toString());

        type(screen, R.id.pp_edit_id, "kim@example.com");
        // Tapping reset swaps the fragment inside the same screen; the id typed so far is expected
        // to carry over.
        screen.findViewById(R.id.pp_tv_reset_pw).performClick();
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPPasswordResetFragment);
        assertEquals("the chosen id comes along", "kim@example.com",
                ((com.brareno.member.widget.PPEditDropItem) screen.findViewById(R.id.pp_edit_id)).getEditValue());
        type(screen, R.id.pp_edit_pass, "remember2");
        // The confirmation differs from the new password, so the click raises a mismatch dialog
        // instead of submitting.
        type(screen, R.id.pp_edit_pass_confirm, "remember3");
        screen.findViewById(R.id.pp_btn_login).performClick();
        PPConfirmDialog mismatch = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pp_reset_error_password_confirm), mismatch.tvMessage.getText().toString());
        mismatch.btnPositive.performClick();
        type(screen, R.id.pp_edit_pass_confirm, "remember2");
        // With both fields equal the reset submits, the merge finishes and the screen closes.
        screen.findViewById(R.id.pp_btn_login).performClick();
        finished(host, screen);

        PPAccount account = await(merged).value;
        assertEquals(kim.memberId, account.getLoginResult().getMember().getMemberId());
        assertEquals(kim.memberId, PPAuth.Factory.getInstance().getLoginMember().getMemberId());
        // The server now accepts the new password for the merged account.
        assertTrue("the new password works", server.checkPassword(kim, "remember2"));
    }

    @Test
    public void certifyingTheAccount() throws Exception {
        PlatformServer.Member lee = server.addAccount("lee@example.com", "Lee", "secret123");
        lee.ci = "CI-1";
        login(lee);
        Recorder<PPAccount> valid = new Recorder<>();
        PPMember.Factory.getInstance().certifyValidAccount(host, "EVENT", valid);
        PPAccount unchanged = await(valid).value;
        // For an account that is already valid, certifying returns an account with no login result
        // and no logout.
        assertNull(unchanged.getLoginResult());
        assertFalse(unchanged.isLogout());
        assertTrue(PPCiHelper.isValidAccount());

        // A guest whose identity already has every account it may have is asked to pick one.
        for (int i = 0; i < 3; i++) {
            server.addAccount("id" + i + "@example.com", "Id" + i, "secret123").ci = "CI-9";
        }
        guest("CI-9");
        Recorder<PPAccount> exceeded = new Recorder<>();
        PPMember.Factory.getInstance().certifyValidAccount(host, null, exceeded);
        until(() -> ShadowDialog.getLatestDialog() instanceof PPConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
        PPConfirmDialog ask = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        // The message is the two strings concatenated, the exceeded notice followed by the merge
        // prompt.
        assertEquals(host.getString(R.string.pp_auth_member_exceeded) + host.getString(R.string.pp_auth_merge_member),
                ask.tvMessage.getText().toString());
        ask.btnNegative.performClick();
        // Declining the dialog ends the certification with a cancel exception.
        assertTrue(await(exceeded).error instanceof PPCancelException);
    }

    @Test
    public void aGuestAccountIsDeletedAfterConfirming() throws Exception {
        Recorder<Boolean> notGuest = new Recorder<>();
        login(server.addAccount("lee@example.com", "Lee", "secret123"));
        // Deleting a guest is refused with an error while a non-guest account is logged in.
        PPMember.Factory.getInstance().unregisterAnonymous(host, notGuest);
        assertTrue(notGuest.error != null);

        PlatformServer.Member guest = guest(null);
        // Adding this app to the guest gives the deletion screen one app to list.
        guest.apps.add(APP_ID);
        Recorder<Boolean> deleted = new Recorder<>();
        PPMember.Factory.getInstance().unregisterAnonymous(host, deleted);
        PPActivity screen = nextScreen(host);
        TextView title = screen.findViewById(R.id.pp_tv_list_title);
        // The list title is filled only after the load, so the test waits for the count of 1.
        until(() -> title.getText().toString().equals(screen.getString(R.string.pp_unregister_list, 1)));
        screen.findViewById(R.id.pp_btn_confirm).performClick();
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnPositive.performClick();
        finished(host, screen);
        assertTrue(await(deleted).value);
        assertFalse(PPAuth.Factory.getInstance().isLogin());
        // The deletion ends the session and removes the member from the server.
        assertFalse(server.members.containsKey(guest.memberId));
    }
}
