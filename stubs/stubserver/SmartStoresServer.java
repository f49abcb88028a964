/*
 * Stand-in for the SmartStores server (that can't be had here): every answer is computed from
 * data.json (classpath /stubserver/data.json) and the request. The only state, the checkouts
 * done, is kept in memory per server. Also takes Mixpanel's /track posts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartStoresServer {

    private static final String NUM = "-?\\d+(\\.\\d+)?";
    private final JSONArray offers;
    private final JSONArray vvv;
    private final Set<String> images = new HashSet<String>();
    private final Set<String> checkouts = new HashSet<String>();
    private HttpServer server;
    private ExecutorService executor;

    private SmartStoresServer(JSONObject data) throws Exception {
        offers = data.getJSONArray("offers");
        vvv = data.getJSONArray("vvv");
        for (int i = 0; i < vvv.length(); i++) {
            JSONArray a = vvv.getJSONObject(i).getJSONArray("images");
            for (int j = 0; j < a.length(); j++) {
                images.add(a.getJSONObject(j).getString("name"));
            }
        }
    }

    public static SmartStoresServer start(int port) throws Exception {
        InputStream in = SmartStoresServer.class.getResourceAsStream("/stubserver/data.json");
        final SmartStoresServer s = new SmartStoresServer(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
        in.close();
        s.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "smartstores-stub");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    s.route(ex);
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    ex.close();
                }
            }
        });
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                s.server.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(8765);
        System.out.println("SmartStores stand-in on http://localhost:8765");
        Thread.currentThread().join();
    }

    private void route(HttpExchange ex) throws Exception {
        boolean get = "GET".equals(ex.getRequestMethod());
        boolean post = "POST".equals(ex.getRequestMethod());
        String[] p = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i], "UTF-8");
        }
        if (get && p.length == 2 && p[0].equals("offers")) {
            JSONArray res = new JSONArray();
            List<String> seen = new ArrayList<String>();
            for (int i = 0; i < offers.length(); i++) {
                JSONObject o = offers.getJSONObject(i);
                if (p[1].equals("places") && !seen.contains(o.getString("city"))) {
                    seen.add(o.getString("city"));
                    res.put(o.getString("city"));
                } else if (o.getString("city").equals(p[1])) {
                    res.put(o);
                }
            }
            json(ex, new JSONObject().put("results", res));
        } else if (get && p.length == 4 && p[0].equals("offer") && p[1].equals("image")
                && find(offers, "path", p[2]) != null && p[3].matches("[1-9]\\d{0,3}x[1-9]\\d{0,3}")) {
            String[] wh = p[3].split("x");
            png(ex, p[2], Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        } else if (get && p.length == 3 && p[0].equals("vvv") && p[1].equals("image") && images.contains(p[2])) {
            png(ex, p[2], 320, 200);
        } else if (get && p.length == 3 && p[0].equals("vvv") && p[1].matches(NUM) && p[2].matches(NUM)) {
            json(ex, new JSONObject().put("results", spots(Double.parseDouble(p[1]), Double.parseDouble(p[2]))));
        } else if (post && p.length == 2 && p[0].equals("offer") && p[1].equals("checkout")) {
            Map<String, String> f = form(ex);
            JSONObject o = find(offers, "id", f.get("offer"));
            String status = "UNKNOWN";
            if (o != null && f.get("user") != null && o.getString("shopid").equals(f.get("shop"))) {
                synchronized (checkouts) {
                    status = checkouts.add(f.get("user") + "|" + f.get("shop") + "|" + f.get("offer")) ? "OK" : "USED";
                }
            }
            json(ex, new JSONObject().put("status", status));
        } else if (post && p[0].equals("track") && (p.length == 1 || (p.length == 2 && p[1].isEmpty()))) {
            String ok = "0";
            try {
                String data = form(ex).get("data");
                new JSONArray(new String(Base64.getMimeDecoder().decode(data), "UTF-8"));
                ok = "1";
            } catch (Exception e) {
                // not a base64 JSON array: Mixpanel answers 0
            }
            send(ex, 200, "text/plain", ok.getBytes("UTF-8"));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    /** VVV points nearest first, with their acties ids replaced by the full offers. */
    private JSONArray spots(final double lat, final double lng) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < vvv.length(); i++) {
            JSONObject v = new JSONObject(vvv.getJSONObject(i).toString());
            JSONArray acties = new JSONArray();
            JSONArray ids = v.getJSONArray("acties");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject o = find(offers, "id", ids.getString(j));
                if (o != null) {
                    acties.put(o);
                }
            }
            v.put("acties", acties);
            list.add(v);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(dist(a, lat, lng), dist(b, lat, lng));
            }
        });
        return new JSONArray(list);
    }

    private static double dist(JSONObject v, double lat, double lng) {
        double dy = Double.parseDouble(v.optString("latitude")) - lat;
        double dx = Double.parseDouble(v.optString("longitude")) - lng;
        return dx * dx + dy * dy;
    }

    private static JSONObject find(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).optString(key))) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void png(HttpExchange ex, String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, 0x808080 | name.hashCode() & 0x7f7f7f);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
