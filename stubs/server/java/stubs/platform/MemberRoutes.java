/*
 * Part of the stand-in platform server (see PlatformServer): the member routes over in-memory
 * accounts. Registration stores a salted password hash; a login checks it, counts wrong
 * passwords (three ask for a captcha) and asks to link the game to an account that plays other
 * games; a device with no account gets a guest bound to its udid; SNS identities link to
 * accounts; profile values, areas, phone codes, contacts and friends are stored and read back.
 */
package stubs.platform;

import com.facebook.AccessToken;
import com.google.gson.reflect.TypeToken;
import com.nhn.android.naverlogin.OAuthLogin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import stubs.platform.PlatformServer.Member;
import stubs.platform.PlatformServer.Request;
import stubs.platform.PlatformServer.Response;

import static stubs.platform.PlatformServer.error;
import static stubs.platform.PlatformServer.ok;

final class MemberRoutes {
    static final int WRONG_PASSWORDS_FOR_CAPTCHA = 3;
    static final int IDS_PER_IDENTITY = 3;

    /** Districts (depth 1, code 0) and their counties (depth 2, code = district srl). */
    static final long[][] AREAS = {{1, 0}, {2, 0}, {101, 1}, {102, 1}, {201, 2}, {202, 2}};
    static final String[] AREA_NAMES = {"Seoul", "Busan", "Gangnam", "Mapo", "Haeundae", "Suyeong"};

    private MemberRoutes() {
    }

