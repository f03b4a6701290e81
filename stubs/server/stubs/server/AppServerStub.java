/*
 * Stand-in for the app's own server at https://app-server.example/api/... (the maker's, which cannot
 * be had here). It does the work from what the app sends, with its state in memory: it issues and
 * checks one-time codes (writing the SMS it would have sent to its log, as no SMS gateway is here),
 * keeps users and gives each a user id, stores reported incidents and returns a user's incidents, and
 * hands out the XMPP server configuration and an XMPP account per user (created on the local prosody
 * with prosodyctl). Runs inside the tests' JVM, or on its own through main().
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class AppServerStub {

    private static final Logger LOG = Logger.getLogger(AppServerStub.class.getName());

    // Chat server settings handed out by /api/getimconfiguration.
    public String imDomain = "app-server.example";
    public String imHost = "127.0.0.1";
    public String imName = "app-server.example";
    public String imPortC2s = "5222";
    public String imPortS2s = "5269";
    public String imMucService = "conference.app-server.example";
    /** Creates an XMPP account; user name, imDomain and password are appended. */
    public List<String> registerCommand = Arrays.asList("prosodyctl", "register");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new ArrayList<String>();
    private final Map<String, String> codes = new HashMap<String, String>();          // number -> latest code
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>(); // userId -> user
    private final Map<String, JsonObject> imAccounts = new HashMap<String, JsonObject>(); // userId -> credentials
    private final List<JsonObject> incidents = new ArrayList<JsonObject>();
    private int userCount;
    private int incidentCount;

    /** A request the real server would turn down. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Endpoint {
        JsonObject answer(JsonObject body) throws Refused, IOException;
    }

    /** Listens on 127.0.0.1:port (0 = any free port); call start(). */
    public AppServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("requestOTP", this::requestOtp);
        route("registersourcinguser", this::registerSourcingUser);
        route("reportincidents", this::reportIncidents);
        route("getreportedincidents", this::getReportedIncidents);
        route("getimconfiguration", this::getImConfiguration);
        route("getimcredentialconfiguration", this::getImCredentials);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. url("requestOTP") -> http://127.0.0.1:port/api/requestOTP */
    public String url(String endpoint) {
        return "http://127.0.0.1:" + getPort() + "/api/" + endpoint;
    }

    /** Every SMS the server would have sent, oldest first. */
    public synchronized List<String> log() {
        return new ArrayList<String>(log);
    }

    /** The latest code texted to the number (country prefix + number, e.g. "919876543210"), or null. */
    public synchronized String lastCodeSentTo(String number) {
        return codes.get(number);
    }

    /** Seeds a user (a SourcingUserObject tree) as if registered; gives it a userId if it has none. */
    public synchronized JsonObject addUser(JsonObject user) {
        JsonObject stored = user.deepCopy();
        if (text(stored, "userId") == null) {
            stored.addProperty("userId", "user" + (++userCount));
        }
        if (text(stored, "password") == null) {
            stored.addProperty("password", secret());
        }
        stored.remove("additionalInfo");
        users.put(text(stored, "userId"), stored);
        return stored.deepCopy();
    }

    /** Seeds an incident (a ReportIncidentDetailsObject tree) as if reported; returns it as stored. */
    public synchronized JsonObject addIncident(JsonObject incident) {
        JsonObject stored = incident.deepCopy();
        stored.addProperty("id", ++incidentCount);
        stored.addProperty("lastModifiedOn", System.currentTimeMillis());
        stored.addProperty("responseTopic", "incident" + incidentCount);
        incidents.add(stored);
        return stored.deepCopy();
    }

    private void route(String endpoint, final Endpoint handler) {
        server.createContext("/api/" + endpoint, exchange -> serve(exchange, handler));
    }

    private void serve(HttpExchange exchange, Endpoint handler) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refused(405, "POST only");
            }
            String text = read(exchange.getRequestBody());
            JsonElement body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            if (!body.isJsonObject()) {
                throw new Refused(400, "JSON object expected");
            }
            synchronized (this) {
                answer = handler.answer(body.getAsJsonObject()).toString();
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            answer = error(e.getMessage());
        } catch (Refused e) {
            status = e.status;
            answer = error(e.getMessage());
        }
        LOG.info(exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // body: UserContactOTPObject {type: "" first request / "text" resend, contactNo: prefix + number}
    private JsonObject requestOtp(JsonObject body) throws Refused {
        String number = text(body, "contactNo");
        if (number == null || number.isEmpty()) {
            throw new Refused(400, "no contactNo");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(number, code);
        String sms = "SMS to " + number + ("text".equals(text(body, "type")) ? " (resend)" : "")
                + ": Your Road Safety verification code is " + code;
        log.add(sms);
        LOG.info(sms);
        return new JsonObject();
    }

    // body: SourcingUserObject; a new user brings additionalInfo.otp, a known userId is updated.
    private JsonObject registerSourcingUser(JsonObject user) throws Refused {
        String userId = text(user, "userId");
        if (userId != null && users.containsKey(userId)) {
            JsonObject stored = user.deepCopy();
            stored.remove("additionalInfo");
            if (text(stored, "password") == null) {
                stored.add("password", users.get(userId).get("password"));
            }
            users.put(userId, stored);
            return stored.deepCopy();
        }
        String number = text(user, "countryCode") + text(user, "contactNo");
        JsonObject info = user.has("additionalInfo") && user.get("additionalInfo").isJsonObject()
                ? user.getAsJsonObject("additionalInfo") : new JsonObject();
        String code = codes.get(number);
        if (code == null || !code.equals(text(info, "otp"))) {
            throw new Refused(403, "wrong verification code for " + number);
        }
        codes.remove(number);
        JsonObject fresh = user.deepCopy();
        fresh.remove("userId");
        return addUser(fresh);
    }

    // body: ReportIncidents {incidents: [...]}; answers what was stored.
    private JsonObject reportIncidents(JsonObject body) throws Refused {
        JsonArray reported = body.has("incidents") && body.get("incidents").isJsonArray()
                ? body.getAsJsonArray("incidents") : new JsonArray();
        if (reported.size() == 0) {
            throw new Refused(400, "no incidents");
        }
        JsonArray stored = new JsonArray();
        for (JsonElement incident : reported) {
            stored.add(addIncident(incident.getAsJsonObject()));
        }
        JsonObject answer = new JsonObject();
        answer.add("incidents", stored);
        return answer;
    }

    // body: IncidentRequestObject; answers the incidents reported by reportedBy.userId.
    private JsonObject getReportedIncidents(JsonObject body) {
        String userId = reporterId(body);
        JsonArray found = new JsonArray();
        for (JsonObject incident : incidents) {
            if (userId != null && userId.equals(reporterId(incident))) {
                found.add(incident.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("incidents", found);
        return answer;
    }

    // body: empty; answers ServerConfiguration {parameters: [{key, value}]}.
    private JsonObject getImConfiguration(JsonObject body) {
        JsonArray parameters = new JsonArray();
        parameter(parameters, "app.im.server.domain", imDomain);
        parameter(parameters, "app.im.server.host", imHost);
        parameter(parameters, "app.im.server.name", imName);
        parameter(parameters, "app.im.server.port.c2s", imPortC2s);
        parameter(parameters, "app.im.server.port.s2s", imPortS2s);
        parameter(parameters, "app.im.service.name.muc", imMucService);
        JsonObject answer = new JsonObject();
        answer.add("parameters", parameters);
        return answer;
    }

    // body: SourcingUserObject; answers ChatServerUserCredentials {userName, password}.
    private JsonObject getImCredentials(JsonObject user) throws Refused, IOException {
        String userId = text(user, "userId");
        if (userId == null || !users.containsKey(userId)) {
            throw new Refused(403, "unknown user " + userId);
        }
        JsonObject account = imAccounts.get(userId);
        if (account == null) {
            String userName = userId.toLowerCase(Locale.ROOT);
            String password = secret();
            List<String> command = new ArrayList<String>(registerCommand);
            command.addAll(Arrays.asList(userName, imDomain, password));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = read(process.getInputStream());
            try {
                if (process.waitFor() != 0) {
                    throw new Refused(500, "could not create XMPP account " + userName + ": " + output);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            LOG.info("XMPP account " + userName + "@" + imDomain + " created");
            account = new JsonObject();
            account.addProperty("userName", userName);
            account.addProperty("password", password);
            imAccounts.put(userId, account);
        }
        return account.deepCopy();
    }

    private static String reporterId(JsonObject holder) {
        JsonElement reporter = holder.get("reportedBy");
        return reporter != null && reporter.isJsonObject() ? text(reporter.getAsJsonObject(), "userId") : null;
    }

    private static void parameter(JsonArray parameters, String key, String value) {
        JsonObject parameter = new JsonObject();
        parameter.addProperty("key", key);
        parameter.addProperty("value", value);
        parameters.add(parameter);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private String secret() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs on its own: java ... stubs.server.AppServerStub [port] (default 8080). */
    public static void main(String[] args) throws IOException {
        AppServerStub stub = new AppServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.start();
        System.out.println("App server stand-in at http://127.0.0.1:" + stub.getPort() + "/api/");
    }
}
