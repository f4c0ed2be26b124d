/*
 * Replacement of the tagUs server and of the push server, for the tests and for local runs: one
 * HTTP server (the JDK's com.sun.net.httpserver) that serves the tagUs server's *.php endpoints
 * and the photos sent to it, and the push server's /api/push/ paths. Users, goods and the starting
 * customers come from data.json beside this folder; what the app sends is kept while it runs.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=net.garvoto.stub.StubServer [-Dexec.args="PORT DIR"]
 */
package net.garvoto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Each request is answered by handle, which sends photo paths to mPhotos, /api/push/ paths to push
 * and every other path to php.
 */
public class StubServer implements HttpHandler {
    private final File mDir;
    private HttpServer mServer;

    /**
     * Users and goods are kept as the JSON arrays from data.json and are searched in order by user
     * and barang.
     */
    private JSONArray mUsers, mBarang;
    /**
     * Customers keyed by their "cust" code; the linked map keeps data.json's order and then the
     * order of additions, which is the order the customer endpoints list them in.
     */
    private final Map<String, JSONObject> mCustomers = new LinkedHashMap<>();
    /**
     * Photo bytes keyed by the URL path they are served under, such as "/foto/C008_3.jpg".
     */
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    /**
     * mNextCust holds the highest customer number seen, and mNextPhoto counts saved uploads so
     * each upload gets a new path.
     */
    private int mNextCust, mNextPhoto;

    /** What the app and the push library sent: visits, sales orders, registrations by device id, delivery reports. */
    public final List<JSONObject> visits = new ArrayList<>();
    /**
     * These collections are filled by the handlers below and emptied by load; registrations keeps
     * one entry per device id, and a later registration replaces the earlier one.
     */
    public final List<JSONObject> salesOrders = new ArrayList<>();
    public final Map<String, JSONObject> registrations = new HashMap<>();
    public final List<JSONObject> deliveries = new ArrayList<>();

