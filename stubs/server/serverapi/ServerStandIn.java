/*
 * Stand-in for the game's server, ServerAPI.php, which is not rebuilt here. It serves the
 * requests that the app's screens send (see shared/PROTOCOL.md) over HTTP on 127.0.0.1, keeps
 * its state in memory and computes every answer from the request. HTTP, form and multipart
 * parsing are NanoHTTPD's. What the server holds from the start (the share menu and the
 * products) is read from data.json beside this file.
 *
 * Rules:
 * - every request but r=1 carries its query in t, encrypted as ApiCrypter does (AES/CBC, Base64);
 *   the values of r=5 and r=6 are URL-encoded, the others come raw;
 * - sign-up (r=2) refuses a taken name, sign-in (r=0) a wrong password, each with an error;
 * - a user's score is the sum of its points: +1 a share (r=6), +1 or -1 an action of another
 *   user (r=10, never on oneself), +1 a vote (r=15, with the user's code, once per voter);
 *   the annual ranking (r=16) sums only this year's points;
 * - positions come from the scores, higher first, ties in order of sign-up;
 * - lists are paged by PAGE_SIZE, page p from 0; a page past the end is empty;
 * - uploaded pictures (r=7) are served back under /public/.
 */
package serverapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class ServerStandIn extends NanoHTTPD {

    public static final int PAGE_SIZE = 10;

    // La stessa chiave della app: è il protocollo
    private static final String KEY = "gdv8seimiatv2016";
    private static final String IV = "fedcba9876543210";

    private static ServerStandIn instance;

    public static class User {
        public String username, password, guid, regid;
        public final List<long[]> points = new ArrayList<>(); // {time, points}
        public final Set<String> votedCodes = new HashSet<>();

        public int score(long since) {
            int sum = 0;
            for (long[] p : points) {
                if (p[0] >= since) sum += (int) p[1];
            }
            return sum;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Map<String, String>> shares = new ArrayList<>();
    public final List<Map<String, String>> requests = new ArrayList<>();
    public final Map<String, byte[]> pictures = new HashMap<>();
    private final JSONArray menu;
    private final JSONArray products;

    private ServerStandIn() throws IOException, JSONException {
        super("127.0.0.1", 0);
        try (InputStream in = ServerStandIn.class.getResourceAsStream("data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            menu = data.getJSONArray("menu");
            products = data.getJSONArray("prodotti");
        }
    }

    /** Starts the stand-in once and points the app at it (property seimiatv.server). */
    public static synchronized ServerStandIn running() throws Exception {
        if (instance == null) {
            instance = new ServerStandIn();
            instance.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            System.setProperty("seimiatv.server", "http://127.0.0.1:" + instance.getListeningPort() + "/");
        }
        return instance;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            if (session.getUri().startsWith("/public/")) {
                byte[] picture = pictures.get(session.getUri().substring("/public/".length()));
                if (picture == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(picture), picture.length);
            }
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                String value = e.getValue().get(0);
                if (value == null) { // NanoHTTPD salva in un file le parti multipart con Content-Type
                    value = new String(Files.readAllBytes(Paths.get(files.get(e.getKey()))), StandardCharsets.UTF_8);
                }
                fields.put(e.getKey(), value);
            }
            Map<String, String> q = fields.containsKey("t") ? decrypt(fields.remove("t")) : new HashMap<>();
            q.putAll(fields); // r=1 e il nome del file caricato (r=7) arrivano in chiaro
            JSONObject answer = answer(q, files);
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private static Map<String, String> decrypt(String t) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        String query = new String(cipher.doFinal(Base64.getDecoder().decode(t)), StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        if (q.get("r").equals("5") || q.get("r").equals("6")) {
            for (Map.Entry<String, String> e : q.entrySet()) {
                e.setValue(URLDecoder.decode(e.getValue(), "UTF-8"));
            }
        }
        return q;
    }

    private JSONObject answer(Map<String, String> q, Map<String, String> files) throws Exception {
        int r = Integer.parseInt(q.get("r"));
        User user = users.get(q.get(r == 10 ? "u1" : "u"));
        JSONObject a = new JSONObject();
        switch (r) {
            case 0:
                if (user == null || !user.password.equals(q.get("p"))) {
                    return a.put("error", "Username o password errati");
                }
                user.regid = q.get("i");
                return a.put("username", user.username).put("guid", user.guid);
            case 2:
                if (user != null) {
                    return a.put("error", "Username già in uso");
                }
                user = new User();
                user.username = q.get("u");
                user.password = q.get("p");
                user.regid = q.get("i");
                user.guid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                users.put(user.username, user);
                return a.put("username", user.username).put("guid", user.guid);
            case 1:
                if (user != null) user.regid = q.get("i");
                return a.put("result", user != null);
            case 7:
                String name = (pictures.size() + 1) + "_" + Paths.get(q.get("uploadfile")).getFileName();
                pictures.put(name, Files.readAllBytes(Paths.get(files.get("uploadfile"))));
                return a.put("filename", name);
        }
        if (user == null) {
            return a.put("error", "Utente sconosciuto");
        }
        ranking(a, user);
        int page = q.containsKey("p") && r != 13 ? Integer.parseInt(q.get("p")) : 0;
        switch (r) {
            case 3:
                return a;
            case 4:
                return a.put("items", menuItems(menu));
            case 5:
                for (int i = 0; i < menu.length(); i++) {
                    if (menu.getJSONObject(i).getInt("id") == Integer.parseInt(q.get("lvl"))) {
                        return a.put("items", menuItems(menu.getJSONObject(i).getJSONArray("risposte")));
                    }
                }
                return a.put("items", new JSONObject());
            case 6:
                if (!user.guid.equals(q.get("guid"))) {
                    return a.put("error", "Codice utente non valido");
                }
                Map<String, String> share = new HashMap<>(q);
                share.put("id", String.valueOf(shares.size() + 1));
                share.put("date", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
                shares.add(0, share);
                user.points.add(new long[]{System.currentTimeMillis(), 1});
                return a.put("message", "Condivisione registrata: +1 punto").put("result", true);
            case 8: {
                JSONObject items = new JSONObject();
                List<Map<String, String>> list = page(shares, page);
                for (int i = 0; i < list.size(); i++) {
                    items.put(String.valueOf(i), shareItem(list.get(i)));
                }
                return a.put("items", items);
            }
            case 9:
                for (Map<String, String> s : shares) {
                    if (s.get("id").equals(q.get("id"))) {
                        return a.put("item", shareItem(s).put("5", s.get("t")).put("6", s.get("e1"))
                                .put("7", s.get("e2")).put("8", s.get("d")));
                    }
                }
                return a.put("item", new JSONObject());
            case 10: {
                User other = users.get(q.get("u2"));
                if (other == null || other == user) {
                    return a.put("message", "Utente non valido").put("result", false);
                }
                boolean add = "add".equals(q.get("a"));
                other.points.add(new long[]{System.currentTimeMillis(), add ? 1 : -1});
                return a.put("message", (add ? "Aggiunto un punto a " : "Tolto un punto a ") + other.username).put("result", true);
            }
            case 11:
            case 16: {
                long since = r == 16 ? startOfYear() : 0;
                List<User> sorted = sorted(since);
                JSONObject items = new JSONObject();
                int first = page * PAGE_SIZE;
                List<User> list = page(sorted, page);
                for (int i = 0; i < list.size(); i++) {
                    items.put(String.valueOf(i), new JSONObject().put("posizione", first + i + 1)
                            .put("username", list.get(i).username).put("punteggio", list.get(i).score(since)));
                }
                return a.put("items", items);
            }
            case 12: {
                JSONObject items = new JSONObject();
                for (int i = page * PAGE_SIZE, k = 0; i < products.length() && k < PAGE_SIZE; i++, k++) {
                    items.put(String.valueOf(k), products.getJSONObject(i));
                }
                return a.put("items", items);
            }
            case 13:
                for (int i = 0; i < products.length(); i++) {
                    if (products.getJSONObject(i).getString("codice").equals(q.get("c"))) {
                        requests.add(new HashMap<>(q));
                        return a.put("message", "Richiesta inviata: sarai contattato al numero " + q.get("p")).put("result", true);
                    }
                }
                return a.put("error", "Prodotto sconosciuto");
            case 15:
                for (User other : users.values()) {
                    if (other.guid.equalsIgnoreCase(q.get("c"))) {
                        if (other == user || !user.votedCodes.add(other.guid)) {
                            return a.put("message", "Non puoi votare questo codice").put("result", false);
                        }
                        other.points.add(new long[]{System.currentTimeMillis(), 1});
                        return a.put("message", "Voto registrato per " + other.username).put("result", true);
                    }
                }
                return a.put("message", "Codice non valido").put("result", false);
            default:
                return a.put("error", "Richiesta sconosciuta");
        }
    }

    private void ranking(JSONObject a, User user) throws JSONException {
        a.put("punteggio", user.score(0)).put("posizione", sorted(0).indexOf(user) + 1);
    }

    private List<User> sorted(long since) {
        List<User> list = new ArrayList<>(users.values());
        list.sort((x, y) -> Integer.compare(y.score(since), x.score(since)));
        return list;
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = Math.min(page * PAGE_SIZE, list.size());
        return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    private JSONObject shareItem(Map<String, String> s) throws JSONException {
        return new JSONObject().put("0", Integer.parseInt(s.get("id"))).put("1", s.get("date")).put("2", s.get("u"))
                .put("3", s.get("f")).put("4", users.get(s.get("u")).score(0));
    }

    private static JSONObject menuItems(JSONArray list) throws JSONException {
        JSONObject items = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            items.put(String.valueOf(i), new JSONObject().put("id", list.getJSONObject(i).getInt("id"))
                    .put("etichetta", list.getJSONObject(i).getString("etichetta")));
        }
        return items;
    }

    private static long startOfYear() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        return c.getTimeInMillis();
    }
}