    static void install(final PlatformServer s) {
        final Map<String, Long> loginCodes = new ConcurrentHashMap<>();
        final Map<String, Long> resetTokens = new ConcurrentHashMap<>();
        final Map<Long, String> phoneCodes = new ConcurrentHashMap<>();
        final Map<Long, String> pendingPhones = new ConcurrentHashMap<>();
        final Map<String, byte[]> images = new ConcurrentHashMap<>();

        // --- logins -------------------------------------------------------------------------
        s.route("POST", "/device/used/2", r -> {
            Map<String, Object> used = new LinkedHashMap<>();
            used.put("used", device(s, r) != null ? "Y" : "N");
            return ok(used);
        });
        s.route("POST", "/accounts/2/auto_login", r -> {
            Member member = r.param("check_token") == null ? null : s.sessions.get(r.param("check_token"));
            member = member != null ? member : device(s, r);
            if (member == null) {
                member = s.addMember(null, "Guest" + (s.members.size() + 1));
                member.anonymousYn = "Y";
                member.regPath = "GUEST";
                member.udid = r.param("udid");
            }
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/extern_auto_login", r -> {
            String key = "extern:" + r.param("extern_user_srl");
            Member member = bySns(s, "extern", key);
            if (member == null) {
                member = s.addMember(null, r.param("extern_nickname"));
                member.regPath = "EXTERN";
                member.profileImgUrl = r.param("extern_profile_img_url");
                member.sns.put("extern", key);
            }
            member.udid = r.param("udid");
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/3/login", r -> passwordLogin(s, r, false, null));
        s.route("POST", "/accounts/captcha_login", r -> passwordLogin(s, r, false, captchaOf(s, r.param("email"))));
        s.route("POST", "/accounts/2/merge", r -> passwordLogin(s, r, true, null));
        s.route("GET", "/accounts/captcha", r -> {
            String text = Integer.toString(100000 + new java.util.Random().nextInt(900000));
            s.captchas.put(r.param("email"), text);
            return textImage(text);
        });
        s.route("GET", "/accounts/2/email/check", r -> byEmail(s, r.param("email")) == null ? ok("AVAILABLE")
                : error("141", "Duplicated e-mail", "This e-mail already has an account."));
        s.route("POST", "/accounts/2/register", r -> {
            if (byEmail(s, r.param("email")) != null) {
                return error("141", "This e-mail already has an account", "This e-mail already has an account.");
            }
            if (!"Y".equals(r.param("agree_mobile_service_yn")) || !"Y".equals(r.param("agree_privacy_yn"))) {
                return error("121", "The required terms were not agreed", null);
            }
            Member member = s.addMember(r.param("email"), r.param("email").split("@")[0]);
            member.passwordHash = hash(member, r.param("passwd"));
            member.terms.put("mobile_service", r.param("agree_mobile_service_yn"));
            member.terms.put("privacy", r.param("agree_privacy_yn"));
            member.terms.put("pmang", r.param("agree_pmang_yn"));
            member.terms.put("ad_terms", r.param("ad_terms_agree_yn"));
            member.terms.put("ad_night", r.param("ad_night_yn"));
            member.terms.put("ad_terms_dt", System.currentTimeMillis());
            // The device's guest progress moves to the new account.
            List<Object> merged = new ArrayList<>();
            Member guest = device(s, r);
            if (guest != null && "Y".equals(guest.anonymousYn)) {
                member.apps.addAll(guest.apps);
                merged.addAll(apps(s, guest));
                s.members.remove(guest.memberId);
            }
            member.udid = r.param("udid");
            return enter(s, r, member, merged);
        });

        // --- SNS ----------------------------------------------------------------------------
        s.route("POST", "/accounts/sns/gpmoauth/authorize", r -> {
            String provider = r.param("provider");
            String key = snsKey(r);
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("provider", provider);
            value.put("provider_access_token", r.param("provider_access_token"));
            value.put("provider_refresh_token", r.param("provider_refresh_token"));
            value.put("offline", r.param("offline"));
            Member linked = bySns(s, provider, key);
            Member device = device(s, r);
            String email = snsEmail(r);
            Member sameEmail = email == null ? null : byEmail(s, email);
            if (linked != null) {
                String code = UUID.randomUUID().toString();
                loginCodes.put(code, linked.memberId);
                value.put("mode", "login");
                value.put("code", code);
                value.put("account_srl", String.valueOf(linked.memberId));
            } else if (sameEmail != null) {
                value.put("mode", "dupemail");
                value.put("account_srl", String.valueOf(sameEmail.memberId));
                value.put("userid", email);
            } else if (device != null && !"Y".equals(device.anonymousYn) && !device.sns.containsKey(provider)) {
                value.put("mode", "setsso");
                value.put("account_srl", String.valueOf(device.memberId));
            } else {
                value.put("mode", "register");
            }
            return ok(value);
        });
        s.route("POST", "/accounts/login/code", r -> {
            Long memberId = loginCodes.get(r.param("code"));
            if (memberId == null || !memberId.toString().equals(r.param("account_srl"))) {
                return error("110", "The login code is not valid", null);
            }
            Member member = s.members.get(memberId);
            Response merge = mergeRequired(s, r, member, "Y".equals(r.param("merge_yn")));
            if (merge != null) {
                return merge;
            }
            loginCodes.remove(r.param("code"));
            member.udid = r.param("udid");
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/sns/login/sso", r -> {
            Member member = s.members.get(Long.parseLong(r.param("username")));
            if (member == null || member.passwordHash == null || !member.passwordHash.equals(hash(member, r.param("passwd")))) {
                return error("110", "Wrong password", "The password is not correct.");
            }
            Response merge = mergeRequired(s, r, member, "Y".equals(r.param("merge_yn")));
            if (merge != null) {
                return merge;
            }
            member.sns.put(r.param("provider"), snsKey(r));
            member.udid = r.param("udid");
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/sns/register", r -> {
            String provider = r.param("provider");
            if (bySns(s, provider, snsKey(r)) != null) {
                return error("140", "This account is already registered", null);
            }
            String email = snsEmail(r);
            Member member = s.addMember("Y".equals(r.param("is_force")) || email == null || byEmail(s, email) != null ? null : email,
                    provider + "user" + (s.members.size() + 1));
            member.regPath = provider.toUpperCase();
            member.sns.put(provider, snsKey(r));
            member.udid = r.param("udid");
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/sns/ssotoken", r -> {
            Member member = device(s, r);
            if (member == null || "Y".equals(member.anonymousYn)) {
                return error("110", "No account on this device", null);
            }
            member.sns.put(r.param("provider"), snsKey(r));
            return enter(s, r, member, new ArrayList<>());
        });

        // --- global logins -----------------------------------------------------------------
        s.route("POST", "/accounts/guest_login", r -> {
            Long guestId = s.guests.get(r.param("udid"));
            Member guest = guestId == null ? null : s.members.get(guestId);
            if (guest == null) {
                guest = s.addMember(null, "Guest" + (s.members.size() + 1));
                guest.anonymousYn = "Y";
                guest.regPath = "GUEST";
                s.guests.put(r.param("udid"), guest.memberId);
            }
            guest.udid = r.param("udid");
            return enter(s, r, guest, new ArrayList<>());
        });
        s.route("POST", "/accounts/member_choice", r -> withMember(s, r, m -> {
            Member chosen = s.members.get(Long.parseLong(r.param("member_id")));
            if (chosen == null || chosen.ci == null || !chosen.ci.equals(m.ci)) {
                return error("110", "Not a member linked to your identity", "Choose one of your own accounts.");
            }
            chosen.udid = m.udid;
            return enter(s, r, chosen, new ArrayList<>());
        }));
        s.route("POST", "/accounts/token_login", r -> {
            Member member = r.param("access_token") == null ? null : s.sessions.get(r.param("access_token"));
            if (member == null) {
                return error("120", "Invalid access token", null);
            }
            return enter(s, r, member, new ArrayList<>());
        });
        s.route("POST", "/accounts/unregister", r -> withMember(s, r, m -> {
            s.sessions.values().removeIf(x -> x == m);
            s.guests.values().remove(m.memberId);
            s.members.remove(m.memberId);
            return ok(true);
        }));
        s.route("POST", "/accounts/sns/revoke", r -> withMember(s, r, m -> {
            if (r.param("provider") == null) {
                m.sns.clear();
            } else {
                // An external platform's code names no SNS link: its link is the external one.
                m.sns.remove(m.sns.containsKey(r.param("provider")) ? r.param("provider") : "extern");
            }
            s.sessions.values().removeIf(x -> x == m);
            return ok(true);
        }));
        s.route("POST", "/tracking/event", r -> {
            s.trackingEvents.add(r.param("category") + "/" + r.param("action") + " from " + r.param("udid"));
            return ok(true);
        });

        // --- session and account ------------------------------------------------------------
        s.route("POST", "/accounts/logout", r -> withMember(s, r, m -> {
            s.sessions.values().removeIf(x -> x == m);
            return ok(true);
        }));
        s.route("POST", "/accounts/unregister/1/anonymous", r -> withMember(s, r, m -> {
            if (!"Y".equals(m.anonymousYn)) {
                return error("121", "Only a guest account can be deleted here", null);
            }
            s.sessions.values().removeIf(x -> x == m);
            s.members.remove(m.memberId);
            return ok(true);
        }));
        s.route("GET", "/members/@self", r -> withMember(s, r, m -> ok(m.toJson())));
        s.route("GET", "/members/{member_id}/apps", r -> withMember(s, r, m -> {
            Member of = "@self".equals(r.pathVars.get("member_id")) ? m : s.members.get(Long.parseLong(r.pathVars.get("member_id")));
            return ok(page(apps(s, of), r));
        }));
        s.route("POST", "/members/pmang/authids/v2", r -> withMember(s, r, m -> {
            List<Object> ids = new ArrayList<>();
            if (m.ci != null) {
                for (Member other : s.members.values()) {
                    if (m.ci.equals(other.ci) && !"Y".equals(other.anonymousYn)) {
                        Map<String, Object> id = new LinkedHashMap<>();
                        id.put("sns_cd", other.passwordHash != null ? "PMANG" : other.regPath);
                        id.put("pmang_id", other.email);
                        id.put("account_srl", other.memberId);
                        ids.add(id);
                    }
                }
            }
            String token = UUID.randomUUID().toString();
            resetTokens.put(token, m.memberId);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("require_adult_auth", m.ci == null);
            info.put("ci_status", "Y".equals(m.anonymousYn) ? "GUEST" : "OK");
            info.put("pmangid_limit", ids.size() >= IDS_PER_IDENTITY);
            info.put("pmangids", ids);
            info.put("limit_count", IDS_PER_IDENTITY);
            info.put("token", token);
            return ok(info);
        }));
        s.route("POST", "/accounts/reset_password", r -> withMember(s, r, m -> {
            Long owner = resetTokens.remove(r.param("token"));
            Member target = byEmail(s, r.param("email"));
            if (owner == null || target == null || m.ci == null || !m.ci.equals(target.ci)) {
                return error("107", "The reset token is not valid", null);
            }
            target.passwordHash = hash(target, r.param("passwd"));
            target.wrongPasswords = 0;
            return ok(true);
        }));

        // --- profile ------------------------------------------------------------------------
        s.route("GET", "/members/profile/selectAll", r -> withMember(s, r, m -> {
            Map<String, Object> all = new LinkedHashMap<>();
            all.put("nickname", m.nickname);
            all.put("gender", m.gender);
            all.put("profile_img_url", m.profileImgUrl);
            all.put("district_name", areaName(m.districtSrl));
            all.put("county_name", areaName(m.countySrl));
            all.put("phone_number", m.phoneNumber);
            return ok(all);
        }));
        s.route("GET", "/members/profile/nickname/select", r -> withMember(s, r, m -> ok(one("nickname", m.nickname))));
        s.route("POST", "/members/profile/nickname/update", r -> withMember(s, r, m -> {
            String nickname = r.param("nickname") == null ? "" : r.param("nickname").trim();
            if (nickname.length() < 2 || nickname.length() > 12) {
                return error("121", "A nickname has 2 to 12 characters", "A nickname has 2 to 12 characters.");
            }
            m.nickname = nickname;
            return ok(true);
        }));
        s.route("GET", "/members/profile/gender/select", r -> withMember(s, r, m -> ok(one("gender", m.gender))));
        s.route("POST", "/members/profile/gender/update", r -> withMember(s, r, m -> {
            if (!"M".equals(r.param("gender")) && !"F".equals(r.param("gender"))) {
                return error("121", "gender is M or F", null);
            }
            m.gender = r.param("gender");
            return ok(true);
        }));
        s.route("GET", "/members/profile/geo/list", r -> withMember(s, r, m -> {
            List<Object> list = new ArrayList<>();
            long parent = "1".equals(r.param("depth")) ? 0 : Long.parseLong(r.param("code"));
            for (int i = 0; i < AREAS.length; i++) {
                if (AREAS[i][1] == parent) {
                    Map<String, Object> area = new LinkedHashMap<>();
                    area.put("srl", AREAS[i][0]);
                    area.put("name", AREA_NAMES[i]);
                    list.add(area);
                }
            }
            return ok(list);
        }));
        s.route("GET", "/members/profile/geo/select", r -> withMember(s, r, m -> {
            Map<String, Object> area = new LinkedHashMap<>();
            area.put("district_srl", m.districtSrl);
            area.put("district_name", areaName(m.districtSrl));
            area.put("county_srl", m.countySrl);
            area.put("county_name", areaName(m.countySrl));
            return ok(area);
        }));
        s.route("POST", "/members/profile/geo/update", r -> withMember(s, r, m -> {
            long district = Long.parseLong(r.param("district_srl"));
            long county = Long.parseLong(r.param("county_srl"));
            if (areaName(district) == null || (county != 0 && parentOf(county) != district)) {
                return error("121", "No such area", null);
            }
            m.districtSrl = district;
            m.countySrl = county;
            return ok(true);
        }));
        s.route("GET", "/members/profile/imgs", r -> {
            List<Object> presets = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                presets.add(s.url("/img/preset/" + i + ".png"));
            }
            return ok(presets);
        });
        s.route("GET", "/img/preset/{n}.png", r -> colourImage(Integer.parseInt(r.pathVars.get("n"))));
        s.route("POST", "/members/profile/img/url", r -> withMember(s, r, m -> {
            m.profileImgUrl = r.param("url");
            return ok(true);
        }));
        s.route("POST", "/accounts/profile/2/update", r -> withMember(s, r, m -> {
            Map<String, Object> file = r.parts.get("file");
            if (file == null || r.param("format") == null) {
                return error("121", "file and format are required", null);
            }
            String name = m.memberId + "-" + UUID.randomUUID() + "." + r.param("format").toLowerCase();
            images.put(name, (byte[]) file.get("bytes"));
            m.profileImgUrl = s.url("/img/profile/" + name);
            return ok(one("profile_img_url", m.profileImgUrl));
        }));
        s.route("GET", "/img/profile/{name}", r -> images.containsKey(r.pathVars.get("name"))
                ? new Response(200, "image/" + (r.pathVars.get("name").endsWith("png") ? "png" : "jpeg"), images.get(r.pathVars.get("name")))
                : new Response(404, "text/plain", new byte[0]));

        // --- terms ---------------------------------------------------------------------------
        s.route("POST", "/eula/3/status", r -> withMember(s, r, m -> {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("mobile_service_eula_yn", m.terms.getOrDefault("mobile_service", "N"));
            status.put("privacy_eula_yn", m.terms.getOrDefault("privacy", "N"));
            status.put("pmang_eula_yn", m.terms.getOrDefault("pmang", "N"));
            status.put("ad_terms_agree_yn", m.terms.getOrDefault("ad_terms", "N"));
            status.put("ad_night_agree_yn", m.terms.getOrDefault("ad_night", "N"));
            status.put("ad_terms_agree_dt", m.terms.get("ad_terms_dt"));
            return ok(status);
        }));
        s.route("POST", "/eula/{appId}/agree", r -> withMember(s, r, m -> {
            m.terms.put("ad_terms", r.param("ad_terms_agree_yn"));
            m.terms.put("ad_night", r.param("ad_night_agree_yn"));
            m.terms.put("ad_terms_dt", System.currentTimeMillis());
            return ok(true);
        }));

        // --- phone, contacts and friends ----------------------------------------------------
        s.route("GET", "/contact/phone/auth_code", r -> withMember(s, r, m -> {
            String code = Integer.toString(100000 + new java.util.Random().nextInt(900000));
            phoneCodes.put(m.memberId, code);
            pendingPhones.put(m.memberId, r.param("phone_number"));
            s.sentCodes.put(r.param("phone_number"), code);
            return ok(true);
        }));
        s.route("POST", "/contact/phone/verify_auth_code", r -> withMember(s, r, m -> {
            if (r.param("code") == null || !r.param("code").equals(phoneCodes.get(m.memberId))) {
                return ok(0);
            }
            phoneCodes.remove(m.memberId);
            m.phoneNumber = pendingPhones.remove(m.memberId);
            return ok(1);
        }));
        s.route("POST", "/contact/import", r -> withMember(s, r, m -> {
            if (!"true".equals(r.param("upload"))) {
                return ok(0L);
            }
            byte[] data = Base64.getDecoder().decode(r.param("data"));
            String json = new String(readGzip(data), StandardCharsets.UTF_8);
            Map<String, Object> entry = PlatformServer.GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
            m.contacts.clear();
            for (Object contact : (List<?>) entry.get("contacts")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> c = (Map<String, Object>) contact;
                m.contacts.add(c);
            }
            m.contactRefreshDt = System.currentTimeMillis();
            m.contactFriendsDeleted = false;
            return ok((long) m.contacts.size());
        }));
        s.route("POST", "/contact/friends/listAll", r -> withMember(s, r, m -> ok(page(contactFriends(s, m), r))));
        s.route("GET", "/contact/use_friend_mapping/status", r -> withMember(s, r, m -> ok(m.contactUse)));
        s.route("POST", "/contact/phone/register/udid", r -> withMember(s, r, m -> {
            m.contactUse = "true".equals(r.param("use_yn"));
            return ok(true);
        }));
        s.route("GET", "/contact/friends/{member_id}/setBlock", r -> withMember(s, r, m -> {
            long friend = Long.parseLong(r.pathVars.get("member_id"));
            if ("true".equals(r.param("block"))) {
                m.blocked.add(friend);
            } else {
                m.blocked.remove(friend);
            }
            return ok(true);
        }));
        s.route("GET", "/friends/check", r -> withMember(s, r, m -> {
            Map<String, Object> check = new LinkedHashMap<>();
            check.put("exist_contact_friends", !contactFriends(s, m).isEmpty());
            check.put("exist_pp_friends", !m.gameFriendsDeleted && !contactFriends(s, m).isEmpty());
            return ok(check);
        }));
        s.route("POST", "/friends/delete", r -> withMember(s, r, m -> {
            if ("true".equals(r.param("delete_pp"))) {
                m.gameFriendsDeleted = true;
            }
            if ("true".equals(r.param("delete_contact"))) {
                m.contactFriendsDeleted = true;
            }
            return ok(true);
        }));
        s.route("POST", "/contact/friends/restore", r -> withMember(s, r, m -> {
            m.contactFriendsDeleted = false;
            return ok(true);
        }));
        s.route("GET", "/accounts/sns/ssotoken", r -> withMember(s, r, m -> {
            Map<String, Object> sso = new LinkedHashMap<>();
            sso.put("sso_yn", m.sns.isEmpty() ? "N" : "Y");
            sso.put("is_able_to_disconnect", !m.sns.isEmpty() && m.passwordHash != null);
            return ok(sso);
        }));
        s.route("POST", "/contact/invitations/{app_id}/message", r -> {
            Member m = s.members.get(Long.parseLong(r.param("member_id")));
            PlatformServer.App app = s.apps.get(Long.parseLong(r.pathVars.get("app_id")));
            if (m == null || app == null) {
                return error("121", "No such member or app", null);
            }
            String link = s.url("/invite?app_id=" + app.appId + "&from=" + m.memberId + "&via=" + r.param("sns_cd"));
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("message", m.nickname + " invites you to play " + app.title + ("true".equals(r.param("is_review"))
                    ? " and to review it" : "") + ": " + link);
            return ok(message);
        });
    }

    // --- helpers --------------------------------------------------------------------------------

    interface MemberHandler {
        Response handle(Member member) throws Exception;
    }

    static Response withMember(PlatformServer s, Request r, MemberHandler handler) throws Exception {
        Member member = s.member(r);
        return member == null ? error("120", "Invalid access token", null) : handler.handle(member);
    }

    /** The account this device last logged into. */
    static Member device(PlatformServer s, Request r) {
        String udid = r.param("udid");
        Member last = null;
        for (Member m : s.members.values()) {
            if (udid != null && udid.equals(m.udid) && (last == null || m.lastLogin > last.lastLogin)) {
                last = m;
            }
        }
        return last;
    }

    static Member byEmail(PlatformServer s, String email) {
        for (Member m : s.members.values()) {
            if (email != null && email.equalsIgnoreCase(m.email)) {
                return m;
            }
        }
        return null;
    }

    static Member bySns(PlatformServer s, String provider, String key) {
        for (Member m : s.members.values()) {
            if (key.equals(m.sns.get(provider))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The provider's user the token belongs to, as the platform asks the provider: Naver's profile
     * API, the subject of a Google id token, Facebook's signed-in user. A token the provider does
     * not answer for stands for itself.
     */
    static String snsKey(Request r) {
        String token = r.param("provider_access_token");
        String user = null;
        if ("nopenid".equals(r.param("provider"))) {
            Matcher id = Pattern.compile("<id>([^<]+)</id>")
                    .matcher(OAuthLogin.getInstance().requestApi(null, token, "https://openapi.naver.com/v1/nid/getUserProfile.xml"));
            user = id.find() ? id.group(1) : null;
        } else if ("google".equals(r.param("provider"))) {
            user = googleClaim(r, "sub");
        } else if ("facebook".equals(r.param("provider")) && AccessToken.getCurrentAccessToken() != null
                && AccessToken.getCurrentAccessToken().getToken().equals(token)) {
            user = AccessToken.getCurrentAccessToken().getUserId();
        }
        return r.param("provider") + ":" + (user != null ? user : token);
    }

    /** A Google id token is a JWT whose payload may carry the user's e-mail. */
    static String snsEmail(Request r) {
        return googleClaim(r, "email");
    }

    /** A claim of the Google id token's payload, or null. */
    static String googleClaim(Request r, String name) {
        String token = r.param("provider_access_token");
        if (!"google".equals(r.param("provider")) || token == null || token.split("\\.").length < 2) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            Object claim = PlatformServer.GSON.fromJson(payload, Map.class).get(name);
            return claim == null ? null : claim.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String hash(Member m, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("salt" + m.memberId + ":" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String captchaOf(PlatformServer s, String email) {
        String captcha = s.captchas.get(email);
        return captcha == null ? "" : captcha;
    }

    /**
     * The e-mail login: a sleeping or restricted account is refused, a wrong password counted
     * (three need a captcha), and an account that plays other games but not this one must be
     * linked first (merge).
     */
    static Response passwordLogin(PlatformServer s, Request r, boolean merge, String captcha) throws Exception {
        Member member = byEmail(s, r.param("email"));
        if (member == null || member.passwordHash == null) {
            return error("110", "No such account", "There is no account with this e-mail.");
        }
        if (member.sleeping) {
            return error("11124", "Sleeping account", "This account has been asleep for a year. Wake it on the website.");
        }
        if (member.abuseUrl != null) {
            Response refused = error("11116", "Restricted account", null);
            Map<String, Object> body = PlatformServer.GSON.fromJson(new String(refused.body, StandardCharsets.UTF_8), Map.class);
            body.put("error_params", one("url", member.abuseUrl));
            return PlatformServer.json(200, body);
        }
        if (captcha != null && !captcha.equals(r.param("captcha"))) {
            return error("11115", "Wrong captcha", "The characters do not match.");
        }
        if (captcha == null && member.wrongPasswords >= WRONG_PASSWORDS_FOR_CAPTCHA) {
            return error("11114", "Too many wrong passwords", null);
        }
        if (!member.passwordHash.equals(hash(member, r.param("passwd")))) {
            member.wrongPasswords++;
            return error(member.wrongPasswords >= WRONG_PASSWORDS_FOR_CAPTCHA ? "11114" : "110", "Wrong password",
                    "The password is not correct.");
        }
        member.wrongPasswords = 0;
        s.captchas.remove(member.email);
        Response required = mergeRequired(s, r, member, merge);
        if (required != null) {
            return required;
        }
        member.udid = r.param("udid");
        return enter(s, r, member, new ArrayList<>());
    }

    /** 116 with the account's nickname and games (as a JSON string) unless merge is agreed. */
    static Response mergeRequired(PlatformServer s, Request r, Member member, boolean merge) {
        long appId = Long.parseLong(r.header("app_id"));
        if (merge || member.apps.isEmpty() || member.apps.contains(appId)) {
            return null;
        }
        Response required = error("116", "Link this game to the account", null);
        Map<String, Object> body = PlatformServer.GSON.fromJson(new String(required.body, StandardCharsets.UTF_8), Map.class);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("nickname", member.nickname);
        params.put("apps", PlatformServer.GSON.toJson(apps(s, member)));
        body.put("error_params", params);
        return PlatformServer.json(200, body);
    }

    /** Logs the member in to the requesting app. */
    static Response enter(PlatformServer s, Request r, Member member, List<Object> mergedApps) {
        member.lastLogin = System.nanoTime();
        String appId = r.header("app_id") != null ? r.header("app_id") : r.param("app_id");
        if (appId != null) {
            member.apps.add(Long.parseLong(appId));
        }
        return ok(s.login(member, mergedApps));
    }

    static List<Object> apps(PlatformServer s, Member member) {
        List<Object> list = new ArrayList<>();
        for (Long appId : member.apps) {
            PlatformServer.App app = s.apps.get(appId);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("app_id", appId);
            json.put("app_title", app == null ? "App " + appId : app.title);
            json.put("title_img_urls", one("100", s.url("/img/100x100.png")));
            list.add(json);
        }
        return list;
    }

    /** Members in the member's uploaded contacts (by phone number), unless deleted. */
    static List<Object> contactFriends(PlatformServer s, Member member) {
        List<Object> friends = new ArrayList<>();
        if (member.contactFriendsDeleted) {
            return friends;
        }
        for (Map<String, Object> contact : member.contacts) {
            for (Member other : s.members.values()) {
                if (other != member && other.phoneNumber != null && other.phoneNumber.equals(contact.get("number"))) {
                    Map<String, Object> friend = new LinkedHashMap<>();
                    friend.put("member_id", other.memberId);
                    friend.put("nickname", other.nickname);
                    friend.put("profile_img_url", other.profileImgUrl);
                    friend.put("block", member.blocked.contains(other.memberId));
                    friends.add(friend);
                }
            }
        }
        return friends;
    }

    static Map<String, Object> page(List<Object> all, Request r) {
        int start = r.param("start") == null ? 0 : Integer.parseInt(r.param("start"));
        int size = r.param("size") == null ? 20 : Integer.parseInt(r.param("size"));
        int end = Math.min(all.size(), start + size);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", start < end ? all.subList(start, end) : new ArrayList<>());
        page.put("start", start);
        page.put("next", end);
        page.put("total", all.size());
        page.put("more", end < all.size());
        return page;
    }

    static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    static String areaName(long srl) {
        for (int i = 0; i < AREAS.length; i++) {
            if (AREAS[i][0] == srl) {
                return AREA_NAMES[i];
            }
        }
        return null;
    }

    static long parentOf(long srl) {
        for (long[] area : AREAS) {
            if (area[0] == srl) {
                return area[1];
            }
        }
        return -1;
    }

    static byte[] readGzip(byte[] data) throws java.io.IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static Response textImage(String text) throws java.io.IOException {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.drawString(text, 10, 25);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }

    static Response colourImage(int n) throws java.io.IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(n / 7f, 0.6f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }
}
