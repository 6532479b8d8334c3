/*
 * Tests PPMember friend features with two server accounts, one of them logged in, and a fake
 * contacts provider registered under the contacts authority. Contact upload depends on the
 * READ_CONTACTS permission and the member's contactUse flag. The block screen and the dashboard
 * are driven through their views while the test waits for server-side state. Another test checks
 * that the shared list adapter and the edit field set their view state afresh when rows or fields
 * are reused. One checks the text of the invitation share intent.
 */
package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.member.model.PPAccount;
import com.brareno.member.widget.PPEditDropItem;
import com.brareno.member.widget.adapter.PPCommonAdapter;
import com.brareno.member.widget.adapter.model.PPCommonItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.platform.PlatformServer;

public class MemberFriendsTest extends MemberTestBase {

    /** The device's address book: one row per phone number. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // This number belongs to one of the server accounts; the second row's number matches
            // no account.
            cursor.addRow(new Object[]{1L, "01022223333", "Lee"});
            cursor.addRow(new Object[]{2L, "01077778888", "Stranger"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private PlatformServer.Member kim;
    private PlatformServer.Member lee;

    /**
     * Runs before each test: two accounts with phone numbers, one of them logged in, and the fake
     * provider installed.
     */
    @Before
    public void accounts() throws Exception {
        lee = server.addAccount("lee@example.com", "Lee", "secret123");
        lee.phoneNumber = "01022223333";
        kim = server.addAccount("kim@example.com", "Kim", "secret123");
        kim.phoneNumber = "01011112222";
        login(kim);
        // Registering under the system contacts authority makes contact queries through the
        // content resolver reach AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
    }

    @Test
    public void contactsAreUploadedAndFriendsCanBeBlocked() throws Exception {
        // With the permission denied, exporting contacts fails with a permission exception.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        Recorder<Long> refused = new Recorder<>();
        PPMember.Factory.getInstance().exportContacts(context, refused);
        assertTrue(await(refused).error instanceof PPPermissionException);

        Recorder<Boolean> off = new Recorder<>();
        PPMember.Factory.getInstance().checkDeviceContacts(host, off);
        // With contactUse still unset and the permission denied, the check reports false.
        assertFalse("the member does not use contact friends", await(off).value);

        // Once contactUse is on and the permission granted, the check succeeds and both provider
        // rows reach the server.
        kim.contactUse = true;
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Recorder<Boolean> on = new Recorder<>();
        PPMember.Factory.getInstance().checkDeviceContacts(host, on);
        assertTrue(await(on).value);
        assertEquals(2, kim.contacts.size());
        // The upload keeps the cursor's row order.
        assertEquals("01022223333", kim.contacts.get(0).get("number"));

        Recorder<Void> blocking = new Recorder<>();
        PPMember.Factory.getInstance().openFriendBlock(host, blocking);
        PPActivity screen = nextScreen(host);
        ListView list = screen.findViewById(R.id.pp_listview);
        until(() -> list.getAdapter().getCount() > 1);
        // The list wraps the adapter in a HeaderViewListAdapter because of its footer; unwrapping
        // gives access to the paging callback.
        PPCommonAdapter<?> rows = (PPCommonAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Runs one page-load cycle by hand; afterwards exactly one footer may remain on the list.
        rows.callback.onPrepare();
        rows.callback.onComplete();
        assertEquals("the next page's load keeps one footer", 1, list.getFooterViewsCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lee", ((TextView) row.findViewById(R.id.pp_tv_title)).getText().toString());
        // Clicking the row blocks that member on the server, and the row then shows its secondary
        // text.
        list.performItemClick(row, 0, 0);
        until(() -> kim.blocked.contains(lee.memberId));
        until(() -> View.VISIBLE == list.getAdapter().getView(0, null, list).findViewById(R.id.pp_tv_sub).getVisibility());
        screen.findViewById(R.id.pp_iv_close).performClick();
        finished(host, screen);
        // Closing the screen completes the callback without an error.
        assertNull(await(blocking).error);
    }

    @Test
    public void reusedRowsAndFieldsShowTheirOwnState() {
        PPCommonAdapter<Object> rows = new PPCommonAdapter<>(context);
        rows.add(new PPCommonItem("Lee"));
        rows.add(new PPCommonItem(server.url("/img/40x20.png"), ""));
        // A text-only item hides the image; rendering an image item into the same view must show
        // it again, so a reused row keeps no stale visibility.
        View row = rows.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.pp_image).getVisibility());
        rows.getView(1, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pp_image).getVisibility());

