/*
 * Part of the stand-in platform server (see PlatformServer): each member's push setting, the
 * device tokens pushes go to, the topics on offer and reward claims.
 */
package stubs.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.platform.MemberRoutes.withMember;
import static stubs.platform.PlatformServer.error;
import static stubs.platform.PlatformServer.ok;

final class PushRoutes {

    private PushRoutes() {
    }

    static void install(final PlatformServer s) {
        s.route("POST", "/gcm/{app_id}/getAllow", r -> withMember(s, r, m -> ok(m.pushAllow)));
        s.route("POST", "/gcm/{app_id}/setAllow", r -> withMember(s, r, m -> {
            m.pushAllow = "true".equals(r.param("allow"));
            return ok(m.pushAllow);
        }));
        s.route("POST", "/c2dm/{app_id}/register/2", r -> withMember(s, r, m -> {
            if (r.param("device_token") == null) {
                return error("121", "device_token is required", null);
            }
            boolean isNew = m.pushTokens.add(r.param("device_token"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("register", isNew);
            answer.put("c2dm_notification_yn", m.pushAllow ? "Y" : "N");
            return ok(answer);
        }));
        s.route("GET", "/fcm/topic/IID/2", r -> withMember(s, r, m -> {
            List<Object> topics = new ArrayList<>();
            for (String topic : s.pushTopics) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("topic_name", topic);
                entry.put("subscribed", m.topics.contains(topic));
                topics.add(entry);
            }
            return ok(topics);
        }));
        s.route("POST", "/push/reward/{push_id}", r -> withMember(s, r, m -> {
            String pushId = r.pathVars.get("push_id");
            if (!m.rewardsClaimed.add(pushId)) {
                return error("121", "The reward of push " + pushId + " was already given", null);
            }
            return ok("rewarded " + pushId);
        }));
    }
}
