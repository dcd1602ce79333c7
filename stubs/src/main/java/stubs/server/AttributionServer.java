/*
 * Stand-in for the attribution SDK's backend (com.zenrovik.attribution; the maker's service, which can't
 * be had): the login report, the impression report and the app's configuration. It checks each
 * request's signature with the app's secret as SigningInterceptor makes it, and answers with the install
 * the request names, the impression kept for it, or the asked setting.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributionServer extends StubServer {

    private final String appKey;
    private final String secret;
    private final Set<String> installs = new HashSet<>();
    private final Map<String, List<String>> impressions = new HashMap<>(); // af_id -> impressions as JSON
    /** The settings the server holds for the app. */
    private final Map<String, String> settings = new HashMap<>();

    public AttributionServer(String appKey, String secret) {
        super("attribution server");
        this.appKey = appKey;
        this.secret = secret;
        settings.put("interstitial_interval", "30");
        settings.put("coupon_enabled", "true");
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (!appKey.equals(params.get("app_key")) || !sign(params).equalsIgnoreCase(params.get("signature"))) {
            log(path + ": bad app key or signature");
            send(exchange, 403, "application/json", "{\"code\":403}".getBytes("UTF-8"));
        } else if (path.equals("api/login")) {
            String afId = params.get("af_id");
            boolean first = installs.add(afId);
            log("login of " + afId + " (" + params.get("bundle_id") + ", version " + params.get("version") + ", "
                    + params.get("timezone") + ")" + (first ? ", first" : ""));
            json(exchange, "{\"code\":0,\"data\":{\"af_id\":" + q(afId) + ",\"idfa\":" + q(params.get("idfa"))
                    + ",\"first_login\":" + first + "}}");
        } else if (path.equals("api/ad_worth")) {
            String afId = params.get("af_id");
            String impression = "{\"type\":" + q(params.get("type")) + ",\"impression_data\":" + q(params.get("impression_data")) + "}";
            List<String> kept = impressions.computeIfAbsent(afId, k -> new ArrayList<>());
            kept.add(impression);
            log("impression of " + afId + ": " + impression + ", " + kept.size() + " kept");
            json(exchange, "{\"code\":0,\"data\":" + impression + "}");
        } else if (path.equals("api/configuration")) {
            String value = settings.get(params.get("key"));
            log("configuration " + params.get("key") + " for " + params.get("af_id") + ": " + value);
            json(exchange, value == null ? "{\"code\":404,\"msg\":\"unknown key\"}"
                    : "{\"code\":0,\"data\":{\"key\":" + q(params.get("key")) + ",\"value\":" + q(value) + "}}");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Upper-case MD5 of the fields but app_key and signature as sorted k=encoded v, then app_key, then the secret. */
    private String sign(Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().equals("app_key") && !e.getKey().equals("signature")) {
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            }
        }
        return hex("MD5", sb.append("app_key=").append(appKey).append(secret).toString()).toUpperCase();
    }
}
