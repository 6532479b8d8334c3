/*
 * Part of the stand-in platform server (see PlatformServer): terms pages and the guide text, the
 * help pages, the platform inspection and each app's maintenance and promotion banners, all from
 * state a test sets on the server.
 */
package stubs.platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.PlatformServer.Member;
import stubs.platform.PlatformServer.Request;
import stubs.platform.PlatformServer.Response;

import static stubs.platform.PlatformServer.ok;

final class ContentRoutes {

    private ContentRoutes() {
    }

    static void install(final PlatformServer s) {
        s.route("GET", "/resource/guide_text.json", r -> ok(s.imeiGuideText));
        // The publisher's game-service terms: logged in (POST with the member's token) or not.
        s.route(null, "/eula/9/game", r -> page("Game service terms", r, s.member(r)));
        s.route(null, "/eula/9/game/{app_id}", r -> page("Game service terms of app " + r.pathVars.get("app_id"), r, null));
        s.route(null, "/mobile/policies/terms", r -> page("Terms and policies of app " + r.param("app_id"), r, null));
        s.route(null, "/mobile/policies/terms/{kind}", r -> page("Terms: " + r.pathVars.get("kind"), r, null));
        s.route(null, "/mobile/help/nps", r -> page("Help", r, s.member(r)));
        s.route(null, "/mobile/help/nps/{category}", r -> page("Help: " + r.pathVars.get("category"), r, s.member(r)));
        s.route(null, "/notice/{name}", r -> page("Notice " + r.pathVars.get("name"), r, null));

        s.route("GET", "/inspection/status.json", r -> {
            Map<String, Object> inspection = new LinkedHashMap<>();
            inspection.put("open_yn", s.inspectionNotice != null ? "Y" : "N");
            inspection.put("noti_url", s.inspectionNotice);
            inspection.put("disable_apps", new ArrayList<>(s.inspectionExemptApps));
            inspection.put("non_kill_apps", new ArrayList<>());
            return ok(inspection);
        });
        s.route("GET", "/apps/{app_id}/maintenance_banner", r -> {
            Map<String, Object> banner = s.maintenanceBanners.get(Long.parseLong(r.pathVars.get("app_id")));
            if (banner == null) {
                banner = new LinkedHashMap<>();
                banner.put("app_banner_id", 0);
                banner.put("app_banner_cd", "NONE");
            }
            return ok(banner);
        });
        s.route("GET", "/apps/{app_id}/banners", r -> {
            List<Object> shown = new ArrayList<>();
            for (Map<String, Object> banner : s.banners) {
                Object appId = banner.get("app_id");
                Object payload = banner.get("payload");
                if (String.valueOf(appId).equals(r.pathVars.get("app_id"))
                        && (payload == null || payload.equals(r.param("payload")))) {
                    shown.add(banner);
                }
            }
            return ok(shown);
        });
    }

    /** A page that names what was asked and for whom. */
    static Response page(String title, Request r, Member member) {
        String html = "<html><body><h1>" + title + "</h1>"
                + (member == null ? "" : "<p>Member " + member.memberId + " (" + member.nickname + ")</p>")
                + "<p>" + r.params + "</p></body></html>";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
