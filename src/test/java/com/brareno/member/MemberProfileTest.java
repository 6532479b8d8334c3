/*
 * Drives a logged-in member's profile screens end to end and checks each change both in the
 * callback value and on the server's account record. Before each test, logInLee creates the
 * account and logs it in on the host. The dialog helper polls until a dialog of the wanted type is
 * showing, and the tests act on its views. Each test depends on the member already being logged
 * in.
 */
package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.member.api.model.ProfileAll;
import com.brareno.member.dialog.PPProfileAreaDialog;
import com.brareno.member.dialog.PPProfileImageDialog;
import com.brareno.member.dialog.PPProfileNicknameDialog;
import com.brareno.member.dialog.PPProfilePhoneDialog;
import com.brareno.member.widget.PPEditItem;
import com.brareno.network.exception.PPApiException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubs.platform.PlatformServer;

public class MemberProfileTest extends MemberTestBase {
    /**
     * Server-side record of the logged-in account; assertions read its fields to prove that an
     * edit was stored, not only reported.
     */
    private PlatformServer.Member lee;

    @Before
    public void logInLee() throws Exception {
        lee = server.addAccount("lee@example.com", "Lee", "secret123");
        // Set on the server so that the profile read in profileValuesAreReadByType can expect "M"
        // without editing anything first.
        lee.gender = "M";
        login(lee);
    }

