package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the clinic's server, which can't be had here. It speaks the protocol that the app's
 * parsers speak (../shared/backend.md) on one port for every request path, and keeps its data in
 * memory, starting from a plain text file (stubs/clinic-data.txt). It does not check Passcode.
 * Start it from the project's root with: java stubs/ClinicServer.java [port] (8080 by default).
 */
public class ClinicServer {

    /** The two characters that the server puts after every appointment code and file number. */
    static final String SUFFIX = ".0";
    static final int DAYS = 5, SLOTS = 5;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE2 = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter TAB = DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);

    record User(String prn, String password, String name, String tel, String mobile, String email) {}
    record Dependent(String prn, String fileNumber, String name) {}
    record Doctor(String dept, String code, String name, List<String> times) {}
    static final class Appointment {
        long code; String prn, fileNumber, doctor, time, createdBy, tel, mobile, email; LocalDate date;
    }

    private String cryptKey, cryptIV, androidVersion, androidURL;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Dependent> dependents = new ArrayList<>();
    private final Map<String, String> departments = new LinkedHashMap<>();
    private final Map<String, Doctor> doctors = new LinkedHashMap<>();
    private final List<Appointment> appointments = new ArrayList<>();
    private HttpServer httpServer;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ClinicServer server = new ClinicServer(Path.of("stubs", "clinic-data.txt"));
        System.out.println("Clinic stand-in server on http://localhost:" + server.start(port));
    }

    public ClinicServer(Path dataFile) throws IOException {
        LocalDate today = LocalDate.now();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "crypt" -> { cryptKey = f[1]; cryptIV = f[2]; }
                case "app" -> { androidVersion = f[1]; androidURL = f[2]; }
                case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4], f[5], f[6]));
                case "dependent" -> dependents.add(new Dependent(f[1], f[2], f[3]));
                case "department" -> departments.put(f[1], f[2]);
                case "doctor" -> doctors.put(f[2], new Doctor(f[1], f[2], f[3], List.of(f[4].split(","))));
                case "appointment" -> {
                    Appointment a = new Appointment();
                    a.code = Long.parseLong(f[1]); a.prn = f[2]; a.fileNumber = f[3]; a.doctor = f[4];
                    a.date = today.plusDays(Integer.parseInt(f[5])); a.time = f[6]; a.createdBy = f[7];
                    a.tel = f[8]; a.mobile = f[9]; a.email = f[10];
                    appointments.add(a);
                }
                default -> throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Starts listening on this machine's loopback address; port 0 takes a free one. */
    public int start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::exchange);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] reply = handle(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Answers one request's form fields with the reply's JSON text. */
    public synchronized String handle(Map<String, String> form) {
        String action = form.getOrDefault("Action", "");
        User user = users.get(form.get("LID"));
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> message = new LinkedHashMap<>();
        if ("GetApps".equals(action)) {
            message.put("AndroidVersion", androidVersion);
            message.put("AndroidURL", androidURL);
        }
        reply.put("message", List.of(message));
        String error = user == null ? "Invalid PRN or Password" : switch (action) {
            case "Login" -> login(user, form.get("PWD"), reply);
            case "GetApps" -> getApps(user, reply);
            case "GetDepnts" -> { reply.put("Dependents", dependentsOf(user)); yield null; }
            case "GetDepts" -> getDepts(reply);
            case "GetSlots" -> getSlots(form.get("DeptCode"), reply);
            case "AddApp" -> addApp(user, form, reply);
            case "UpdApp" -> updApp(user, form);
            case "DelApp" -> delApp(user, form.get("AppCode"));
            default -> "Unknown request";
        };
        message.put("Status", error == null ? "s" : "f");
        if (error != null) {
            message.put("En", error);
        }
        return json(reply);
    }

    private String login(User user, String encrypted, Map<String, Object> reply) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(cryptKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(cryptIV.getBytes(StandardCharsets.UTF_8)));
            String password = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
            if (!password.equals(user.password())) {
                return "Invalid PRN or Password";
            }
        } catch (Exception e) {
            return "Invalid PRN or Password";
        }
        reply.put("UserInfo", List.of(Map.of("DisplayName", user.name(), "TelephoneNumber", user.tel(),
                "Mobile", user.mobile(), "EMail", user.email())));
        return null;
    }

    private String getApps(User user, Map<String, Object> reply) {
        LocalDate today = LocalDate.now();
        List<Object> list = new ArrayList<>();
        appointments.stream()
                .filter(a -> a.prn.equals(user.prn()) && !a.date.isBefore(today))
                .sorted(Comparator.comparing((Appointment a) -> a.date).thenComparing(a -> a.time))
                .forEach(a -> {
                    Doctor doctor = doctors.get(a.doctor);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("AppointmentCode", a.code + SUFFIX);
                    item.put("FileNumber", a.fileNumber + SUFFIX);
                    item.put("PatientName", dependentName(a.fileNumber));
                    item.put("TelephoneNumber", a.tel);
                    item.put("MobileNumber", a.mobile);
                    item.put("Email", a.email);
                    item.put("DoctorCode", doctor.code());
                    item.put("DoctorName", doctor.name());
                    item.put("Speciality", departments.get(doctor.dept()));
                    item.put("AppointmentDate2", a.date.format(DATE2));
                    item.put("AppointmentDate3", a.date.format(ISO));
                    item.put("AppointmentTime2", a.time);
                    item.put("CreatedBy", a.createdBy);
                    list.add(item);
                });
        reply.put("Appointments", list);
        return null;
    }

    private String dependentName(String fileNumber) {
        return dependents.stream().filter(d -> d.fileNumber().equals(fileNumber))
                .map(Dependent::name).findFirst().orElse("");
    }

    private List<Object> dependentsOf(User user) {
        List<Object> list = new ArrayList<>();
        for (Dependent d : dependents) {
            if (d.prn().equals(user.prn())) {
                list.add(Map.of("PatientName", d.name(), "FileNumber", d.fileNumber() + SUFFIX));
            }
        }
        return list;
    }

    /** The days that can be booked: the five days after today. */
    private static List<LocalDate> nextDays() {
        List<LocalDate> days = new ArrayList<>();
        for (int i = 1; i <= DAYS; i++) {
            days.add(LocalDate.now().plusDays(i));
        }
        return days;
    }

    private String getDepts(Map<String, Object> reply) {
        List<Object> list = new ArrayList<>();
        departments.forEach((code, name) -> list.add(Map.of("DepartmentCode", code, "DepartmentName", name)));
        reply.put("Departments", list);
        List<Object> days = new ArrayList<>();
        for (LocalDate day : nextDays()) {
            days.add(Map.of("Date3", day.format(DAY)));
        }
        reply.put("NextDays", days);
        return null;
    }

    private String getSlots(String dept, Map<String, Object> reply) {
        if (!departments.containsKey(dept)) {
            return "Unknown department";
        }
        List<Object> days = new ArrayList<>();
        int n = 0;
        for (LocalDate day : nextDays()) {
            days.add(Map.of("Date", day.format(ISO), "Date2", day.format(TAB), "Date3", day.format(DAY)));
            List<Object> table = new ArrayList<>();
            for (Doctor doctor : doctors.values()) {
                if (!doctor.dept().equals(dept)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("DocCode", doctor.code());
                row.put("DocName", doctor.name());
                List<String> free = doctor.times().stream().filter(t -> !isBooked(doctor.code(), day, t)).toList();
                for (int slot = 1; slot <= SLOTS; slot++) {
                    row.put("TimeSlot" + slot, slot <= free.size() ? free.get(slot - 1) : "");
                }
                table.add(row);
            }
            reply.put("TblFinalSlot" + (++n), table);
        }
        reply.put("NextDays", days);
        return null;
    }

    private boolean isBooked(String doctor, LocalDate day, String time) {
        return appointments.stream().anyMatch(a -> a.doctor.equals(doctor) && a.date.equals(day) && a.time.equals(time));
    }

    private String addApp(User user, Map<String, String> form, Map<String, Object> reply) {
        Doctor doctor = doctors.get(form.get("DoctCode"));
        if (doctor == null || !doctor.dept().equals(form.get("DeptCode"))) {
            return "Unknown doctor";
        }
        String fileNumber = form.get("FileNumber");
        if (dependents.stream().noneMatch(d -> d.prn().equals(user.prn()) && d.fileNumber().equals(fileNumber))) {
            return "Unknown patient";
        }
        LocalDate day;
        try {
            day = LocalDate.parse(form.get("AppDate"), ISO);
        } catch (RuntimeException e) {
            return "Unknown date";
        }
        String time = form.get("AppTime");
        if (!nextDays().contains(day) || !doctor.times().contains(time) || isBooked(doctor.code(), day, time)) {
            return "The selected time is no longer available";
        }
        Appointment a = new Appointment();
        a.code = appointments.stream().mapToLong(x -> x.code).max().orElse(5000) + 1;
        a.prn = user.prn(); a.fileNumber = fileNumber; a.doctor = doctor.code(); a.date = day; a.time = time;
        a.createdBy = "ITUSER"; a.tel = form.get("PhoneNo"); a.mobile = form.get("MobileNo"); a.email = form.get("Email");
        appointments.add(a);
        reply.put("Appointment", List.of(Map.of("AppointmentCode", a.code + SUFFIX)));
        return null;
    }

    private Appointment find(User user, String code) {
        return appointments.stream().filter(a -> a.prn.equals(user.prn()) && String.valueOf(a.code).equals(code))
                .findFirst().orElse(null);
    }

    private String updApp(User user, Map<String, String> form) {
        Appointment a = find(user, form.get("AppCode"));
        if (a == null) {
            return "Appointment not found";
        }
        a.tel = form.get("PhoneNo"); a.mobile = form.get("MobileNo"); a.email = form.get("Email");
        return null;
    }

    private String delApp(User user, String code) {
        Appointment a = find(user, code);
        if (a == null) {
            return "Appointment not found";
        }
        appointments.remove(a);
        return null;
    }

    /** Writes maps, lists and strings as JSON text. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            map.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (Object v : list) {
                out.append(out.length() > 1 ? "," : "").append(json(v));
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
        return out.toString();
    }
}