    public StubServer(File dir) throws Exception {
        mDir = dir;
        load();
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the data folder is "stubs/server" and the port is 80.
        StubServer server = new StubServer(new File(args.length > 1 ? args[1] : "stubs/server"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        // The port is read back from the server, so a requested port of 0 prints the free port the
        // system picked.
        System.out.println("Listening on port " + server.mServer.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this);
        // The cached pool can serve several requests at once, which is why all shared state is
        // touched only under this object's lock.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** (Re)reads data.json and the photos it names, and forgets what was sent. */
    public synchronized void load() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(mDir, "data.json").toPath()), StandardCharsets.UTF_8));
        mUsers = data.getJSONArray("users");
        mBarang = data.getJSONArray("barang");
        mCustomers.clear();
        mPhotos.clear();
        mNextCust = 0;
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject c = customers.getJSONObject(i);
            for (String foto : new String[] {"foto1", "foto2"}) {
                if (!c.isNull(foto)) {
                    // The same string is both the URL path the photo is served under and its file
                    // path inside the data folder, so only values starting with "/foto/" can be
                    // fetched.
                    mPhotos.put(c.getString(foto), Files.readAllBytes(new File(mDir, c.getString(foto)).toPath()));
                }
            }
            // The status is worked out again from the fields, so any status in data.json is
            // overwritten.
            c.put("status", status(c));
            mCustomers.put(c.getString("cust"), c);
            // The number after the first character of the code counts; codes "C003" and "C012"
            // leave mNextCust at 12.
            mNextCust = Math.max(mNextCust, Integer.parseInt(c.getString("cust").substring(1)));
        }
        visits.clear();
        salesOrders.clear();
        registrations.clear();
        deliveries.clear();
    }

    public synchronized List<JSONObject> getCustomers() {
        // The list is new, but it holds the same customer objects the server keeps changing.
        return new ArrayList<>(mCustomers.values());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            // The body is read before the path is checked, so every request has its body consumed.
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/foto/")) {
                synchronized (this) {
                    body = mPhotos.get(path);
                }
                type = "image/jpeg";
                if (body == null) {
                    throw new NotFound("Foto tidak ada: " + path);
                }
            } else {
                JSONObject reply;
                synchronized (this) {
                    if (path.startsWith("/api/push/")) {
                        reply = push(path.substring("/api/push/".length()), new JSONObject(new String(request, StandardCharsets.UTF_8)));
                    } else {
                        reply = php(path.substring(1), params(exchange.getRequestURI().getRawQuery(), new String(request, StandardCharsets.UTF_8)));
                    }
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Only NotFound gives 404; every other failure, such as a missing field, is sent with
            // 200 and a status of "ERROR", so the client has to check the body.
            code = e instanceof NotFound ? 404 : 200;
            type = "application/json";
            body = error(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // The body is compressed only when the client's Accept-Encoding mentions gzip, and the
        // length sent below is the compressed length.
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject php(String name, Map<String, String> p) throws Exception {
        // Login is the only endpoint that needs no "uname"; every other endpoint first requires a
        // known user.
        if (name.equals("login.php")) {
            require(p, "username", "password");
            JSONObject user = user(p.get("username"));
            if (user == null || !user.getString("password").equals(p.get("password"))) {
                throw new IllegalArgumentException("Username atau password salah");
            }
            // The reply carries only the user's uname and nama, never the password.
            return ok().put("user", new JSONObject().put("uname", user.getString("uname")).put("nama", user.getString("nama")));
        }
        require(p, "uname");
        if (user(p.get("uname")) == null) {
            throw new IllegalArgumentException("User tidak dikenal: " + p.get("uname"));
        }
        switch (name) {
            case "getCustomerMap.php":
            // Both customer endpoints return the same full list.
            case "getCustomer.php":
                return ok().put("customers", new JSONArray(mCustomers.values()));
            case "getBarang.php":
                return ok().put("barang", mBarang);
            case "addCustomer.php": {
                require(p, "nama", "al", "foto1");
                // The code is the next number after the highest one, padded to three digits: with
                // mNextCust at 7 the new customer is "C008".
                JSONObject c = new JSONObject().put("cust", String.format("C%03d", mNextCust + 1));
                save(c, p);
                // The counter is raised only after save returns, so a bad latitude or longitude
                // uses up no number.
                mNextCust++;
                return ok().put("customer", c);
            }
            case "editCustomer.php": {
                require(p, "nama", "al");
                JSONObject c = customer(p);
                save(c, p);
                return ok().put("customer", c);
            }
            case "visit.php":
                require(p, "keterangan");
                customer(p);
                visits.add(new JSONObject(p));
                return ok().put("message", "Kunjungan telah disimpan");
            case "addSalesOrder.php": {
                require(p, "tanda_tangan", "salesOrderDetails");
                customer(p);
                // The signature is decoded only to reject text that is not base64; the bytes are
                // thrown away.
                Base64.getMimeDecoder().decode(p.get("tanda_tangan"));
                JSONArray lines = new JSONArray(p.get("salesOrderDetails"));
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    // Each line needs a known goods code and a positive quantity; a missing qty
                    // counts as 0 and is rejected, and the error numbers lines from 1.
                    if (!barang(line.optString("brg", "")) || line.optDouble("qty", 0) <= 0) {
                        throw new IllegalArgumentException("Baris " + (i + 1) + " salah");
                    }
                }
                if (lines.length() == 0) {
                    // An order with no lines must carry a photo instead.
                    require(p, "foto");
                }
                JSONObject order = new JSONObject(p);
                // The details are stored as the parsed array rather than the string the form sent.
                order.put("salesOrderDetails", lines);
                salesOrders.add(order);
                return ok().put("message", "Sales order telah disimpan");
            }
        }
        throw new NotFound("Tidak ada: " + name);
    }

    private JSONObject push(String name, JSONObject body) throws Exception {
        switch (name) {
            case "register":
                require(body, "applicationId", "imei", "registrationId");
                registrations.put(body.getString("imei"), body);
                return ok();
            case "unregister":
                require(body, "applicationId", "imei");
                // Removing a device id that was never registered is reported as an error.
                if (registrations.remove(body.getString("imei")) == null) {
                    throw new IllegalArgumentException("Device tidak terdaftar");
                }
                return ok();
            case "deliver":
                // A delivery report is kept without checking that its device id is registered.
                require(body, "messageId", "imei");
                deliveries.add(body);
                return ok();
        }
        throw new NotFound("Tidak ada: " + name);
    }

    /** Writes the form's fields and photos into the customer and keeps it. */
    private void save(JSONObject c, Map<String, String> p) throws Exception {
        for (String field : new String[] {"nama", "al", "al2", "al3"}) {
            // A field the form leaves out keeps the customer's old value, or becomes "" on a new
            // customer.
            c.put(field, p.containsKey(field) ? p.get(field) : c.optString(field, ""));
        }
        for (String field : new String[] {"latitude", "longitude"}) {
            if (p.containsKey(field)) {
                try {
                    c.put(field, Double.parseDouble(p.get(field)));
                } catch (NumberFormatException e) {
                    // A value that is not a number rejects the whole request.
                    throw new IllegalArgumentException(field + " salah: " + p.get(field));
                }
            } else if (!c.has(field)) {
                // Coordinates are JSON null until first sent, which keeps status at 1.
                c.put(field, JSONObject.NULL);
            }
        }
        for (String field : new String[] {"foto1", "foto2"}) {
            if (p.containsKey(field)) {
                // Every upload gets a new path, so the old photo stays in mPhotos under its old
                // path.
                String path = "/foto/" + c.getString("cust") + "_" + (++mNextPhoto) + ".jpg";
                mPhotos.put(path, Base64.getMimeDecoder().decode(p.get(field)));
                c.put(field, path);
            } else if (!c.has(field)) {
                c.put(field, JSONObject.NULL);
            }
        }
        c.put("status", status(c));
        mCustomers.put(c.getString("cust"), c);
    }

    /** 2 once the customer has coordinates and photo 1, else 1. */
    private static int status(JSONObject c) {
        // For example, a customer with both coordinates but no foto1 gets 1.
        return !c.isNull("latitude") && !c.isNull("longitude") && !c.isNull("foto1") ? 2 : 1;
    }

    private JSONObject user(String uname) throws Exception {
        for (int i = 0; i < mUsers.length(); i++) {
            // The first user with that uname is returned, and null means none matched.
            if (mUsers.getJSONObject(i).getString("uname").equals(uname)) {
                return mUsers.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean barang(String brg) throws Exception {
        for (int i = 0; i < mBarang.length(); i++) {
            if (mBarang.getJSONObject(i).getString("brg").equals(brg)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject customer(Map<String, String> p) {
        require(p, "cust");
        // The lookup needs the exact code, such as "C008"; an unknown code is an ERROR reply.
        JSONObject c = mCustomers.get(p.get("cust"));
        if (c == null) {
            throw new IllegalArgumentException("Customer tidak ada: " + p.get("cust"));
        }
        return c;
    }

    private static void require(Map<String, String> p, String... fields) {
        // The map is wrapped so that form parameters and push bodies are checked by the same rule.
        require(new JSONObject(p), fields);
    }

    private static void require(JSONObject body, String... fields) {
        for (String field : fields) {
            // A field counts as missing when it is absent or an empty string.
            if (body.optString(field, "").isEmpty()) {
                throw new IllegalArgumentException("Silahkan isi " + field);
            }
        }
    }

    /** The query's and the form body's parameters, as PHP's $_REQUEST holds them. */
    private static Map<String, String> params(String query, String form) {
        Map<String, String> p = new HashMap<>();
        // Query parameters are read first and the form body second, so for a name given in both,
        // the form value wins.
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            // Parts without '=' or with an empty name, such as "x" or "=1", are skipped.
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "OK");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "ERROR").put("message", message);
        } catch (Exception e) {
            // A failure while building the error reply becomes unchecked, since handle calls this
            // inside its catch block.
            throw new RuntimeException(e);
        }
    }

    /**
     * NotFound is a separate exception type only so that handle can answer 404 instead of 200.
     */
    private static class NotFound extends Exception {
        NotFound(String message) {
            super(message);
        }
    }
}
