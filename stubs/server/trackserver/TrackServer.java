/*
 * Stand-in for the tracking server that the devices report to and the app talks to. The real
 * server is not available here; this small HTTP server answers the same web methods from the data
 * in /trackserver/data.json, keeping all changes in memory while it runs.
 */
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackServer implements HttpHandler {

    /** Alarm type names by warnStr field index (3..12). */
    static final String[] WARN_NAMES = {null, null, null, "SOS", "Vibration", "Offline", "LowPower",
            "DisPower", "ZoneIn", "ZoneOut", "Expire", "Speeding", "Displacement"};

    /** warnStr field of each FilterWarn character, in order. */
    static final int[] FILTER_FIELDS = {10, 4, 11, 12};

    /** Command types in the order of the sendCommand flags ("a-b-c-d"), with their names. */
    static final String[] COMMAND_TYPES = {"DY", "HFY", "SF", "CF"};
    static final String[] COMMAND_NAMES = {"Cut oil", "Restore oil", "Set fence", "Remove fence"};

    static class User {
        int id;
        String loginName, password, name, contact, phone, timeZone, warnStr;
    }

    static class Device {
        int id, userId;
        String name, sn, type, phone, speedLimit, hireExpireTime, activeTime, status, sendCommand,
                carNum, password, warnStr;
        List<Point> track = new ArrayList<>();
    }

    static class Point {
        Date time;
        double lat, lng, speed;
        int course, stop, stm;
    }

    static class Alarm {
        int id, deviceId, type;
        Date time;
    }

    static class Fence {
        int id, deviceId;
        String name;
        double lat, lng, radius;
        Date created;
    }

    static class Command {
        int id, deviceId, polls;
        String type, responseText = "";
        Date sent, responded;
    }

    static class Place {
        String name;
        double lat, lng;
    }

    private HttpServer http;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private final List<Fence> fences = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private int nextAlarmId = 1, nextFenceId = 1, nextCommandId = 1;
    /** Zone of the request being answered: TimeZones (or TimeZone) hours from UTC, else the JVM's. */
    private TimeZone zone;

    public static TrackServer start(int port) throws IOException {
        TrackServer server = new TrackServer();
        server.load();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TrackServer server = start(Integer.parseInt(System.getProperty("port", "8089")));
        System.out.println("Tracking server stand-in at http://127.0.0.1:" + server.getPort()
                + "/ (web methods under /ws/)");
    }

    /** Records a new alarm of the given type (warnStr field 3..12) for the device now. */
    public synchronized int addAlarm(int deviceId, int type) {
        if (!devices.containsKey(deviceId) || type < 3 || type > 12) {
            throw new IllegalArgumentException("unknown device " + deviceId + " or alarm type " + type);
        }
        Alarm a = new Alarm();
        a.id = nextAlarmId++;
        a.deviceId = deviceId;
        a.type = type;
        a.time = new Date();
        alarms.add(a);
        return a.id;
    }

    // ---------------------------------------------------------------- data

    private void load() throws IOException {
        InputStream in = TrackServer.class.getResourceAsStream("/trackserver/data.json");
        if (in == null) {
            throw new IOException("/trackserver/data.json not found on the classpath");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        // All "ago" times count back from the start, taken to the whole minute.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date base = c.getTime();
        try {
            JSONObject data = new JSONObject(buf.toString("UTF-8"));
            JSONArray arr = data.getJSONArray("users");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                User u = new User();
                u.id = o.getInt("userID");
                u.loginName = o.getString("loginName");
                u.password = o.getString("password");
                u.name = o.getString("name");
                u.contact = o.getString("contact");
                u.phone = o.getString("phone");
                u.timeZone = o.getString("timeZone");
                u.warnStr = o.getString("warnStr");
                users.put(u.id, u);
            }
            arr = data.getJSONArray("devices");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Device d = new Device();
                d.id = o.getInt("id");
                d.userId = o.getInt("userID");
                d.name = o.getString("name");
                d.sn = o.getString("sn");
                d.type = o.getString("type");
                d.phone = o.getString("phone");
                d.speedLimit = o.getString("speedLimit");
                d.hireExpireTime = o.getString("hireExpireTime");
                d.activeTime = o.getString("activeTime");
                d.status = o.getString("status");
                d.sendCommand = o.getString("sendCommand");
                d.carNum = o.getString("carNum");
                d.password = o.getString("password");
                d.warnStr = o.getString("warnStr");
                JSONArray track = o.getJSONArray("track");
                for (int j = 0; j < track.length(); j++) {
                    JSONObject t = track.getJSONObject(j);
                    Point p = new Point();
                    p.time = ago(base, t.getInt("ago"));
                    p.lat = t.getDouble("lat");
                    p.lng = t.getDouble("lng");
                    p.course = t.getInt("course");
                    p.speed = t.getDouble("speed");
                    p.stop = t.getInt("stop");
                    p.stm = t.getInt("stm");
                    d.track.add(p);
                }
                d.track.sort((x, y) -> x.time.compareTo(y.time));
                devices.put(d.id, d);
            }
            arr = data.getJSONArray("places");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Place p = new Place();
                p.name = o.getString("name");
                p.lat = o.getDouble("lat");
                p.lng = o.getDouble("lng");
                places.add(p);
            }
            arr = data.getJSONArray("alarms");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Alarm a = new Alarm();
                a.id = o.getInt("id");
                a.deviceId = o.getInt("deviceID");
                a.type = o.getInt("type");
                a.time = ago(base, o.getInt("ago"));
                alarms.add(a);
                nextAlarmId = Math.max(nextAlarmId, a.id + 1);
            }
            arr = data.getJSONArray("geofences");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Fence f = new Fence();
                f.id = o.getInt("geofenceID");
                f.deviceId = o.getInt("deviceID");
                f.name = o.getString("fenceName");
                f.lat = o.getDouble("lat");
                f.lng = o.getDouble("lng");
                f.radius = o.getDouble("radius");
                f.created = ago(base, o.getInt("ago"));
                fences.add(f);
                nextFenceId = Math.max(nextFenceId, f.id + 1);
            }
            arr = data.getJSONArray("commands");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Command c2 = new Command();
                c2.id = o.getInt("id");
                c2.deviceId = o.getInt("deviceID");
                c2.type = o.getString("type");
                c2.sent = ago(base, o.getInt("sentAgo"));
                if (o.has("responseAgo")) {
                    c2.responded = ago(base, o.getInt("responseAgo"));
                    c2.responseText = o.getString("responseText");
                }
                commands.add(c2);
                nextCommandId = Math.max(nextCommandId, c2.id + 1);
            }
        } catch (JSONException e) {
            throw new IOException("bad data.json: " + e.getMessage(), e);
        }
    }

    private static Date ago(Date base, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        c.add(Calendar.MINUTE, -minutes);
        return c.getTime();
    }

    private String fmt(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(zone);
        return d == null ? "" : f.format(d);
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm"; without seconds, an end time covers its whole minute. */
    private Date parseTime(String s, boolean end) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        f.setTimeZone(zone);
        try {
            return f.parse(s.trim());
        } catch (ParseException e) {
            f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            f.setLenient(false);
            f.setTimeZone(zone);
            try {
                Date d = f.parse(s.trim());
                return end ? new Date(d.getTime() + 59999) : d;
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object reply = null;
            if (path.equals("/getapp.aspx")) {
                reply = "http://" + ex.getRequestHeaders().getFirst("Host") + "/ws\n";
            } else if (path.startsWith("/ws/")) {
                reply = call(path.substring(4), query(ex.getRequestURI().getRawQuery()));
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            } else if (reply instanceof JSONObject) {
                send(ex, 200, "application/json; charset=utf-8", reply.toString());
            } else {
                send(ex, 200, "text/plain; charset=utf-8", reply.toString());
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain; charset=utf-8", e.toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    /** The parameter as an int, or -1 when missing or not a number. */
    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(str(p, key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Double dbl(Map<String, String> p, String key) {
        try {
            return Double.valueOf(str(p, key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject state(int state) throws JSONException {
        return new JSONObject().put("state", state);
    }

    private Object call(String method, Map<String, String> p) throws JSONException {
        Double hours = dbl(p, p.containsKey("TimeZones") ? "TimeZones" : "TimeZone");
        zone = hours == null ? TimeZone.getDefault() : new SimpleTimeZone((int) Math.round(hours * 3600000), "UTC" + hours);
        switch (method) {
            case "Login": return login(p);
            case "GetDeviceList": return getDeviceList(p);
            case "GetDeviceStatus": return getDeviceStatus(p);
            case "GetMonitorByUserID": return getMonitor(p);
            case "GetAddressByLatlng": return getAddress(p);
            case "GetTracking": return getTracking(p);
            case "GetDevicesHistory": return getHistory(p);
            case "GetDeviceDetail": return getDeviceDetail(p);
            case "UpdateDevice": return updateDevice(p);
            case "GetUserInfo": return getUserInfo(p);
            case "UpdateUserInfo": return updateUserInfo(p);
            case "GetWarnList": return getWarnList(p);
            case "ClearExceptionMessageByID": return clearAlarm(p);
            case "GetNewWarn": return getNewWarn(p);
            case "GetGeofence": return getGeofence(p);
            case "DelGeofence": return delGeofence(p);
            case "SaveGeofence": return saveGeofence(p);
            case "GetCommandList": return getCommandList(p);
            case "SendCommandByAPP": return sendCommand(p);
            case "GetResponse": return getResponse(p);
            case "UpdateWarnStr": return updateWarnStr(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers over the data

    private List<Device> devicesOf(int userId) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.userId == userId) {
                list.add(d);
            }
        }
        return list;
    }

    private static Point latest(Device d) {
        return d.track.isEmpty() ? null : d.track.get(d.track.size() - 1);
    }

    /** Status code: the number before the dash of the status text. */
    private static int statusCode(Device d) {
        return Integer.parseInt(d.status.split("-")[0]);
    }

    /** TypeID 0: alarms of the devices of user id; 1: alarms of device id. */
    private boolean inScope(Alarm a, int id, int typeId) {
        Device d = devices.get(a.deviceId);
        return typeId == 1 ? a.deviceId == id : d != null && d.userId == id;
    }

    /** Alarms newest first. */
    private static void sortNewestFirst(List<Alarm> list) {
        list.sort((x, y) -> x.time.equals(y.time) ? y.id - x.id : y.time.compareTo(x.time));
    }

    private static <T> List<T> page(List<T> all, int pageNo, int pageCount) {
        if (pageNo < 1) {
            pageNo = 1;
        }
        if (pageCount < 1) {
            pageCount = Math.max(all.size(), 1);
        }
        int from = Math.min((pageNo - 1) * pageCount, all.size());
        return all.subList(from, Math.min(from + pageCount, all.size()));
    }

    /** A number as text, without a ".0" when it is whole. */
    private static String plain(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private JSONObject position(JSONObject o, Point p) throws JSONException {
        return o.put("positionTime", fmt(p.time))
                .put("lat", plain(p.lat))
                .put("lng", plain(p.lng))
                .put("course", String.valueOf(p.course))
                .put("speed", plain(p.speed))
                .put("isStop", p.stop);
    }

    // ---------------------------------------------------------------- web methods

    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = str(p, "Name");
        String pass = str(p, "Pass");
        if (num(p, "LoginType") == 1) {
            for (Device d : devices.values()) {
                if (!d.carNum.isEmpty() && d.carNum.equals(name) && !d.password.isEmpty() && d.password.equals(pass)) {
                    User owner = users.get(d.userId);
                    return state(0).put("deviceInfo", new JSONObject()
                            .put("deviceID", d.id)
                            .put("deviceName", d.name)
                            .put("timeZone", owner == null ? "8" : owner.timeZone)
                            .put("warnStr", d.warnStr));
                }
            }
        } else {
            for (User u : users.values()) {
                if (u.loginName.equals(name) && u.password.equals(pass)) {
                    return state(0).put("userInfo", new JSONObject()
                            .put("userID", u.id)
                            .put("timeZone", u.timeZone)
                            .put("warnStr", u.warnStr));
                }
            }
        }
        return state(1001);
    }

    private JSONObject getDeviceList(Map<String, String> p) throws JSONException {
        List<Device> list = devicesOf(num(p, "ID"));
        if (list.isEmpty()) {
            return state(2002);
        }
        JSONArray arr = new JSONArray();
        for (Device d : page(list, num(p, "PageNo"), num(p, "PageCount"))) {
            arr.put(new JSONObject().put("id", d.id).put("name", d.name).put("status", d.status));
        }
        return state(0).put("arr", arr);
    }

    private JSONObject getDeviceStatus(Map<String, String> p) throws JSONException {
        Device d = devices.get(num(p, "DeviceID"));
        if (d == null) {
            return state(2002);
        }
        String filter = str(p, "FilterWarn");
        List<Alarm> list = new ArrayList<>();
        for (Alarm a : alarms) {
            boolean pass = a.deviceId == d.id;
            for (int i = 0; i < FILTER_FIELDS.length; i++) {
                if (a.type == FILTER_FIELDS[i] && i < filter.length() && filter.charAt(i) == '1') {
                    pass = false;
                }
            }
            if (pass) {
                list.add(a);
            }
        }
        sortNewestFirst(list);
        Alarm a = list.isEmpty() ? null : list.get(0);
        return state(0).put("status", d.status)
                .put("sendCommand", d.sendCommand)
                .put("warnTxt", a == null ? "" : WARN_NAMES[a.type])
                .put("warnTime", a == null ? "" : fmt(a.time));
    }

    private JSONObject getMonitor(Map<String, String> p) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Device d : devicesOf(num(p, "UserID"))) {
            Point pt = latest(d);
            if (pt != null) {
                JSONObject o = new JSONObject().put("id", d.id).put("name", d.name);
                arr.put(position(o, pt).put("stm", String.valueOf(pt.stm)).put("status", d.status));
            }
        }
        return arr.length() == 0 ? state(2002) : state(0).put("devices", arr);
    }

    private String getAddress(Map<String, String> p) {
        Double lat = dbl(p, "Lat");
        Double lng = dbl(p, "Lng");
        if (lat == null || lng == null) {
            return "";
        }
        Place best = null;
        double bestDist = 0;
        for (Place pl : places) {
            double dist = meters(lat, lng, pl.lat, pl.lng);
            if (best == null || dist < bestDist) {
                best = pl;
                bestDist = dist;
            }
        }
        return best == null ? "" : best.name + ", " + Math.round(bestDist) + " m";
    }

    /** Great-circle distance in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject getTracking(Map<String, String> p) throws JSONException {
        Device d = devices.get(num(p, "DeviceID"));
        Point pt = d == null ? null : latest(d);
        if (pt == null) {
            return state(2002);
        }
        return position(state(0), pt).put("status", d.status);
    }

    private JSONObject getHistory(Map<String, String> p) throws JSONException {
        Device d = devices.get(num(p, "DeviceID"));
        Date from = parseTime(str(p, "StartTime"), false);
        Date to = parseTime(str(p, "EndTime"), true);
        int max = num(p, "SelectCount");
        JSONArray arr = new JSONArray();
        if (d != null && from != null && to != null) {
            for (Point pt : d.track) {
                if (max > 0 && arr.length() >= max) {
                    break;
                }
                if (!pt.time.before(from) && !pt.time.after(to)) {
                    arr.put(new JSONObject().put("pt", fmt(pt.time))
                            .put("lat", plain(pt.lat))
                            .put("lng", plain(pt.lng))
                            .put("c", String.valueOf(pt.course))
                            .put("s", plain(pt.speed))
                            .put("stop", pt.stop)
                            .put("stm", String.valueOf(pt.stm)));
                }
            }
        }
        return arr.length() == 0 ? state(2002) : state(0).put("devices", arr);
    }

    private JSONObject getDeviceDetail(Map<String, String> p) throws JSONException {
        Device d = devices.get(num(p, "DeviceID"));
        if (d == null) {
            return state(2002);
        }
        return state(0).put("name", d.name)
                .put("sn", d.sn)
                .put("hireExpireTime", d.hireExpireTime)
                .put("activeTime", d.activeTime)
                .put("type", d.type)
                .put("phone", d.phone)
                .put("speedLimit", d.speedLimit);
    }

    private JSONObject updateDevice(Map<String, String> p) throws JSONException {
        Device d = devices.get(num(p, "DeviceID"));
        if (d == null) {
            return state(2003);
        }
        String speed = str(p, "SpeedLimit");
        if (!speed.isEmpty() && dbl(p, "SpeedLimit") == null) {
            return state(2004);
        }
        // An empty value leaves the field as it is.
        if (!str(p, "DeviceName").isEmpty()) d.name = str(p, "DeviceName");
        if (!str(p, "PhoneNumbe").isEmpty()) d.phone = str(p, "PhoneNumbe");
        if (!speed.isEmpty()) d.speedLimit = speed;
        if (!str(p, "CarNum").isEmpty()) d.carNum = str(p, "CarNum");
        return state(2005);
    }

    private JSONObject getUserInfo(Map<String, String> p) throws JSONException {
        User u = users.get(num(p, "UserID"));
        if (u == null) {
            return state(2002);
        }
        return state(0).put("name", u.name)
                .put("loginName", u.loginName)
                .put("contact", u.contact)
                .put("phone", u.phone);
    }

    private String updateUserInfo(Map<String, String> p) {
        User u = users.get(num(p, "UserID"));
        if (u == null) {
            return "0";
        }
        // An empty value leaves the field as it is.
        if (!str(p, "UserName").isEmpty()) u.name = str(p, "UserName");
        if (!str(p, "Phone").isEmpty()) u.phone = str(p, "Phone");
        if (!str(p, "Contact").isEmpty()) u.contact = str(p, "Contact");
        return "1";
    }

    private JSONObject getWarnList(Map<String, String> p) throws JSONException {
        int id = num(p, "ID");
        int typeId = num(p, "TypeID");
        List<Alarm> list = new ArrayList<>();
        for (Alarm a : alarms) {
            if (inScope(a, id, typeId)) {
                list.add(a);
            }
        }
        if (list.isEmpty()) {
            return state(2002);
        }
        sortNewestFirst(list);
        JSONArray arr = new JSONArray();
        for (Alarm a : page(list, num(p, "PageNo"), num(p, "PageCount"))) {
            arr.put(new JSONObject().put("id", a.id)
                    .put("createDate", fmt(a.time))
                    .put("deviceDate", fmt(a.time))
                    .put("name", devices.get(a.deviceId).name)
                    .put("warn", WARN_NAMES[a.type]));
        }
        return state(0).put("resSize", list.size()).put("arr", arr);
    }

    private String clearAlarm(Map<String, String> p) {
        int alarmId = num(p, "ExceptionID");
        for (Alarm a : alarms) {
            if (a.id == alarmId && inScope(a, num(p, "ID"), num(p, "TypeID"))) {
                alarms.remove(a);
                return "1";
            }
        }
        return "0";
    }

    private JSONObject getNewWarn(Map<String, String> p) throws JSONException {
        int lastId = num(p, "LastID");
        List<Alarm> list = new ArrayList<>();
        for (Alarm a : alarms) {
            if (a.id > lastId && inScope(a, num(p, "ID"), num(p, "TypeID"))) {
                list.add(a);
            }
        }
        if (list.isEmpty()) {
            return state(2002);
        }
        sortNewestFirst(list);
        Alarm a = list.get(0);
        return state(0).put("id", a.id)
                .put("deviceID", a.deviceId)
                .put("warnTxt", WARN_NAMES[a.type])
                .put("warnTime", fmt(a.time));
    }

    private JSONObject getGeofence(Map<String, String> p) throws JSONException {
        int deviceId = num(p, "DeviceID");
        JSONArray arr = new JSONArray();
        for (Fence f : fences) {
            if (f.deviceId == deviceId) {
                arr.put(new JSONObject().put("geofenceID", f.id)
                        .put("fenceName", f.name)
                        .put("lat", plain(f.lat))
                        .put("lng", plain(f.lng))
                        .put("radius", plain(f.radius))
                        .put("createTime", fmt(f.created)));
            }
        }
        return arr.length() == 0 ? state(2002) : state(0).put("geofences", arr);
    }

    private String delGeofence(Map<String, String> p) {
        int id = num(p, "GeofenceID");
        for (Fence f : fences) {
            if (f.id == id && f.deviceId == num(p, "DeviceID")) {
                fences.remove(f);
                return "1";
            }
        }
        return "0";
    }

    private String saveGeofence(Map<String, String> p) {
        Device d = devices.get(num(p, "DeviceID"));
        Double lat = dbl(p, "Lat");
        Double lng = dbl(p, "Lng");
        Double radius = dbl(p, "Radius");
        if (d == null || lat == null || lng == null || radius == null) {
            return "0";
        }
        int id = num(p, "GeofenceID");
        Fence fence = null;
        if (id == 0) {
            fence = new Fence();
            fence.id = nextFenceId++;
            fence.deviceId = d.id;
            fence.created = new Date();
            fences.add(fence);
        } else {
            for (Fence f : fences) {
                if (f.id == id && f.deviceId == d.id) {
                    fence = f;
                }
            }
            if (fence == null) {
                return "0";
            }
        }
        fence.name = str(p, "GeofenceName");
        fence.lat = lat;
        fence.lng = lng;
        fence.radius = radius;
        return String.valueOf(fence.id);
    }

    /** The device by DeviceID, or else by SN. */
    private Device deviceOf(Map<String, String> p) {
        Device d = devices.get(num(p, "DeviceID"));
        if (d == null && !str(p, "SN").isEmpty()) {
            for (Device x : devices.values()) {
                if (x.sn.equals(str(p, "SN"))) {
                    d = x;
                }
            }
        }
        return d;
    }

    private JSONObject getCommandList(Map<String, String> p) throws JSONException {
        Device d = deviceOf(p);
        List<Command> list = new ArrayList<>();
        for (Command c : commands) {
            if (d != null && c.deviceId == d.id) {
                list.add(c);
            }
        }
        if (list.isEmpty()) {
            return state(2002);
        }
        list.sort((x, y) -> x.sent.equals(y.sent) ? y.id - x.id : y.sent.compareTo(x.sent));
        JSONArray arr = new JSONArray();
        for (Command c : page(list, num(p, "PageNo"), num(p, "PageCount"))) {
            arr.put(new JSONObject().put("commandName", commandName(c.type))
                    .put("sendDate", fmt(c.sent))
                    .put("responseDate", fmt(c.responded))
                    .put("responseText", c.responseText)
                    .put("isResponse", c.responded == null ? 0 : 1)
                    .put("isSend", 1));
        }
        return state(0).put("resSize", list.size()).put("commandArr", arr);
    }

    private static String commandName(String type) {
        for (int i = 0; i < COMMAND_TYPES.length; i++) {
            if (COMMAND_TYPES[i].equals(type)) {
                return COMMAND_NAMES[i];
            }
        }
        return type;
    }

    private String sendCommand(Map<String, String> p) {
        Device d = deviceOf(p);
        if (d == null) {
            return "-1";
        }
        int code = statusCode(d);
        if (code == 3) {
            return "-2";
        }
        String type = str(p, "CommandType");
        String[] flags = d.sendCommand.split("-");
        boolean allowed = false;
        for (int i = 0; i < COMMAND_TYPES.length; i++) {
            if (COMMAND_TYPES[i].equals(type) && i < flags.length && flags[i].equals("1")) {
                allowed = true;
            }
        }
        if (!allowed) {
            return "-4";
        }
        // Sending fails while the device has not yet answered an earlier command.
        for (Command waiting : commands) {
            if (waiting.deviceId == d.id && waiting.responded == null) {
                return "-3";
            }
        }
        Command c = new Command();
        c.id = nextCommandId++;
        c.deviceId = d.id;
        c.type = type;
        c.sent = new Date();
        commands.add(c);
        return String.valueOf(c.id);
    }

    private JSONObject getResponse(Map<String, String> p) throws JSONException {
        int id = num(p, "CommandID");
        for (Command c : commands) {
            if (c.id == id) {
                // The device answers after the first poll: the first GetResponse says 0, later ones 1.
                if (c.responded == null && c.polls++ > 0) {
                    c.responded = new Date();
                    c.responseText = commandName(c.type) + ": OK";
                }
                return state(0).put("isResponse", c.responded == null ? 0 : 1);
            }
        }
        return state(2002);
    }

    private String updateWarnStr(Map<String, String> p) {
        String warnStr = str(p, "WarnStr");
        String[] fields = warnStr.split("-", -1);
        if (fields.length != 13) {
            return "0";
        }
        for (String f : fields) {
            if (!f.equals("0") && !f.equals("1")) {
                return "0";
            }
        }
        int id = num(p, "ID");
        if (num(p, "TypeID") == 1) {
            Device d = devices.get(id);
            if (d == null) {
                return "0";
            }
            d.warnStr = warnStr;
        } else {
            User u = users.get(id);
            if (u == null) {
                return "0";
            }
            u.warnStr = warnStr;
        }
        return "1";
    }
}
