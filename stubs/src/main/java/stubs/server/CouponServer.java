/*
 * Stand-in for the coupon SDK's backend (the maker's service, which can't be had): guest login, the
 * coupon page, the pay and return reports, and cash-outs (the goods, the SMS code to the user's phone,
 * the commit that hands out a pay order for the good, the user's history). It checks each request's
 * signature with the app's SDK key as RequestSigner makes it, and signs the orders it hands out as
 * OrderProcessor.verifySignature checks them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CouponServer extends StubServer {

    /** The app's wallets; orders are paid in the first. */
    static final String[] WALLETS = {"gold", "gem"};
    /** The goods that can be cashed out: id, name, wallet, price. */
    static final String[][] GOODS = {{"G1", "$1 cash", "gold", "50"}, {"G2", "$5 cash", "gold", "200"}, {"G3", "$2 cash", "gem", "5"}};

    private final String sdkKey;
    private final Map<String, String[]> sessions = new HashMap<>(); // authorization -> user, udid
    private final Map<String, Map<String, String>> orders = new HashMap<>(); // trans_id -> order
    private final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> user, code
    private final SecureRandom random = new SecureRandom();
    private int lastTransId;

    public CouponServer(String sdkKey) {
        super("coupon server");
        this.sdkKey = sdkKey;
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("authorization");
        String[] session = authorization == null ? null : sessions.get(authorization);
        if (path.equals("api/user/go")) {
            String page = "<html><body>Coupons of " + params.get("user_id") + ", " + params.get("currency")
                    + "; wallets " + params.get("wallets") + "</body></html>";
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (!sign(authorization, params).equalsIgnoreCase(params.get("signature"))) {
            log(path + ": bad signature");
            json(exchange, "{\"code\":403,\"msg\":\"bad signature\"}");
        } else if (path.equals("api/user/guest")) {
            json(exchange, login(params.get("user_id"), params.get("udid")));
        } else if (path.startsWith("api/cash/")) {
            json(exchange, session == null ? "{\"code\":401,\"msg\":\"not logged in\"}" : cash(path, session, authorization, params));
        } else if (path.equals("api/pay") || path.equals("api/return")) {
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

    /** The code that was last sent by SMS to the phone, as its user reads it; null if none. */
    public synchronized String lastCodeSentTo(String phone) {
        String[] sent = smsCodes.get(phone);
        return sent == null ? null : sent[1];
    }

    /** Answers the cash-out paths for the user and device of the session. */
    private synchronized String cash(String path, String[] session, String authorization, Map<String, String> params) {
        String phone = params.get("phone");
        if (path.equals("api/cash/list")) {
            StringBuilder list = new StringBuilder();
            for (String[] good : GOODS) {
                list.append(list.length() > 0 ? "," : "").append(object(good(good)));
            }
            return "{\"code\":0,\"data\":[" + list + "]}";
        } else if (path.equals("api/cash/history")) {
            StringBuilder list = new StringBuilder();
            for (Map<String, String> order : orders.values()) {
                if (order.get("app_user_id").equals(session[0]) && order.containsKey("good_id")) {
                    list.append(list.length() > 0 ? "," : "").append(object(order));
                }
            }
            return "{\"code\":0,\"data\":[" + list + "]}";
        } else if (path.equals("api/cash/start")) {
            if (phone == null || phone.isEmpty()) {
                return "{\"code\":1,\"msg\":\"no phone\"}";
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, new String[]{session[0], code});
            log("SMS to " + phone + ": your cash-out code is " + code + " (" + session[0] + ", wallets " + params.get("wallets") + ")");
            return "{\"code\":0,\"data\":" + q("code sent to " + phone) + "}";
        } else if (path.equals("api/cash/commit")) {
            String[] sent = smsCodes.get(phone);
            String[] good = null;
            for (String[] g : GOODS) {
                if (g[0].equals(params.get("good_id"))) {
                    good = g;
                }
            }
            if (sent == null || !sent[0].equals(session[0]) || !sent[1].equals(params.get("code")) || good == null) {
                log("cash commit of " + session[0] + " for " + params.get("good_id") + ": wrong code or good");
                return "{\"code\":2,\"msg\":\"wrong code or good\"}";
            }
            smsCodes.remove(phone);
            Map<String, String> order = good(good);
            order.put("trans_id", "C" + (++lastTransId));
            order.put("type", "pay");
            order.put("app_user_id", session[0]);
            order.put("udid", session[1]);
            order.put("phone", phone);
            order.put("address", params.get("address"));
            orders.put(order.get("trans_id"), order);
            log("cash commit " + order.get("trans_id") + " of " + session[0] + ": " + good[1] + " for " + good[3] + " " + good[2] + " to " + phone);
            return "{\"code\":0,\"data\":{\"orders\":[" + signed(order, authorization) + "]}}";
        }
        return "{\"code\":404}";
    }

    private static Map<String, String> good(String[] good) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("good_id", good[0]);
        fields.put("name", good[1]);
        fields.put("currency", good[2]);
        fields.put("price", good[3]);
        return fields;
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
        fields.put("signature", sign(authorization, fields));
        return object(fields);
    }

    /** The fields as a JSON object, the price as a number. */
    private static String object(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "{").append(q(e.getKey())).append(':').append(e.getKey().equals("price") ? e.getValue() : q(e.getValue()));
        }
        return sb.append('}').toString();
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
