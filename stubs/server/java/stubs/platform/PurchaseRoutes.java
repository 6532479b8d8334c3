/*
 * Part of the stand-in platform server (see PlatformServer): payments. Items and each member's
 * payment limit are stored state; a payment ticket (pay id and payload) is issued per request;
 * verify checks the store's signature over the purchase, that its payload is one the server
 * issued and to whom, and refuses an order already finished (a paid subscription stays held);
 * finish closes a payment.
 */
package stubs.platform;

import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.reflect.TypeToken;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.platform.PlatformServer.Member;

import static stubs.platform.MemberRoutes.withMember;
import static stubs.platform.PlatformServer.error;
import static stubs.platform.PlatformServer.ok;

final class PurchaseRoutes {

    /** An issued payment: who, what, and how far it got. */
    static final class Payment {
        String payId;
        String payload;
        String userPayload;
        String inappId;
        long memberId;
        String store;
        String orderId;
        boolean paid;
        boolean finished;
        long time = System.currentTimeMillis();
    }

    private PurchaseRoutes() {
    }

    static void install(final PlatformServer s) {
        final Map<String, Payment> payments = new ConcurrentHashMap<>();

        s.route("POST", "/pay/paylimit", r -> withMember(s, r, m -> limit(s, m, r, false)));
        s.route("POST", "/pay/ci_paylimit", r -> withMember(s, r, m -> limit(s, m, r, true)));
        for (final String store : new String[]{"market/v3", "onestore/v2"}) {
            s.route("POST", "/" + store + "/sid/{storeInAppId}/payload", r -> withMember(s, r, m -> {
                String inappId = r.pathVars.get("storeInAppId");
                if (!s.items.containsKey(inappId)) {
                    return error("121", "No such item: " + inappId, null);
                }
                Payment payment = new Payment();
                payment.payId = "P" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                payment.payload = UUID.randomUUID().toString();
                payment.userPayload = r.param("userPayload");
                payment.inappId = inappId;
                payment.memberId = m.memberId;
                payment.store = store;
                payments.put(payment.payId, payment);
                Map<String, Object> ticket = new LinkedHashMap<>();
                ticket.put("pay_id", payment.payId);
                ticket.put("inapp_id", inappId);
                ticket.put("payload", payment.payload);
                ticket.put("use_type", s.items.get(inappId)[1]);
                ticket.put("pay_dt", String.valueOf(payment.time));
                return ok(ticket);
            }));
        }
        s.route("POST", "/market/v3/verify", r -> withMember(s, r, m -> {
            Map<String, Object> signed = PlatformServer.GSON.fromJson(r.param("signedData"), new TypeToken<Map<String, Object>>() {
            }.getType());
            List<Object> results = new ArrayList<>();
            for (Object o : (List<?>) signed.get("orders")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> order = (Map<String, Object>) o;
                String data = (String) order.get("signedData");
                Map<String, Object> purchase = PlatformServer.GSON.fromJson(data, new TypeToken<Map<String, Object>>() {
                }.getType());
                Payment payment = null;
                for (Payment p : payments.values()) {
                    if (p.payload.equals(purchase.get("developerPayload"))) {
                        payment = p;
                    }
                }
                boolean signatureOk = StandInBillingService.sign(data).equals(order.get("signature"));
                boolean held = payment != null && payment.paid && "subs".equals(s.items.get(payment.inappId)[1]);
                results.add(verified(s, payments, m, payment, signatureOk && payment != null && (!payment.finished || held),
                        (String) purchase.get("orderId"), (String) purchase.get("productId"), (String) purchase.get("purchaseToken"), false));
            }
            return ok(results);
        }));
        s.route("POST", "/onestore/v2/verify", r -> withMember(s, r, m -> {
            List<Map<String, Object>> signed = PlatformServer.GSON.fromJson(r.param("signed_data"), new TypeToken<List<Map<String, Object>>>() {
            }.getType());
            List<Object> results = new ArrayList<>();
            for (Map<String, Object> purchase : signed) {
                Payment payment = payments.get((String) purchase.get("pay_id"));
                String txid = (String) purchase.get("tx_id");
                boolean receiptOk = txid != null && payment != null
                        && IapPlugin.receipt(txid, payment.inappId, payment.payId).equals(purchase.get("receipt"));
                results.add(verified(s, payments, m, payment, receiptOk && !payment.finished, txid,
                        payment == null ? (String) purchase.get("inapp_id") : payment.inappId, null, false));
            }
            return ok(results);
        }));
        for (final String finish : new String[]{"/market/v3/finish"}) {
            s.route("POST", finish, r -> withMember(s, r, m -> {
                Payment payment = payments.get(r.param("pay_id"));
                if (payment == null || payment.memberId != m.memberId) {
                    return error("121", "No such payment: " + r.param("pay_id"), null);
                }
                payment.finished = true;
                return ok(true);
            }));
        }
    }

    /**
     * The verify answer for one purchase; a first good verify counts the payment. A subscription
     * is "effected" when the member already had it in effect: this or another paid payment of the item.
     */
    static Map<String, Object> verified(PlatformServer s, Map<String, Payment> payments, Member m, Payment payment, boolean ok,
                                        String orderId, String productId, String token, boolean error) {
        Map<String, Object> result = new LinkedHashMap<>();
        boolean wrongMember = ok && payment.memberId != m.memberId;
        boolean inEffect = ok && payments.values().stream().anyMatch(p -> p.paid
                && p.memberId == payment.memberId && p.inappId.equals(payment.inappId));
        if (ok && !wrongMember && !payment.paid) {
            payment.paid = true;
            payment.orderId = orderId;
            m.paidAmount += (Long) s.items.get(payment.inappId)[0];
        }
        String type = payment == null || s.items.get(payment.inappId) == null ? "inapp" : (String) s.items.get(payment.inappId)[1];
        result.put("order_id", orderId);
        result.put("product_id", productId);
        result.put("product_type", type);
        result.put("pay_id", payment == null ? null : payment.payId);
        result.put("developer_payload", payment == null ? null : payment.payload);
        result.put("user_payload", payment == null ? null : payment.userPayload);
        result.put("purchase_token", token);
        result.put("google_purchase_token", token);
        result.put("time", payment == null ? 0 : payment.time);
        result.put("result", ok && !wrongMember);
        result.put("is_effected", inEffect && "subs".equals(type));
        result.put("is_canceled", false);
        result.put("error", error);
        result.put("wrong_member", wrongMember ? payment.memberId : 0);
        return result;
    }

    /** May the member pay for the item: certification, account, limit and first payment. */
    static PlatformServer.Response limit(PlatformServer s, Member m, PlatformServer.Request r, boolean byCi) {
        Object[] item = s.items.get(r.param("inapp_id"));
        if (item == null) {
            return error("121", "No such item: " + r.param("inapp_id"), null);
        }
        boolean certNeeded = byCi ? m.ci == null || !m.ci.equals(r.param("ci")) : m.payCertRequired && m.ci == null;
        long remaining = Math.max(0, m.payLimit - m.paidAmount);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("require_cert_yn", certNeeded ? "Y" : "N");
        answer.put("account_error_yn", "Y".equals(m.anonymousYn) && m.payLimit == 0 ? "Y" : m.payBlocked ? "Y" : "N");
        answer.put("possible_pay_yn", (Long) item[0] <= remaining ? "Y" : "N");
        answer.put("first_pay_yn", m.paidAmount == 0 ? "Y" : "N");
        answer.put("product_type", item[1]);
        answer.put("pay_limit_amount", m.payLimit);
        answer.put("remaining_amount", remaining);
        return ok(answer);
    }
}
