// Stand-in for the service's SOAP (ASMX, SOAP 1.1) server MobileOperations.asmx and its image
// host, which can't be had here. It loads members from stubs/soapservice/data/members.tsv,
// keeps everything else (logs, devices, purchases, locations, contact messages, photos) in
// memory, and serves the placeholder photos in that folder under /Images/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads members.tsv into maps keyed by the MemberID column, then starts a JDK HttpServer on
 * localhost with a SOAP context and an image context. soap() takes the method name from the last
 * path segment of the SOAPAction header. It then flattens every element that holds only text into
 * a map keyed by local name, so a repeated name keeps its last value. answer() runs each method
 * under the object's lock and returns an XML fragment. That fragment goes into MethodResult inside
 * MethodResponse, and a null result gives an empty MethodResponse. Any RuntimeException, including
 * an unknown method, becomes a 500 soap:Fault. image() serves uploaded bytes before files under
 * DATA.
 */
public class SoapService {
    public static final Path DATA = Paths.get("stubs", "soapservice", "data");
    private static final String NAMESPACE = "http://www.mobileservice.example/";
    private static final String[] MEMBER_FIELDS = {"MemberID", "Name", "Email", "Age", "Plaka", "ProfileImage",
            "Distance", "MembershipType", "NewMessageCount", "SettingsNot", "AccessToken"};
    private static final int BATCH = 3;
    private static final Pattern PARAM = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</(?:\\w+:)?\\1>");

    public final Map<Long, Map<String, String>> members = new LinkedHashMap<>();
    /** Each log: memberId, otherId, liked. */
    public final List<String[]> logs = new ArrayList<>();
    /** Device id to member id. */
    public final Map<String, Long> devices = new HashMap<>();
    public final List<Map<String, String>> purchases = new ArrayList<>();
    /** Each message: name, email, message. */
    public final List<String[]> contactMessages = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final HttpServer server;

    public SoapService(int port) throws IOException {
        List<String> lines = Files.readAllLines(DATA.resolve("members.tsv"));
        String[] header = lines.get(0).split("\t", -1);
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> member = new HashMap<>();
            for (int i = 0; i < header.length; i++) member.put(header[i], cells[i]);
            members.put(Long.parseLong(member.get("MemberID")), member);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/WebServices/MobileOperations.asmx", this::soap);
        server.createContext("/Images/", this::image);
        server.start();
    }

    public String url() {
        return host() + "/WebServices/MobileOperations.asmx";
    }

    public String host() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = uploads.get(path);
        Path file = DATA.resolve(path.substring("/Images/".length())).normalize();
        if (body == null && file.startsWith(DATA) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        send(exchange, body == null ? 404 : 200, "image/png", body == null ? new byte[0] : body);
    }

