/*
 * Stand-in for the attribution SDK's backend (com.zenrovik.attribution; the maker's service, which can't
 * be had): the login report. It checks each request's signature with the app's secret as
 * SigningInterceptor makes it, and answers with the install the request names.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttributionServer extends StubServer {

    private final String appKey;
    private final String secret;
    private final Set<String> installs = new HashSet<>();

    public AttributionServer(String appKey, String secret) {
        super("attribution server");
        this.appKey = appKey;
        this.secret = secret;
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
