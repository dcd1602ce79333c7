/*
 * Stand-in for the coupon SDK's backend (the maker's service, which can't be had): guest login, the
 * coupon page, and the pay and return reports. It checks each request's signature with the app's SDK
 * key as RequestSigner makes it, and signs the orders it hands out as OrderProcessor.verifySignature
 * checks them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CouponServer extends StubServer {

    /** The app's wallets; orders are paid in the first. */
    static final String[] WALLETS = {"gold", "gem"};

    private final String sdkKey;
    private final Map<String, String[]> sessions = new HashMap<>(); // authorization -> user, udid
    private final Map<String, Map<String, String>> orders = new HashMap<>(); // trans_id -> order
    private int lastTransId;

    public CouponServer(String sdkKey) {
        super("coupon server");
        this.sdkKey = sdkKey;
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("authorization");
        if (path.equals("api/user/go")) {
            String page = "<html><body>Coupons of " + params.get("user_id") + ", " + params.get("currency")
                    + "; wallets " + params.get("wallets") + "</body></html>";
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (!sign(authorization, params).equalsIgnoreCase(params.get("signature"))) {
            log(path + ": bad signature");
            json(exchange, "{\"code\":403,\"msg\":\"bad signature\"}");
        } else if (path.equals("api/user/guest")) {
            json(exchange, login(params.get("user_id"), params.get("udid")));
        } else if (path.equals("api/pay") || path.equals("api/return")) {
            String[] session = authorization == null ? null : sessions.get(authorization);
            Map<String, String> order = orders.get(String.valueOf(params.get("trans_id")));
            boolean known = session != null && order != null && order.get("app_user_id").equals(session[0])
                    && path.equals("api/" + order.get("type"));
            if (known) {
                order.put("reported", params.get("success"));
            }
            log(path + " " + params.get("trans_id") + " of " + (session == null ? null : session[0]) + ": success="
                    + params.get("success") + ", balance left " + params.get("currency_amount") + (known ? "" : " (unknown order)"));
            json(exchange, "{\"code\":" + (known ? 0 : 404) + "}");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Logs the user in on this device and hands out its orders not yet reported. A user and device
     * seen for the first time get one: a coupon bought with the first wallet.
     */
    private String login(String userId, String udid) {
        String authorization = UUID.randomUUID().toString().replace("-", "");
        sessions.put(authorization, new String[]{userId, udid});
        boolean seen = false;
        StringBuilder list = new StringBuilder();
        for (Map<String, String> order : orders.values()) {
            if (order.get("app_user_id").equals(userId) && order.get("udid").equals(udid)) {
                seen = true;
                if (!order.containsKey("reported")) {
                    list.append(list.length() > 0 ? "," : "").append(signed(order, authorization));
                }
            }
        }
        if (!seen) {
            Map<String, String> order = new LinkedHashMap<>();
            order.put("trans_id", "T" + (++lastTransId));
            order.put("type", "pay");
            order.put("currency", WALLETS[0]);
            order.put("price", "10");
            order.put("app_user_id", userId);
            order.put("udid", udid);
            orders.put(order.get("trans_id"), order);
            list.append(signed(order, authorization));
        }
        StringBuilder wallets = new StringBuilder();
        for (String wallet : WALLETS) {
            wallets.append(wallets.length() > 0 ? "," : "").append("{\"name\":").append(q(wallet)).append('}');
        }
        log("login " + userId + " on " + udid + ", orders [" + list + "]");
        return "{\"code\":0,\"data\":{\"authorization\":" + q(authorization) + ",\"user_id\":" + q(userId)
                + ",\"orders\":[" + list + "],\"wallets\":[" + wallets + "],\"phone\":\"\",\"country_code\":\"\""
                + ",\"style\":{\"title\":\"COUPONS\"}}}";
    }

    private String signed(Map<String, String> order, String authorization) {
        Map<String, String> fields = new TreeMap<>(order);
        fields.remove("reported");
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(q(e.getKey())).append(':').append(e.getKey().equals("price") ? e.getValue() : q(e.getValue())).append(',');
        }
        return sb.append("\"signature\":").append(q(sign(authorization, fields))).append('}').toString();
    }

    /** SHA-1 of the authorization, the fields but signature as sorted k=v joined by "&", and the SDK key. */
    private String sign(String authorization, Map<String, String> fields) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("signature")) {
                joined.append(joined.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return hex("SHA-1", (authorization == null ? "" : authorization) + joined + sdkKey);
    }
}
