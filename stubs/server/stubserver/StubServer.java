/*
 * Stand-in for the attendance server that the kiosk app talks to (https://service.example).
 *
 * A small HTTPS server (JDK only: com.sun.net.httpserver, javax.xml, org.w3c.dom) that answers every
 * call the app makes, computing each reply from the request and from its state: a seed file
 * (stubs/server/seed.xml: domains with their attendance-ID length, employees with organisation and
 * entry points) plus what the app has sent (registered devices, attendance marks per ID and day,
 * recorded posts). It checks the HTTP Basic token against the settings the native stand-ins return
 * (environment PELVIRIO_DATAUPK and PELVIRIO_GAUTHDATA, see stubs/native).
 *
 * It listens on port 443 of the loopback address with the key target/stub.p12 (made by the build);
 * the app reaches it as service.example through -Djdk.net.hosts.file=stubs/hosts.
 *
 * In tests:   StubServer server = StubServer.start(stateDir); ... server.stop();
 * Alone:      java -Djdk.net.hosts.file=stubs/hosts stubs/server/stubserver/StubServer.java [stateDir [seed.xml [key.p12]]]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class StubServer {

    // ------------------------------------------------------------------------------------------
    // Routing: one table. Each row: the AppState path field the app appends to AppState.baseUrl
    // (or a name for the literal level-list URLs), its default path, and the handler. A request is
    // routed by the longest row path its URL path ends with; what comes before that path (minus
    // AppState.urlSuffix) is the api_url path of the domain the call belongs to.
    // Defaults: AppState's values (Global's end points where it has one, else AppState's own
    // paths). At start AppState's fields of the same names are read again, when AppState is on the
    // class path, so the table follows the app (see alignWithAppState).
    // ------------------------------------------------------------------------------------------
    private final List<Route> routes = new ArrayList<>(List.of(
            new Route("level0", "/apiface/fetch/level0", this::levelList),
            new Route("level1", "/apiface/fetch/level1", this::levelList),
            new Route("level2", "/apiface/fetch/level2", this::levelList),
            new Route("otpPath", "/register/otp", this::idSubmit),                        // Global.otpEndPoint
            new Route("registrationService", "/regauth/clientapp", this::registration),   // Global.clientRegEndPoint
            new Route("authRequestOption", "/attauth/clientapp", this::attendance),       // Global.logAttendanceEndPoint
            new Route("serverStatusNicPath", "/general/clientstatus", this::serverStatus), // Global.serverStatusEndPoint
            new Route("pingNicPath", "/ping/statuschk", this::ping),                      // Global.pingEndPoint
            new Route("checkVersionPath", "/ping/versioncheck", this::versionCheck),      // Global.otaEndPoint
            new Route("announcementPath", "/announcement/device", this::announcement),    // Global.announcement
            new Route("deviceRdUpdatePath", "/device/updaterd", this::rdUpdate),          // Global.updaterd
            new Route("errorLogPath", "/general/logtrace", this::errorLog),               // Global.logTraceEndPoint
            new Route("reregisterPath", "/device/reregister", this::deregister),
            new Route("geofencingPath", "/geofence/policy", this::geofencePolicy),
            new Route("geofenceUpdateStatusPath", "/geofence/updatestatus", this::geofenceStatus),
            new Route("configUpdatePath", "/device/update", this::configUpdate),          // Global.deviceUpdateEndPoint
            new Route("changeEntryPointPath", "/entrypoint/change", this::entryPointList),
            new Route("entryPointUpdateStatusPath", "/entrypoint/updatestatus", this::entryPointStatus),
            new Route("deregisterEntryPointPath", "/entrypoint/deregister", this::deregisterEntryPoint),
            new Route("levelDetailsPath", "/general/leveldetails", this::levelDetails)
    ));
    /** What the app puts between a domain's api_url and each path (AppState.urlSuffix, Global.appType). */
    private String urlSuffix = "/apird";

    public static final String HOST = "service.example";
    public static final int PORT = 443;

    // ------------------------------------------------------------------------------------------
    // Starting and stopping
    // ------------------------------------------------------------------------------------------
    private static StubServer running;

    private final Path stateDir;
    private final Path seedFile;
    private final Path keyStore;
    private HttpsServer https;
    private ExecutorService pool;
    private final String expectedAuth;

    /**
     * Starts the stand-in (stopping one already running in this class loader). stateDir keeps the
     * state between runs (state.properties) and a log of the requests (requests.log); a seed.xml in
     * it replaces the default seed. Seed: -Dpelvirio.stub.seed, else stateDir/seed.xml, else
     * stubs/server/seed.xml. Key: -Dpelvirio.stub.keystore, else target/stub.p12 (password changeit).
     */
    public static synchronized StubServer start(Path stateDir) throws IOException {
        Path seed = Paths.get(System.getProperty("pelvirio.stub.seed",
                Files.exists(stateDir.resolve("seed.xml")) ? stateDir.resolve("seed.xml").toString() : "stubs/server/seed.xml"));
        Path key = Paths.get(System.getProperty("pelvirio.stub.keystore", "target/stub.p12"));
        return start(stateDir, seed, key);
    }

    public static synchronized StubServer start(Path stateDir, Path seed, Path keyStore) throws IOException {
        if (running != null) running.stop();
        StubServer s = new StubServer(stateDir, seed, keyStore);
        s.listen();
        running = s;
        return s;
    }

    /** The running stand-in, or null. */
    public static synchronized StubServer get() {
        return running;
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        https = null;
        synchronized (StubServer.class) {
            if (running == this) running = null;
        }
    }

    private StubServer(Path stateDir, Path seed, Path keyStore) throws IOException {
        this.stateDir = stateDir;
        this.seedFile = seed;
        this.keyStore = keyStore;
        Files.createDirectories(stateDir);
        this.expectedAuth = expectedAuthorization();
        alignWithAppState();
        loadSeed();
        loadState();
    }

    private void listen() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            // binds where the hosts-file setting points service.example (a loopback address)
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stub server key " + keyStore + ": " + e, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.createContext("/", this::exchange);
        https.start();
    }

    /**
     * Takes the path fields (and urlSuffix) from the app's AppState when it is on the class path,
     * so that the table follows the app; fields AppState lacks keep the defaults above.
     */
    private void alignWithAppState() {
        Class<?> appState;
        try {
            appState = Class.forName("com.pelvirio.pelvirio_client.AppState", true, StubServer.class.getClassLoader());
        } catch (Throwable t) {
            return;
        }
        for (Route r : routes) {
            String v = staticString(appState, r.field);
            if (v != null && !v.isEmpty()) r.path = v;
        }
        String s = staticString(appState, "urlSuffix");
        if (s != null) urlSuffix = s;
    }

    private static String staticString(Class<?> c, String name) {
        try {
            Object v = c.getField(name).get(null);
            return v instanceof String ? (String) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** "Basic " + Base64(user:password) from the settings the native stand-ins return. */
    private static String expectedAuthorization() {
        String dataupk = System.getenv("PELVIRIO_DATAUPK");
        String gauth = System.getenv("PELVIRIO_GAUTHDATA");
        if (dataupk == null || gauth == null) return null;
        String[] g = gauth.split("_");
        if (g.length < 2) return null;
        String user = dataupk.split("##")[0];
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + g[1]).getBytes(StandardCharsets.UTF_8));
    }

    /** The Authorization value the server accepts (null when the settings are missing). */
    public String expectedAuthorizationHeader() {
        return expectedAuth;
    }

    /** The routing table as "field path" lines, in table order. */
    public synchronized List<String> routeTable() {
        List<String> l = new ArrayList<>();
        for (Route r : routes) l.add(r.field + " " + r.path);
        return l;
    }

    public String urlSuffix() {
        return urlSuffix;
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------
    static final class Domain {
        String sno, appName, clientCode, stateCode, attendanceIdLength, apiUrl, webUrl;
        Domain parent;
        final List<Domain> children = new ArrayList<>();

        Domain root() {
            return parent == null ? this : parent.root();
        }
    }

    static final class EntryPoint {
        String id, name, lat, lng;
    }

    static final class Employee {
        String id, name, domain, orgId, orgName, locId, building, deviceId, shift, accessCode;
        boolean allowRegistration = true;
        final List<EntryPoint> entryPoints = new ArrayList<>();

        EntryPoint entry(String id) {
            for (EntryPoint e : entryPoints) if (e.id.equals(id)) return e;
            return null;
        }
    }

    /** A registered kiosk, as the server keeps it. */
    public static final class Device {
        public String deviceId, hash, status, empId, orgId, locId, entryId, lat, lng, softwareVersion = "";
        /** geofence policy sent with registration and the policy call */
        public String geofenceEnforce = "Y", distance = "200", onlySelfAttendance = "N", locationChangePermitted = "Y", roamingAllowed = "N";
        public String policyTime;                 // yyyy-MM-dd HH:mm:ss of the last policy change
        public boolean latLongUpdatePending;      // entry-point coordinates changed since the device last confirmed
        public int announcementSeen;              // serial of the last announcement the device fetched

        String toLine() {
            return String.join("|", hash, status, empId, orgId, locId, entryId, lat, lng, softwareVersion, geofenceEnforce,
                    distance, onlySelfAttendance, locationChangePermitted, roamingAllowed, policyTime,
                    String.valueOf(latLongUpdatePending), String.valueOf(announcementSeen));
        }

        static Device fromLine(String id, String line) {
            String[] p = line.split("\\|", -1);
            Device d = new Device();
            d.deviceId = id;
            d.hash = p[0]; d.status = p[1]; d.empId = p[2]; d.orgId = p[3]; d.locId = p[4]; d.entryId = p[5];
            d.lat = p[6]; d.lng = p[7]; d.softwareVersion = p[8]; d.geofenceEnforce = p[9]; d.distance = p[10];
            d.onlySelfAttendance = p[11]; d.locationChangePermitted = p[12]; d.roamingAllowed = p[13]; d.policyTime = p[14];
            d.latLongUpdatePending = Boolean.parseBoolean(p[15]); d.announcementSeen = Integer.parseInt(p[16]);
            return d;
        }
    }

    /** A request the server received: which table row, the path, and the request's elements by name. */
    public static final class Post {
        public final String route, path, time, body;
        public final Map<String, String> fields;

        Post(String route, String path, String time, String body, Map<String, String> fields) {
            this.route = route; this.path = path; this.time = time; this.body = body; this.fields = fields;
        }

        public String get(String name) {
            return fields.getOrDefault(name, "");
        }

        @Override
        public String toString() {
            return route + " " + path + " " + fields;
        }
    }

    private final List<Domain> rootDomains = new ArrayList<>();
    private final List<Domain> allDomains = new ArrayList<>();
    private final Map<String, Employee> employees = new LinkedHashMap<>();
    private String seedSoftwareVersion = "3.9";

    private final Map<String, Device> devices = new TreeMap<>();
    /** attendance ID -> day -> mark times (HH:mm:ss), in order */
    private final Map<String, Map<String, List<String>>> marks = new TreeMap<>();
    private final List<Post> posts = new ArrayList<>();
    private String forcePing = "N,N,N";
    private String latestVersion;
    private String nextPingCounter = "1,12";
    private String statusAnnouncement = "";
    private int announcementSerial;
    private String annEnglish = "", annHindi = "", annFixed = "N", annDisplayTime = "0";
    private Clock clock = Clock.systemDefaultZone();

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private void loadSeed() throws IOException {
        Document d = parse(Files.readString(seedFile));
        if (d == null) throw new IOException("cannot read seed " + seedFile);
        Element root = d.getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            switch (e.getTagName()) {
                case "software":
                    seedSoftwareVersion = e.getAttribute("version");
                    break;
                case "domain":
                    rootDomains.add(domain(e, null));
                    break;
                case "employee":
                    Employee m = new Employee();
                    m.id = e.getAttribute("id");
                    m.name = e.getAttribute("name");
                    m.domain = e.getAttribute("domain");
                    m.orgId = e.getAttribute("org_id");
                    m.orgName = e.getAttribute("org_name");
                    m.locId = e.getAttribute("loc_id");
                    m.building = e.getAttribute("office_build_name");
                    m.deviceId = e.getAttribute("device_id");
                    m.shift = e.getAttribute("shift");
                    m.accessCode = e.getAttribute("access_code");
                    m.allowRegistration = !"N".equals(e.getAttribute("allow_registration"));
                    NodeList eps = e.getElementsByTagName("entry_point");
                    for (int i = 0; i < eps.getLength(); i++) {
                        Element x = (Element) eps.item(i);
                        EntryPoint p = new EntryPoint();
                        p.id = x.getAttribute("id");
                        p.name = x.getAttribute("name");
                        p.lat = x.getAttribute("lat");
                        p.lng = x.getAttribute("long");
                        m.entryPoints.add(p);
                    }
                    employees.put(m.id, m);
                    break;
                default:
            }
        }
        latestVersion = seedSoftwareVersion;
    }

    private Domain domain(Element e, Domain parent) {
        Domain d = new Domain();
        d.sno = e.getAttribute("sno");
        d.appName = e.getAttribute("app_name");
        d.clientCode = e.getAttribute("client_code");
        d.stateCode = e.getAttribute("state_code");
        d.attendanceIdLength = e.getAttribute("attendance_id");
        d.apiUrl = e.getAttribute("api_url");
        d.webUrl = e.getAttribute("web_url");
        d.parent = parent;
        allDomains.add(d);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals("domain")) d.children.add(domain((Element) n, d));
        return d;
    }

    private void loadState() throws IOException {
        Path f = stateDir.resolve("state.properties");
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            p.load(in);
        }
        for (String k : p.stringPropertyNames()) {
            String v = p.getProperty(k);
            if (k.startsWith("device.")) devices.put(k.substring(7), Device.fromLine(k.substring(7), v));
            else if (k.startsWith("mark.")) {
                String[] idDay = k.substring(5).split("\\.", 2);
                marks.computeIfAbsent(idDay[0], x -> new TreeMap<>()).put(idDay[1], new ArrayList<>(List.of(v.split(","))));
            }
        }
        forcePing = p.getProperty("forcePing", forcePing);
        latestVersion = p.getProperty("latestVersion", latestVersion);
        nextPingCounter = p.getProperty("nextPingCounter", nextPingCounter);
        statusAnnouncement = p.getProperty("statusAnnouncement", statusAnnouncement);
        announcementSerial = Integer.parseInt(p.getProperty("announcement.serial", "0"));
        annEnglish = p.getProperty("announcement.english", annEnglish);
        annHindi = p.getProperty("announcement.hindi", annHindi);
        annFixed = p.getProperty("announcement.fixed", annFixed);
        annDisplayTime = p.getProperty("announcement.displayTime", annDisplayTime);
    }

    private void saveState() {
        Properties p = new Properties();
        devices.forEach((id, d) -> p.setProperty("device." + id, d.toLine()));
        marks.forEach((id, days) -> days.forEach((day, times) -> p.setProperty("mark." + id + "." + day, String.join(",", times))));
        p.setProperty("forcePing", forcePing);
        p.setProperty("latestVersion", latestVersion);
        p.setProperty("nextPingCounter", nextPingCounter);
        p.setProperty("statusAnnouncement", statusAnnouncement);
        p.setProperty("announcement.serial", String.valueOf(announcementSerial));
        p.setProperty("announcement.english", annEnglish);
        p.setProperty("announcement.hindi", annHindi);
        p.setProperty("announcement.fixed", annFixed);
        p.setProperty("announcement.displayTime", annDisplayTime);
        try (OutputStream out = Files.newOutputStream(stateDir.resolve("state.properties"))) {
            p.store(out, "state of the attendance-server stand-in");
        } catch (IOException e) {
            System.err.println("[stub-server] cannot save state: " + e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // What tests may set and read
    // ------------------------------------------------------------------------------------------

    /** Deletes the kept state (devices, marks, settings, posts) and the state file: a fresh server. */
    public synchronized void reset() throws IOException {
        devices.clear();
        marks.clear();
        posts.clear();
        forcePing = "N,N,N";
        latestVersion = seedSoftwareVersion;
        nextPingCounter = "1,12";
        statusAnnouncement = "";
        annEnglish = annHindi = "";
        annFixed = "N";
        annDisplayTime = "0";
        Files.deleteIfExists(stateDir.resolve("state.properties"));
    }

    /** Sets a registered device's status: A, I, D (active), S (suspended), X (refused: the app exits), Z (wipe), R (restart, reported once). */
    public synchronized void setDeviceStatus(String deviceId, String status) {
        device(deviceId).status = status;
        saveState();
    }

    /** force_ping flags "ping,config,geofence" (each Y or N) sent with server status and attendance replies. */
    public synchronized void setForcePing(String flags) {
        forcePing = flags;
        saveState();
    }

    /** The software version the version check offers (newer than the device's: ping asks for the upgrade). */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
        saveState();
    }

    /** The next_ping_counter range "min,max" (steps of five minutes) sent with the ping reply. */
    public synchronized void setNextPingCounter(String range) {
        nextPingCounter = range;
        saveState();
    }

    /** An announcement for every device: the next ping says so, the announcement call returns it. */
    public synchronized void setAnnouncement(String english, String hindi, boolean displayFixed, int displayTime) {
        annEnglish = english;
        annHindi = hindi;
        annFixed = displayFixed ? "Y" : "N";
        annDisplayTime = String.valueOf(displayTime);
        announcementSerial++;
        saveState();
    }

    public synchronized void clearAnnouncement() {
        annEnglish = annHindi = "";
        announcementSerial++;
        saveState();
    }

    /** The announcement_msg of the server-status reply ("" = none). */
    public synchronized void setStatusAnnouncement(String msg) {
        statusAnnouncement = msg;
        saveState();
    }

    /** Changes a device's geofence policy; the next policy call returns it. Values as the app reads them (Y/N, metres, Y/I/B/N). */
    public synchronized void setGeofencePolicy(String deviceId, String enforce, String distance, String onlySelfAttendance,
                                               String locationChangePermitted, String roamingAllowed) {
        Device d = device(deviceId);
        d.geofenceEnforce = enforce;
        d.distance = distance;
        d.onlySelfAttendance = onlySelfAttendance;
        d.locationChangePermitted = locationChangePermitted;
        d.roamingAllowed = roamingAllowed;
        d.policyTime = now().format(DATE_TIME);
        saveState();
    }

    /** Moves an entry point (for every employee that has it); devices at it get latlong_update_status Y. */
    public synchronized void setEntryPointLocation(String entryId, double lat, double lng) {
        for (Employee m : employees.values()) {
            EntryPoint e = m.entry(entryId);
            if (e != null) {
                e.lat = String.valueOf(lat);
                e.lng = String.valueOf(lng);
            }
        }
        for (Device d : devices.values()) {
            if (entryId.equals(d.entryId)) {
                d.lat = String.valueOf(lat);
                d.lng = String.valueOf(lng);
                d.latLongUpdatePending = true;
                d.policyTime = now().format(DATE_TIME);
            }
        }
        saveState();
    }

    /** The clock the server reads (attendance times, days). */
    public synchronized void setClock(Clock c) {
        clock = c;
    }

    public synchronized Device device(String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null) throw new IllegalArgumentException("no registered device " + deviceId + "; registered: " + devices.keySet());
        return d;
    }

    public synchronized Map<String, Device> devices() {
        return new TreeMap<>(devices);
    }

    /** The times (HH:mm:ss) of the marks of an attendance ID on a day, in order; the first is the Opening. */
    public synchronized List<String> marks(String attendanceId, LocalDate day) {
        return new ArrayList<>(marks.getOrDefault(attendanceId, Map.of()).getOrDefault(day.toString(), List.of()));
    }

    /** Every request received since start (or reset), in order. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** The requests received for one table row (e.g. "configUpdatePath", "errorLogPath"). */
    public synchronized List<Post> posts(String route) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts) if (p.route.equals(route)) l.add(p);
        return l;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------
    interface Handler {
        String handle(Req r);
    }

    static final class Route {
        final String field;
        String path;
        final Handler handler;

        Route(String field, String path, Handler handler) {
            this.field = field; this.path = path; this.handler = handler;
        }
    }

    /** One request: its row, the domain its URL names (or null), and its body. */
    final class Req {
        Route route;
        String path;
        Domain domain;
        Document doc;
        String body;

        /** Text of the first element with this name ("" if none). */
        String f(String name) {
            if (doc == null) return "";
            NodeList l = doc.getElementsByTagName(name);
            return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    code = 405;
                    reply = new Xml().el("error", "Only POST is served").done();
                } else if (expectedAuth == null) {
                    code = 401;
                    reply = new Xml().el("error", "Server stand-in has no credentials: set PELVIRIO_DATAUPK and PELVIRIO_GAUTHDATA").done();
                } else if (auth == null || !expectedAuth.equals(auth.trim())) {
                    code = 401;
                    reply = new Xml().el("error", auth == null ? "Authorization required" : "Invalid credentials")
                            .el("status_msg", "Unauthorized").done();
                    log("401 " + path + " authorization=" + (auth == null ? "none" : "wrong"));
                } else {
                    reply = dispatch(path, in);
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = new Xml().el("error", "Stand-in failure: " + e).done();
            e.printStackTrace();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + HOST + "\"");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String dispatch(String path, byte[] in) {
        Route best = null;
        for (Route r : routes)
            if (path.endsWith(r.path) && (best == null || r.path.length() > best.path.length())) best = r;
        Req r = new Req();
        r.path = path;
        r.body = new String(in, StandardCharsets.UTF_8);
        if (best == null) {
            log("404 " + path + " " + r.body.replace('\n', ' '));
            return new Xml().el("error", "Unknown path " + path).done();
        }
        r.route = best;
        String prefix = path.substring(0, path.length() - best.path.length());
        if (!urlSuffix.isEmpty() && prefix.endsWith(urlSuffix)) prefix = prefix.substring(0, prefix.length() - urlSuffix.length());
        for (Domain d : allDomains)
            if (!prefix.isEmpty() && prefix.equals(URI.create(d.apiUrl).getPath())) r.domain = d;
        r.doc = parse(r.body);
        if (r.doc == null) r.doc = parse(new String(in, StandardCharsets.ISO_8859_1));
        Map<String, String> fields = new LinkedHashMap<>();
        if (r.doc != null) {
            NodeList all = r.doc.getDocumentElement().getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.getElementsByTagName("*").getLength() == 0) fields.putIfAbsent(e.getTagName(), e.getTextContent().trim());
            }
        }
        posts.add(new Post(best.field, path, now().format(DATE_TIME), r.body, Collections.unmodifiableMap(fields)));
        String reply = best.handler.handle(r);
        log(best.field + " " + path + " " + fields + " -> " + reply.replaceAll("<photo>[^<]*</photo>", "<photo>..</photo>"));
        saveState();
        return reply;
    }

    private void log(String line) {
        try {
            Files.writeString(stateDir.resolve("requests.log"), now().format(DATE_TIME) + " " + line + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[stub-server] " + line);
        }
    }

    private LocalDateTime now() {
        return LocalDateTime.now(clock).withNano(0);
    }

    // ------------------------------------------------------------------------------------------
    // Handlers, one per table row
    // ------------------------------------------------------------------------------------------

    /** Level 0: the top domains. Level 1 / 2: the children of the domain named by parent_sno (and client_code). */
    private String levelList(Req r) {
        List<Domain> items;
        if (r.route.field.equals("level0")) {
            items = rootDomains;
        } else {
            items = List.of();
            for (Domain d : allDomains)
                if (d.sno.equals(r.f("parent_sno")) && (r.f("client_code").isEmpty() || d.clientCode.equals(r.f("client_code"))))
                    items = d.children;
        }
        Xml x = new Xml().open("api_list");
        for (Domain d : items) {
            x.open("item")
                    .el("app_name", d.appName)
                    .el("web_url", d.webUrl)
                    .el("api_url", d.apiUrl)
                    .el("state_code", d.stateCode)
                    .el("attendance_id", d.attendanceIdLength)
                    .el("child_exist", d.children.isEmpty() ? "N" : "Y")
                    .el("client_code", d.clientCode)
                    .el("parent_sno", d.sno)
                    .el("parent_domain", d.root().appName)
                    .el("child_domain", d.appName)
                    .el("client_name", d.appName)
                    .close("item");
        }
        return x.close("api_list").done();
    }

    /** Attendance-ID submit (and access-code submit): the employee's organisation and entry points, or an error. */
    private String idSubmit(Req r) {
        String id = r.f("emp_id");
        Employee m = employees.get(id);
        if (m == null || (r.domain != null && !m.domain.equals(r.domain.clientCode)))
            return new Xml().el("error", "Attendance ID " + id + " is not registered"
                    + (r.domain != null ? " with " + r.domain.appName : "")).done();
        String otp = r.f("otp");
        if (!otp.isEmpty() && !m.accessCode.isEmpty() && !otp.equals(m.accessCode))
            return new Xml().el("error", "Invalid access code").done();
        return employeeDetails(new Xml(), m, m.deviceId).done();
    }

    private Xml employeeDetails(Xml x, Employee m, String deviceId) {
        x.open("details")
                .el("org_id", m.orgId)
                .el("device_id", deviceId)
                .el("loc_id", m.locId)
                .el("org_name", m.orgName)
                .el("office_build_name", m.building)
                .close("details");
        return entryPoints(x, m);
    }

    private Xml entryPoints(Xml x, Employee m) {
        x.open("entry_point");
        for (EntryPoint e : m.entryPoints)
            x.open("item").el("entry_id", e.id).el("entry_name", e.name).el("gps_lat", e.lat).el("gps_long", e.lng).close("item");
        return x.close("entry_point");
    }

    /** Client registration: records the device and returns its hash and geotag, or status fail with err. */
    private String registration(Req r) {
        String uid = r.f("uid");
        Employee m = employees.get(uid);
        String err = null;
        EntryPoint ep = null;
        if (m == null) err = "Attendance ID " + uid + " is not registered";
        else if (!m.allowRegistration) err = "Attendance ID " + uid + " is not permitted to register a device";
        else if (!m.orgId.equals(r.f("org_id"))) err = "Organisation " + r.f("org_id") + " does not match attendance ID " + uid;
        else if ((ep = m.entry(r.f("entry_point_id"))) == null) err = "Entry point " + r.f("entry_point_id") + " is not known";
        else if (r.f("pid_data").isEmpty() || r.f("skey").isEmpty() || r.f("hmac").isEmpty()) err = "Biometric capture data is missing";
        if (err != null) return new Xml().el("status", "fail").el("err", err).done();

        Device d = new Device();
        d.deviceId = m.deviceId;
        d.hash = sha256(m.deviceId + "|" + r.f("cpu_id") + "|" + r.f("device_mac") + "|" + System.nanoTime());
        d.status = "A";
        d.empId = m.id;
        d.orgId = m.orgId;
        d.locId = m.locId;
        d.entryId = ep.id;
        d.lat = ep.lat;
        d.lng = ep.lng;
        d.softwareVersion = r.f("software_version");
        d.policyTime = now().format(DATE_TIME);
        d.announcementSeen = announcementSerial;
        devices.put(d.deviceId, d);
        return new Xml()
                .el("status", "success")
                .el("hash", d.hash)
                .el("gps_lat", d.lat)
                .el("gps_long", d.lng)
                .el("geofence_enforce", d.geofenceEnforce)
                .el("distance", d.distance)
                .el("device_id", d.deviceId)
                .el("only_self_attendance", d.onlySelfAttendance)
                .el("location_change_permitted", d.locationChangePermitted)
                .el("roaming_allowed", d.roamingAllowed)
                .done();
    }

    /**
     * Attendance: the day's first mark of an ID is an Opening, later ones a Closing; an unknown ID or
     * device gets an Error. The children of <xml> are read by position (type, photo, time(s), shift,
     * force_ping, remarks), some also by name.
     */
    private String attendance(Req r) {
        String aid = r.f("aid");
        Device d = devices.get(r.f("device_id"));
        Employee m = employees.get(aid);
        String error = null;
        if (d == null || !d.hash.equals(r.f("hash"))) error = "201-Device is not registered";
        else if (d.status.equals("S") || d.status.equals("X") || d.status.equals("Z"))
            error = "202-Device status " + d.status + " does not allow attendance";
        else if (m == null) error = "101-Attendance ID " + aid + " not found";
        else if (!m.orgId.equals(d.orgId)) error = "102-Attendance ID " + aid + " does not belong to this organisation";
        LocalDateTime t = now();
        if (error != null) {
            // by position: "code-text" (the text is shown), photo, the code (shown as "Error Code"), force_ping
            return new Xml()
                    .el("Error", error)
                    .el("photo", photo(null))
                    .el("error_code", error.substring(0, error.indexOf('-')))
                    .el("force_ping", forcePing)
                    .el("error_time", t.format(DATE_TIME))
                    .el("uidai_rc", "0")
                    .done();
        }
        List<String> day = marks.computeIfAbsent(aid, k -> new TreeMap<>()).computeIfAbsent(t.toLocalDate().toString(), k -> new ArrayList<>());
        day.add(t.format(TIME));
        String opening = t.toLocalDate() + " " + day.get(0);
        String entryName = d.entryId;
        for (EntryPoint e : employees.get(d.empId).entryPoints) if (e.id.equals(d.entryId)) entryName = e.name;
        Xml x = new Xml().el("Attendance_Type", day.size() == 1 ? "Opening" : "Closing")
                .el("photo", photo(aid))
                .el("Opening_Time", opening);
        if (day.size() > 1) x.el("Closing_Time", t.format(DATE_TIME));
        return x.el("shift_name", m.shift)
                .el("force_ping", forcePing)
                .el("remarks", m.name + " at " + entryName + ", mark " + day.size() + " of the day")
                .el("uidai_rc", sha256(aid + t).substring(0, 32))
                .done();
    }

    private static final Map<String, String> STATUS_TEXT = Map.of(
            "A", "Device is active", "I", "Device is active", "D", "Device is active",
            "S", "Device is suspended by the administrator", "X", "Device is refused", "Z", "Device is deregistered",
            "R", "Device restart requested");

    /** Server status: the device's status (unknown device: Z), timeouts, force_ping. R is reported once. */
    private String serverStatus(Req r) {
        Device d = devices.get(r.f("device_id"));
        String status = d == null ? "Z" : d.status;
        if (d != null) {
            if (!r.f("software_version").isEmpty()) d.softwareVersion = r.f("software_version");
            if (d.status.equals("R")) d.status = "A";
        }
        Xml x = new Xml()
                .el("active_status", status)
                .el("status_message", d == null ? "Device " + r.f("device_id") + " is not registered" : STATUS_TEXT.getOrDefault(status, status))
                .el("api_timeout", "30")
                .el("max_att_marking_for_pingupdate", "5")
                .el("update_status", "N");
        if (!statusAnnouncement.isEmpty()) x.el("announcement_msg", statusAnnouncement);
        return x.el("force_ping", forcePing).done();
    }

    /** Ping: status, api_access "announcement,upgrade,N" computed from what the device has seen and runs. */
    private String ping(Req r) {
        Device d = devices.get(r.f("device_id"));
        String status = d == null ? "Z" : d.status;
        boolean ann = d != null && !annEnglish.isEmpty() && d.announcementSeen < announcementSerial;
        boolean upg = d != null && newer(latestVersion, d.softwareVersion);
        if (d != null && d.status.equals("R")) d.status = "A";
        int counter;
        try {
            counter = Integer.parseInt(r.f("db_counter_update"));
        } catch (NumberFormatException e) {
            counter = 0;
        }
        return new Xml()
                .el("active_status", status)
                .el("api_access", (ann ? "Y" : "N") + "," + (upg ? "Y" : "N") + ",N")
                .el("last_server_check", now().format(DateTimeFormatter.ofPattern("yyyy-M-dd HH:mm:ss")))
                .el("next_ping_counter", nextPingCounter)
                .el("db_counter_update", String.valueOf(counter >= 12 ? 0 : counter))
                .done();
    }

    private static boolean newer(String offered, String running) {
        try {
            return Float.parseFloat(offered) > Float.parseFloat(running);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String versionCheck(Req r) {
        return new Xml()
                .el("software_version", latestVersion)
                .el("download_uri", "https://" + HOST + "/apk/PELVIRIO_Client_" + latestVersion + ".apk")
                .done();
    }

    private String announcement(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d != null) d.announcementSeen = announcementSerial;
        boolean exists = !annEnglish.isEmpty();
        return new Xml()
                .el("msg_exist", exists ? "Y" : "N")
                .el("message_eng", exists ? annEnglish : "-")
                .el("message_hindi", exists && !annHindi.isEmpty() ? annHindi : "-")
                .el("display_fixed", annFixed)
                .el("display_time", annDisplayTime)
                .done();
    }

    private String rdUpdate(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("status", "Device " + r.f("device_id") + " is not registered").done();
        d.softwareVersion = r.f("software_version");
        return new Xml().el("status", "Success").done();
    }

    private String errorLog(Req r) {
        return new Xml().el("status", "Success").done();
    }

    /** Deregistration: the device's status becomes Z. */
    private String deregister(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("status_msg", "Device " + r.f("device_id") + " is not registered").done();
        d.status = "Z";
        return new Xml().el("status_msg", "Success: device " + d.deviceId + " is deregistered").done();
    }

    /** Geofence policy: the device's policy when it changed after client_config_datetime, else an error. */
    private String geofencePolicy(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("error", "Device " + r.f("device_id") + " is not registered").done();
        LocalDateTime client = null;
        try {
            client = LocalDateTime.parse(r.f("client_config_datetime"), DATE_TIME);
        } catch (RuntimeException e) {
            // no or unreadable date: the device has no policy yet
        }
        if (client != null && !LocalDateTime.parse(d.policyTime, DATE_TIME).isAfter(client))
            return new Xml().el("error", "No geofencing policy update since " + r.f("client_config_datetime")).done();
        return new Xml()
                .el("status", "Y")
                .el("geofence_enforce", d.geofenceEnforce)
                .el("distance", d.distance)
                .el("only_self_attendance", d.onlySelfAttendance)
                .el("latlong_update_status", d.latLongUpdatePending ? "Y" : "N")
                .el("gps_lat", d.lat)
                .el("gps_long", d.lng)
                .el("location_change_permitted", d.locationChangePermitted)
                .el("roaming_allowed", d.roamingAllowed)
                .done();
    }

    private String geofenceStatus(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("success", "N").done();
        if ("Y".equals(r.f("latlong_updated"))) d.latLongUpdatePending = false;
        return new Xml().el("success", "Y").done();
    }

    private String configUpdate(Req r) {
        Device d = devices.get(r.f("device_id"));
        return new Xml().el("status", d == null ? "Device " + r.f("device_id") + " is not registered" : "Success").done();
    }

    /** Entry-point list (change entry point): Z when the device is deregistered, N when it may not move, else the list. */
    private String entryPointList(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d != null && d.status.equals("Z"))
            return new Xml().el("err_code", "Z").el("err_msg", "Device " + d.deviceId + " has been deregistered by the administrator").done();
        Employee m = employees.get(d != null ? d.empId : r.f("emp_id"));
        if (m == null)
            return new Xml().el("err_code", "N").el("err_msg", "Device " + r.f("device_id") + " is not registered").done();
        if (d != null && d.locationChangePermitted.equals("N"))
            return new Xml().el("err_code", "N").el("err_msg", "Location change is not permitted for this device").done();
        return employeeDetails(new Xml().el("err_code", "Y").el("err_msg", "Entry points of " + m.building), m,
                d != null ? d.deviceId : m.deviceId).done();
    }

    /** Entry-point change confirmed: the device moves to entry_id; returns its coordinates. */
    private String entryPointStatus(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("status_msg", "Device " + r.f("device_id") + " is not registered").done();
        EntryPoint e = employees.get(d.empId).entry(r.f("entry_id"));
        if (e == null) return new Xml().el("status_msg", "Entry point " + r.f("entry_id") + " is not known").done();
        d.entryId = e.id;
        d.lat = e.lat;
        d.lng = e.lng;
        d.latLongUpdatePending = false;
        return new Xml().el("status_msg", "Entry point updated to " + e.name).el("gps_lat", e.lat).el("gps_long", e.lng).done();
    }

    private String deregisterEntryPoint(Req r) {
        Device d = devices.get(r.f("device_id"));
        if (d == null) return new Xml().el("status_msg", "Device " + r.f("device_id") + " is not registered").done();
        d.status = "Z";
        return new Xml().el("status_msg", "Success: device " + d.deviceId + " is removed from its location").done();
    }

    /** Level details: parent_domain, child_domain, client_name of the domain with that api_url. */
    private String levelDetails(Req r) {
        String url = r.f("api_url").replaceAll("/+$", "");
        Xml x = new Xml().open("api_list");
        for (Domain d : allDomains)
            if (d.apiUrl.equals(url))
                x.open("item").el("parent_domain", d.root().appName).el("child_domain", d.appName).el("client_name", d.appName).close("item");
        return x.close("api_list").done();
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** Reply builder: <?xml ...?><xml>...</xml>, no whitespace, escaped text. */
    static final class Xml {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>");

        Xml el(String name, String text) {
            sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
            return this;
        }

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        String done() {
            return sb.append("</xml>").toString();
        }

        static String escape(String s) {
            return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<String, String> photos = new TreeMap<>();

    /** Base64 PNG: the employee's photo (a pattern in a colour of the ID), or a red cross for errors (id null). */
    private String photo(String id) {
        return photos.computeIfAbsent(id == null ? "" : id, k -> {
            int size = 64;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            int colour = k.isEmpty() ? 0xC62828 : (k.hashCode() & 0x7F7F7F) | 0x404040;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean mark = k.isEmpty() ? Math.abs(x - y) < 5 || Math.abs(x + y - size) < 5
                            : (x - 32) * (x - 32) + (y - 24) * (y - 24) < 144 || (y > 42 && Math.abs(x - 32) < y - 30);
                    img.setRGB(x, y, mark ? 0xFFFFFF : colour);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        });
    }

    // ------------------------------------------------------------------------------------------
    // Alone: java -Djdk.net.hosts.file=stubs/hosts stubs/server/stubserver/StubServer.java [stateDir [seed.xml [key.p12]]]
    // (needs PELVIRIO_DATAUPK and PELVIRIO_GAUTHDATA in the environment, like the tests)
    // ------------------------------------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        Path state = Paths.get(args.length > 0 ? args[0] : "target/stub-state");
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.xml");
        Path key = Paths.get(args.length > 2 ? args[2] : "target/stub.p12");
        StubServer s = start(state, seed, key);
        System.out.println("[stub-server] https://" + HOST + ":" + PORT + " (loopback), state " + state.toAbsolutePath()
                + (s.expectedAuth == null ? ", NO credentials set: every call gets 401" : ""));
        for (String row : s.routeTable()) System.out.println("[stub-server]   " + row);
        Thread.currentThread().join();
    }
}
