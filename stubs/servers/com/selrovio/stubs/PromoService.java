// Stands in for the promotions and remote-config server PromoConfigCache queries (JSON, with only the entries
// newer than the update id the client asks with) and for the promoted apps' icon images (logo_url, PNG).
// Its data are data/promo.tsv; icons are drawn from the app id, one plain coloured disc each.
package com.selrovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class PromoService {

    private static final List<String[]> ROWS = StubServers.rows("promo.tsv", "\t");

    private PromoService() {
    }

    /** /promo?package=P[&update_id=N]: promoted apps (all but the asking one) and their strings added after N. */
    static void promo(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String packageName = StubServers.param(query, "package");
        int after = Integer.parseInt(query.getOrDefault("update_id", "-1"));
        int updateId = Math.max(after, 0);
        StringBuilder apps = new StringBuilder();
        StringBuilder strings = new StringBuilder();
        for (String[] row : ROWS) {
            int update = Integer.parseInt(row[1]);
            if (row[0].equals("app") || row[0].equals("string")) {
                updateId = Math.max(updateId, update);
            }
            if (update <= after) {
                continue;
            }
            if (row[0].equals("app") && !row[3].equals(packageName)) {
                apps.append(apps.length() > 0 ? "," : "").append(String.format(
                        "{\"app_id\":%s,\"package_name\":%s,\"name_strid\":%s,\"description_strid\":%s,\"logo_url\":%s,\"last_ver\":%s,\"promo_cnt\":%s,\"priority\":%s}",
                        row[2], StubServers.json(row[3]), row[4], row[5], StubServers.json(StubServers.base(exchange) + "/promo/icon/" + row[2] + ".png"),
                        row[6], row[7], row[8]));
            } else if (row[0].equals("string")) {
                strings.append(strings.length() > 0 ? "," : "").append(String.format("{\"str_id\":%s,\"lang_id\":%s,\"string\":%s}",
                        row[2], StubServers.json(row[3]), StubServers.json(row[4])));
            }
        }
        StubServers.send(exchange, 200, "application/json; charset=UTF-8",
                "{\"update_id\":" + updateId + ",\"promoted_apps\":[" + apps + "],\"strings\":[" + strings + "]}");
    }

    /** /config?package=P[&update_id=N]: common and the asking app's config values added after N. */
    static void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String packageName = StubServers.param(query, "package");
        int after = Integer.parseInt(query.getOrDefault("update_id", "-1"));
        int updateId = Math.max(after, 0);
        StringBuilder common = new StringBuilder();
        StringBuilder app = new StringBuilder();
        for (String[] row : ROWS) {
            if (!row[0].equals("config")) {
                continue;
            }
            int update = Integer.parseInt(row[1]);
            updateId = Math.max(updateId, update);
            StringBuilder target = row[2].equals("common") ? common : row[2].equals(packageName) ? app : null;
            if (update <= after || target == null) {
                continue;
            }
            String value = row[4].equals("s") ? StubServers.json(row[5].replace("{server}", StubServers.base(exchange))) : row[5];
            target.append(target.length() > 0 ? "," : "")
                    .append("{\"cfg_name\":").append(StubServers.json(row[3])).append(",\"value_").append(row[4]).append("\":").append(value).append('}');
        }
        StubServers.send(exchange, 200, "application/json; charset=UTF-8",
                "{\"update_id\":" + updateId + ",\"common_config\":[" + common + "],\"app_config\":[" + app + "]}");
    }

    /** /promo/icon/ID.png: a disc in a colour of its own for each promoted app. */
    static void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        boolean known = false;
        for (String[] row : ROWS) {
            known |= row[0].equals("app") && row[2].equals(id);
        }
        if (!known) {
            StubServers.send(exchange, 404, "text/plain", "no such icon");
            return;
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(Integer.parseInt(id) * 0.29f, 0.7f, 0.85f));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StubServers.send(exchange, 200, "image/png", png.toByteArray());
    }
}