    /** The newest showing dialog of that type, once there is one. */
    private <T> T dialog(Class<T> type) throws InterruptedException {
        // One-slot array because the lambda cannot assign a local variable; until retries the
        // lambda, so the slot survives between polls.
        final Object[] found = new Object[1];
        until(() -> {
            // The loop never stops early, so when several matching dialogs are showing the last
            // one in the shown list is the one kept.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void profileValuesAreReadByType() throws Exception {
        Recorder<ProfileAll> all = new Recorder<>();
        PPMember.Factory.getInstance().getProfile(all);
        assertEquals("Lee", await(all).value.getNickname());
        assertEquals("M", all.value.getGender());

        Recorder<Map<String, String>> gender = new Recorder<>();
        // A known type returns true at once, and its value arrives later through the recorder as a
        // one-entry map keyed by the type.
        assertTrue(PPMember.Factory.getInstance().getProfile("gender", gender));
        assertEquals("M", await(gender).value.get("gender"));
        Recorder<Map<String, String>> unknown = new Recorder<>();
        // An unknown type returns false, and the error is already on the recorder with no await,
        // so it is reported before the call returns.
        assertFalse(PPMember.Factory.getInstance().getProfile("shoe_size", unknown));
        assertTrue(unknown.error instanceof PPApiException);
        Recorder<Map<String, String>> unknownScreen = new Recorder<>();
        assertFalse(PPMember.Factory.getInstance().openProfile(host, "shoe_size", unknownScreen));
        assertTrue(unknownScreen.error instanceof PPApiException);
    }

    @Test
    public void nicknameAreaAndPhoneAreEditedAndStored() throws Exception {
        Recorder<Map<String, String>> nickname = new Recorder<>();
        PPMember.Factory.getInstance().openProfile(host, "nickname", nickname);
        PPProfileNicknameDialog nick = dialog(PPProfileNicknameDialog.class);
        PPEditItem edit = nick.findViewById(R.id.pp_edit_nickname);
        // A one-letter nickname, submitted with the keyboard's done action, brings up a confirm
        // dialog with the minimum-length message instead of saving.
        edit.getEdit().setText("B");
        edit.getEdit().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        PPConfirmDialog tooShort = dialog(PPConfirmDialog.class);
        assertEquals(host.getString(R.string.pp_profile_nickname_error_min), tooShort.tvMessage.getText().toString());
        // Dismissing the warning leaves the nickname dialog open, so the same field is corrected
        // and confirmed with a valid name.
        tooShort.btnPositive.performClick();
        edit.getEdit().setText("Banker");
        nick.findViewById(R.id.pp_btn_confirm).performClick();
        assertEquals("Banker", await(nickname).value.get("nickname"));
        assertEquals("Banker", lee.nickname);

        Recorder<Map<String, String>> area = new Recorder<>();
        PPMember.Factory.getInstance().openProfile(host, "area", area);
        PPProfileAreaDialog areas = dialog(PPProfileAreaDialog.class);
        GridView grid = areas.findViewById(R.id.pp_gridview);
        // The area list loads asynchronously; once its two entries are there, clicking position 1
        // replaces the grid with a sub-list.
        until(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        // The first entry of the sub-list is chosen; that completes the request with county_name
        // "Haeundae" and stores county 201 on the server.
        until(() -> "Haeundae".equals(((com.brareno.member.api.model.AreaItem) grid.getAdapter().getItem(0)).getName()));
        grid.performItemClick(null, 0, 0);
        assertEquals("Haeundae", await(area).value.get("county_name"));
        assertEquals(201, lee.countySrl);

        Recorder<Map<String, String>> phone = new Recorder<>();
        PPMember.Factory.getInstance().openProfile(host, "phone", phone);
        PPProfilePhoneDialog phoneDialog = dialog(PPProfilePhoneDialog.class);
        ((PPEditItem) phoneDialog.findViewById(R.id.pp_edit_phone)).getEdit().setText("01099998888");
        phoneDialog.findViewById(R.id.pp_btn_send).performClick();
        // Sending records the code per number on the server, and the code row becomes visible only
        // after that answer.
        until(() -> server.sentCodes.containsKey("01099998888"));
        until(() -> phoneDialog.findViewById(R.id.pp_ll_code).getVisibility() == android.view.View.VISIBLE);
        ((PPEditItem) phoneDialog.findViewById(R.id.pp_edit_code)).getEdit().setText("000000");
        phoneDialog.findViewById(R.id.pp_btn_confirm).performClick();
        until(() -> phoneDialog.findViewById(R.id.pp_ll_code_warn).getVisibility() == android.view.View.VISIBLE);
        ((PPEditItem) phoneDialog.findViewById(R.id.pp_edit_code)).getEdit().setText(server.sentCodes.get("01099998888"));
        phoneDialog.findViewById(R.id.pp_btn_confirm).performClick();
        assertEquals("01099998888", await(phone).value.get("phone_number"));
        assertEquals("01099998888", lee.phoneNumber);
    }

    @Test
    public void aPresetOrAnAlbumPictureBecomesTheProfileImage() throws Exception {
        Recorder<String> preset = new Recorder<>();
        PPMember.Factory.getInstance().openProfileImage(host, true, "No access", preset);
        PPProfileImageDialog images = dialog(PPProfileImageDialog.class);
        GridView grid = images.findViewById(R.id.pp_gridview);
        // Six preset pictures; clicking position 2 yields preset file 3, as the names are counted
        // from one.
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        assertEquals(server.url("/img/preset/3.png"), await(preset).value);
        assertEquals(server.url("/img/preset/3.png"), lee.profileImgUrl);

        // From the album: the picture is cropped to a square thumbnail and uploaded.
        new PPMemberConfig.Builder().setEnableCameraGalleryProfile(true).build().apply();
        installGallery();

        Recorder<String> album = new Recorder<>();
        PPMember.Factory.getInstance().openProfileImage(host, true, "No access", album);
        images = dialog(PPProfileImageDialog.class);
        images.findViewById(R.id.pp_ll_album).performClick();
        // Clicking the album opens an SDK screen, which in turn starts the picker for a result.
        PPActivity chooser = nextScreen(host);
        Intent picking = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picking.getAction());
        File photo = new File(context.getCacheDir(), "photo.png");
        // A 300×200 picture filled with one color, so a square crop of any part must still show
        // that color in its center.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is a file URI; once the SDK screen finishes, its result goes back to
        // the host, and only then does the callback get the URL.
        shadowOf(chooser).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        finished(host, chooser);
        String url = await(album).value;
        // The uploaded file name starts with the member id followed by "-" and ends in .png.
        assertTrue(url, url.startsWith(server.url("/img/profile/" + lee.memberId + "-")) && url.endsWith(".png"));
        assertEquals(url, lee.profileImgUrl);
        java.awt.image.BufferedImage served = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(fetch(url, null)));
        assertEquals("the square thumbnail is served whole", served.getWidth(), served.getHeight());
        // Alpha is masked off so that only the RGB value is compared.
        assertEquals(0x336699, served.getRGB(served.getWidth() / 2, served.getHeight() / 2) & 0xFFFFFF);
    }
}
