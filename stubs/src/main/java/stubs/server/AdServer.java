/*
 * Stand-in for the ads SDK's ad server (the maker's service, which can't be had): the interstitial list,
 * with one campaign made for the asking device, the reports, and the campaign's media: a placeholder
 * video, an icon and an HTML end card, all made here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer extends StubServer {

    private String baseUrl;
    private int lastAdId;

    public AdServer() {
        super("ad server");
    }

    @Override
    public String start() throws IOException {
        return baseUrl = super.start();
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String imei = params.get("imei");
        if (path.equals("api/interstitial/list")) {
            // The service locates a device by its address; the stand-in takes the country it is told, or US.
            String country = params.containsKey("country") ? params.get("country") : "US";
            String adId = "ad-" + (++lastAdId);
            String media = "{\"video_url\":" + q(baseUrl + "media/" + adId + ".mp4") + ",\"icon\":" + q(baseUrl + "media/icon.png")
                    + ",\"end_card\":" + q(baseUrl + "media/end_card.html?ad_id=" + adId) + ",\"title\":\"Example Game\""
                    + ",\"description\":\"An ad made for " + country + "\",\"button_text\":\"Install\"}";
            log("interstitial list for " + imei + " (" + country + "): " + adId);
            json(exchange, "{\"code\":0,\"time\":" + System.currentTimeMillis() + ",\"country\":" + q(country)
                    + ",\"data\":{\"group\":1,\"videos\":[{\"ad_id\":" + q(adId) + ",\"sub_task_id\":" + q(adId + "-" + imei)
                    + ",\"ecpm\":\"12.5\",\"bundle_id\":\"com.example.game\",\"type\":1,\"end_type\":7,\"play_time\":5"
                    + ",\"download_url\":\"market://details?id=com.example.game\",\"is_redirect\":\"0\",\"media\":" + media + "}]}}");
        } else if (path.startsWith("api/report/")) {
            params.remove("imei");
            log(path.substring(11) + " from " + imei + ": " + params);
            json(exchange, "{\"code\":0}");
        } else if (path.endsWith(".mp4")) {
            // A placeholder: the player stand-in plays any file that is there.
            send(exchange, 200, "video/mp4", ("ftypmp42 " + path).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("media/icon.png")) {
            BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = icon.getGraphics();
            graphics.setColor(Color.ORANGE);
            graphics.fillRect(8, 8, 48, 48);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (path.equals("media/end_card.html")) {
            String html = "<html><body><img src=\"icon.png\"><h1>Example Game</h1><p>" + params.get("ad_id") + "</p></body></html>";
            send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