        ListView list = new ListView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        list.setDividerHeight(1);
        // The list is sized from its rows; after clear the height drops to 0.
        rows.setHeightBaseOnChildren(list);
        rows.clear();
        assertEquals(0, list.getLayoutParams().height);

        PPEditDropItem field = new PPEditDropItem(context, Robolectric.buildAttributeSet().build());
        field.getAutoCompleteTextView().setText("kim@example.com");
        // A disabled field hides its delete icon even while it holds text.
        field.setEnabled(false);
        assertEquals("a fixed field cannot be cleared", View.GONE, field.findViewById(R.id.pp_iv_delete).getVisibility());
    }

    @Test
    public void anInvitationIsSharedWithTheServersMessage() throws Exception {
        Recorder<Void> shared = new Recorder<>();
        // The invitation opens a chooser; its wrapped send intent carries the server's message
        // with the inviter's name and the share marker.
        PPMember.Factory.getInstance().shareInvitation(host, true, shared);
        await(shared);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Kim invites you to play Vegas Baccarat and to review it: "));
        assertTrue(text, text.contains("via=SHARE"));
    }

    @Test
    public void theDashboardShowsTheAccountAndLogsOut() throws Exception {
        // One contact is added and the login repeated before the dashboard opens.
        kim.contacts.add(java.util.Collections.singletonMap("number", (Object) "01022223333"));
        login(kim);
        Recorder<PPAccount> closed = new Recorder<>();
        PPMember.Factory.getInstance().openDashboard(host, closed);
        PPActivity screen = nextScreen(host);
        assertEquals("kim@example.com", ((TextView) screen.findViewById(R.id.pp_tv_id)).getText().toString());
        assertEquals("Kim", ((TextView) screen.findViewById(R.id.pp_tv_nickname)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.pp_tv_version)).getText().toString().contains("1.8 190122"));
        View gameFriends = screen.findViewById(R.id.pp_btn_friends_game_delete);
        // The friend section appears only after an asynchronous load.
        until(() -> screen.findViewById(R.id.pp_ll_friend).getVisibility() == View.VISIBLE);
        assertEquals("01011112222", ((TextView) screen.findViewById(R.id.pp_tv_phone)).getText().toString());
        assertTrue(gameFriends.isEnabled());
        gameFriends.performClick();
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnPositive.performClick();
        // Deleting game friends sets the server flag and disables that button, while the refresh
        // of contact friends stays enabled.
        until(() -> kim.gameFriendsDeleted);
        until(() -> !gameFriends.isEnabled());
        assertTrue("contact friends can still be refreshed", screen.findViewById(R.id.pp_btn_friends_refresh).isEnabled());

        screen.findViewById(R.id.pp_btn_logout).performClick();
        PPConfirmDialog confirm = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        // The logout confirmation names the member's nickname.
        assertEquals(screen.getString(R.string.pp_dashboard_logout_confirm, "Kim"), confirm.tvMessage.getText().toString());
        confirm.btnPositive.performClick();
        finished(host, screen);
        // The dashboard closes with an account that reports logout, and PPAuth holds no session.
        assertTrue(await(closed).value.isLogout());
        assertFalse(PPAuth.Factory.getInstance().isLogin());
    }
}
