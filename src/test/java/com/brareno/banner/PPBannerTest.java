/*
 * Checks the banner flows that PPBanner opens on top of a host activity. checkMaintenanceBanner
 * succeeds when nothing is posted. Otherwise it shows a notice screen and fails with a message
 * naming which notice was shown, the game's or the platform's. Promotion banners appear one after
 * another on a single screen and can be hidden for some days, and a banner with a payload appears
 * only when that payload is asked for. banner builds the server's JSON for one banner; nextScreen,
 * finished and nextStarted are inherited from MemberTestBase.
 */
package com.brareno.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.member.MemberTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.LinkedHashMap;
import java.util.Map;

public class PPBannerTest extends MemberTestBase {

    /**
     * Builds one banner in the server's format, with image, notice and link addresses all keyed by
     * the id. As used below, type IMG gives an image banner and HTML gives a web page loaded from
     * html_url.
     */
    private Map<String, Object> banner(long id, String type, long hideDays) {
        Map<String, Object> banner = new LinkedHashMap<>();
        banner.put("app_id", APP_ID);
        banner.put("app_banner_id", id);
        banner.put("app_banner_cd", type);
        banner.put("img_url", server.url("/img/40x20.png"));
        banner.put("html_url", server.url("/notice/" + id));
        banner.put("link_url", server.url("/event/" + id));
        banner.put("hide_days", hideDays);
        banner.put("single_yn", "N");
        banner.put("inner_web_view_yn", "N");
        return banner;
    }

    @After
    public void noKills() {
        // ShadowProcess only records kills, so they are cleared between tests.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void maintenanceNoticesEndInFailure() throws Exception {
        Recorder<Void> open = new Recorder<>();
        PPBanner.Factory.getInstance().checkMaintenanceBanner(host, open);
        // With nothing posted, the check succeeds.
        assertTrue(await(open).events.contains("success"));

        // With no game notice, the platform inspection is still checked.
        server.inspectionNotice = server.url("/notice/inspection");
        Recorder<Void> inspected = new Recorder<>();
        PPBanner.Factory.getInstance().checkMaintenanceBanner(host, inspected);
        PPActivity platformNotice = nextScreen(host);
        platformNotice.findViewById(R.id.pp_btn_web_close).performClick();
        // finished passes the closed screen's result back, so the callback fails with the platform
        // notice's message.
        finished(host, platformNotice);
        assertEquals("PP Maintenance Banner", ((PPException) await(inspected).error).getErrorMsg());
        server.inspectionNotice = null;

        // A game banner with id 77 makes the notice screen load /notice/77.
        server.maintenanceBanners.put(APP_ID, banner(77, "HTML", 0));
        Recorder<Void> game = new Recorder<>();
        PPBanner.Factory.getInstance().checkMaintenanceBanner(host, game);
        PPActivity notice = nextScreen(host);
        assertEquals(server.url("/notice/77"), shadowOf((WebView) notice.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        notice.findViewById(R.id.pp_btn_web_close).performClick();
        finished(host, notice);
        assertEquals("Game Maintenance Banner", ((PPException) await(game).error).getErrorMsg());

        // When the game's check fails, the platform inspection decides, and closing it ends the app.
        server.maintenanceBanners.clear();
        // The maintenance-banner route now answers with a 500 error, so the game check fails and
        // the platform inspection decides the outcome.
        server.route("GET", "/apps/{app_id}/maintenance_banner", r -> stubs.platform.PlatformServer.error("500", "down", null));
        server.inspectionNotice = server.url("/notice/inspection");
        Recorder<Void> platform = new Recorder<>();
        PPBanner.Factory.getInstance().checkMaintenanceBanner(host, platform);
        PPActivity inspection = nextScreen(host);
        // This notice uses the close-only web fragment, and closing it kills the process as well
        // as failing the callback.
        assertTrue(inspection.getSupportFragmentManager().findFragmentById(R.id.pp_container).getClass() == PPWebCloseFragment.class);
        inspection.findViewById(R.id.pp_btn_web_close).performClick();
        finished(host, inspection);
        assertEquals("PP Maintenance Banner", ((PPException) await(platform).error).getErrorMsg());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void promotionBannersShowOneByOneAndCanBeHidden() throws Exception {
        // Banner 1 is an image with hide_days 1 and banner 2 an HTML page with hide_days 3; they
        // are shown in that order.
        server.banners.add(banner(1, "IMG", 1));
        server.banners.add(banner(2, "HTML", 3));
        Recorder<Void> shown = new Recorder<>();
        PPBanner.Factory.getInstance().openPromotionBanner(host, null, shown);
        PPActivity screen = nextScreen(host);
        View image = screen.findViewById(R.id.pp_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Tapping the image opens its link_url through an ACTION_VIEW intent.
        image.performClick();
        Intent link = nextStarted(host, Intent.ACTION_VIEW);
        assertEquals(server.url("/event/1"), link.getDataString());
        CheckBox hide = screen.findViewById(R.id.pp_cb_today_hide);
        assertEquals(screen.getString(R.string.pp_banner_hide_today), hide.getText().toString());
        // Checking the box before closing keeps banner 1 away on later calls today.
        hide.setChecked(true);
        screen.findViewById(R.id.pp_btn_web_close).performClick();
        // After closing, the same checkbox shows banner 2's three-day label, so one screen is
        // reused for the next banner.
        assertEquals(screen.getString(R.string.pp_banner_hide_n_day, 3L), hide.getText().toString());
        assertEquals(server.url("/notice/2"), shadowOf((WebView) screen.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        screen.findViewById(R.id.pp_btn_web_close).performClick();
        finished(host, screen);
        assertTrue(await(shown).events.contains("success"));

        // The hidden banner stays away today; a single banner is shown alone.
        Map<String, Object> single = banner(3, "HTML", 0);
        single.put("single_yn", "Y");
        single.put("payload", "lobby");
        server.banners.add(single);
        Recorder<Void> again = new Recorder<>();
        PPBanner.Factory.getInstance().openPromotionBanner(host, null, again);
        screen = nextScreen(host);
        // Banner 1 is hidden and banner 3 is not picked without a payload, so banner 2 comes
        // first.
        assertEquals(server.url("/notice/2"), shadowOf((WebView) screen.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        Recorder<Void> lobby = new Recorder<>();
        // Asking for the "lobby" payload shows banner 3.
        PPBanner.Factory.getInstance().openPromotionBanner(host, "lobby", lobby);
        screen = nextScreen(host);
        assertEquals(server.url("/notice/3"), shadowOf((WebView) screen.findViewById(R.id.pp_webView)).getLastLoadedUrl());
        screen.findViewById(R.id.pp_btn_web_close).performClick();
        finished(host, screen);
        assertTrue(await(lobby).events.contains("success"));
    }
}
