// Stand-in for the maker's sign-up, sign-in and billing server: the one folder (deviceId.php,
// getUserData.php, ...) that the app talks to. In memory, no dependencies; it takes no payment
// unless its owner's own Java call tells it to. Start: java stubs/server/vpnstub/SignupServer.java PORT
package vpnstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignupServer {

    static class Device {
        String deviceId, email, firstEmail, regDate, endTrial, pin, username, password;
        boolean pinPassed;
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private volatile boolean acceptCharges;

    public SignupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SignupServer server = new SignupServer(Integer.parseInt(args[0]));
        System.out.println("Sign-up server stand-in at http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Billing is never taken by the stand-in itself: only its owner may let charges through.
    public void acceptCharges(boolean accept) {
        acceptCharges = accept;
    }

    // The PIN last mailed to the device.
    public String mailedPin(String macAddress) {
        Device device = devices.get(macAddress);
        return device == null ? null : device.pin;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8.name());
        if ("POST".equals(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
        }
        String answer;
        synchronized (this) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        }
        byte[] body = answer == null ? "Not found".getBytes(StandardCharsets.UTF_8) : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String file, Map<String, String> form) {
        Device device = devices.get(form.getOrDefault("MacAddress", ""));
        switch (file) {
            case "deviceId.php":
                if (device == null) {
                    device = new Device();
                    devices.put(form.getOrDefault("MacAddress", ""), device);
                }
                device.deviceId = form.get("DeviceID");
                device.email = form.getOrDefault("Email", "");
                device.regDate = form.get("RegDate");
                if (device.firstEmail == null) {
                    device.firstEmail = device.email;
                    device.endTrial = form.get("EndTrial");
                }
                device.pin = String.format("%04d", random.nextInt(10000));
                device.pinPassed = false;
                System.out.println("Mail to " + device.email + ": your PIN is " + device.pin);
                return "success";
            case "checkPin.php":
                if (device != null && device.email.equals(form.get("Email")) && device.pin.equals(form.get("Pin"))) {
                    device.pinPassed = true;
                    return "success";
                }
                return "fail";
            case "getUserData.php":
                if (device == null) {
                    return "";
                }
                return "{\"PinPassed\":" + quote(device.pinPassed ? "passed" : "required")
                        + ",\"Email\":" + quote(device.email)
                        + ",\"Username\":" + quote(device.username == null ? "" : device.username)
                        + ",\"Password\":" + quote(device.password == null ? "" : device.password)
                        + ",\"Trial\":" + quote(hasTrial(device) ? "trial" : "no trial") + "}";
            case "checkUser.php":
                if (passwords.containsKey(form.getOrDefault("Email", ""))) {
                    return "done";
                }
                return device != null && device.pinPassed && device.email.equals(form.get("Email")) ? "pay" : "fail";
            case "checkTrial.php":
                return device != null && hasTrial(device) ? "access" : "no access";
            case "checkVPN.php":
                String password = passwords.get(form.getOrDefault("Username", ""));
                return "{\"status\":" + quote(password != null && password.equals(form.get("Password")) ? "success" : "fail") + "}";
            case "checkPaid.php":
                return device != null && device.username != null ? "success" : "no success";
            case "selectEmail.php":
                return device == null ? "" : device.email;
            case "chargeVPN.php":
                // a trial plan is charged only while the device still has its trial
                boolean trialRefused = "1".equals(form.get("Plan")) && (device == null || !hasTrial(device));
                return charge(device, form, acceptCharges && !trialRefused) ? "success" : "fail";
            case "chargeIAB.php":
                return "{\"status\":" + quote(charge(device, form, acceptCharges) ? "success" : "fail") + "}";
            case "chargeVPN.html":
                return "<html><body><p>Payment is not taken here.</p><p>Plan " + html(form.get("Trial"))
                        + " for device " + html(form.get("MacAddress")) + " (" + html(form.get("DeviceId")) + ")</p></body></html>";
            default:
                return null;
        }
    }

    // A trial for the e-mail that the device first registered with, until the first trial end.
    private boolean hasTrial(Device device) {
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(String.valueOf(device.endTrial));
            return device.email.equals(device.firstEmail) && new Date().before(end);
        } catch (ParseException e) {
            return false;
        }
    }

    // A paid charge makes the device's account: the e-mail is its user name; the login is mailed.
    private boolean charge(Device device, Map<String, String> form, boolean accepted) {
        if (!accepted) {
            return false;
        }
        if (device == null) {
            device = new Device();
            device.email = form.getOrDefault("EmailAddress", "");
            devices.put(form.getOrDefault("MacAddress", ""), device);
        }
        device.username = form.getOrDefault("EmailAddress", device.email);
        device.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        passwords.put(device.username, device.password);
        System.out.println("Mail to " + device.username + ": user name " + device.username + ", password " + device.password);
        return true;
    }

    private static Map<String, String> parse(String encoded, String charset) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return form;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