    private void soap(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String method = action.substring(action.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) p.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));

        String result;
        try {
            result = answer(method, p);
        } catch (RuntimeException e) {
            String fault = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
            send(exchange, 500, "text/xml; charset=utf-8", envelope(fault));
            return;
        }
        String response = "<" + method + "Response xmlns=\"" + NAMESPACE + "\">"
                + (result == null ? "" : "<" + method + "Result>" + result + "</" + method + "Result>")
                + "</" + method + "Response>";
        send(exchange, 200, "text/xml; charset=utf-8", envelope(response));
    }

    private synchronized String answer(String method, Map<String, String> p) {
        Map<String, String> member = p.containsKey("memberId") ? members.get(Long.parseLong(p.get("memberId"))) : null;
        switch (method) {
            case "RefreshMember":
                return member == null ? null : memberXml(member, null);
            case "CheckIfPatient":
                for (Map<String, String> each : members.values()) {
                    boolean found = !p.get("googleId").isEmpty() ? p.get("googleId").equals(each.get("GoogleId"))
                            : !p.get("facebookId").isEmpty() ? p.get("facebookId").equals(each.get("FacebookId"))
                            : (p.get("username").equalsIgnoreCase(each.get("UserName")) || p.get("username").equalsIgnoreCase(each.get("Email")))
                            && p.get("password").equals(each.get("Password"));
                    if (found) return memberXml(each, null);
                }
                return null;
            case "ForgetPassword":
                return String.valueOf(findBy("Email", p.get("email")) != null);
            case "LoginWithFacebook": {
                Map<String, String> found = findBy("FacebookId", p.get("facebookId"));
                if (found == null) found = findBy("Email", p.get("email"));
                if (found == null) {
                    found = new HashMap<>();
                    found.put("MemberID", String.valueOf(members.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1));
                    found.put("Name", p.get("name"));
                    found.put("Email", p.get("email"));
                    found.put("MembershipType", "1");
                    members.put(Long.parseLong(found.get("MemberID")), found);
                }
                found.put("FacebookId", p.get("facebookId"));
                return memberXml(found, null);
            }
            case "ChangeProfilePhoto": {
                Map<String, String> owner = members.get(Long.parseLong(p.get("id")));
                if (owner == null) return null;
                String path = "/Images/uploads/" + p.get("id") + "-" + (uploads.size() + 1) + ".png";
                uploads.put(path, Base64.getMimeDecoder().decode(p.get("base64String")));
                owner.put("ProfileImage", path);
                return path;
            }
            case "RemoveAndroidDevice":
                return String.valueOf(devices.remove(p.get("currentId")) != null);
            case "AddAndroidDevice":
                if (!members.containsKey(Long.parseLong(p.get("mid")))) return "false";
                if (p.get("prevId") != null) devices.remove(p.get("prevId"));
                devices.put(p.get("currentId"), Long.parseLong(p.get("mid")));
                return "true";
            case "PurchaseAndroid":
                if (member == null || p.get("token") == null || p.get("expiryDate") == null) return "false";
                purchases.add(new HashMap<>(p));
                member.put("MembershipType", p.get("memberShipType"));
                return "true";
            case "AddMemberLog":
                logs.add(new String[]{p.get("memberId"), p.get("otherId"), p.get("liked")});
                return "true";
            case "GetPeople":
                return member == null ? null : people(member, p);
            case "UpdateLocation":
                if (member == null) return "false";
                member.put("Latitude", p.getOrDefault("latitude", ""));
                member.put("Longitude", p.getOrDefault("longitude", ""));
                return "true";
            case "CheckAndroidSubscription":
                for (Map<String, String> purchase : purchases) {
                    if (purchase.get("memberId").equals(p.get("memberId")) && purchase.get("token").equals(p.get("receiptData"))
                            && LocalDateTime.parse(purchase.get("expiryDate")).isAfter(LocalDateTime.now())) return "true";
                }
                return "false";
            case "SendContactMessage":
                contactMessages.add(new String[]{p.get("name"), p.get("email"), p.get("message")});
                return "true";
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    /** Up to BATCH members other than me, not in currentlist and not logged by me before. */
    private String people(Map<String, String> me, Map<String, String> p) {
        List<String> seen = new ArrayList<>(List.of(p.getOrDefault("currentlist", "").split(",")));
        seen.add(me.get("MemberID"));
        for (String[] log : logs) if (log[0].equals(me.get("MemberID"))) seen.add(log[1]);

        String lat = p.getOrDefault("latitude", me.get("Latitude")), lng = p.getOrDefault("longitude", me.get("Longitude"));
        StringBuilder xml = new StringBuilder();
        int count = 0;
        for (Map<String, String> other : members.values()) {
            if (count == BATCH || seen.contains(other.get("MemberID"))) continue;
            xml.append("<WS_Members>").append(memberXml(other, distance(lat, lng, other))).append("</WS_Members>");
            count++;
        }
        return xml.toString();
    }

    private static String distance(String lat, String lng, Map<String, String> other) {
        if (lat == null || lat.isEmpty() || lng == null || lng.isEmpty() || other.getOrDefault("Latitude", "").isEmpty()) return "0";
        double lat1 = Math.toRadians(Double.parseDouble(lat)), lat2 = Math.toRadians(Double.parseDouble(other.get("Latitude")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(other.get("Longitude")) - Double.parseDouble(lng));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return String.valueOf(6371 * 2 * Math.asin(Math.sqrt(a)));
    }

    private Map<String, String> findBy(String field, String value) {
        for (Map<String, String> each : members.values())
            if (value != null && !value.isEmpty() && value.equalsIgnoreCase(each.get(field))) return each;
        return null;
    }

    private static String memberXml(Map<String, String> member, String distance) {
        StringBuilder xml = new StringBuilder();
        for (String field : MEMBER_FIELDS) {
            String value = field.equals("Distance") ? distance : member.get(field);
            if (value != null && !value.isEmpty()) xml.append("<").append(field).append(">").append(escape(value)).append("</").append(field).append(">");
        }
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
