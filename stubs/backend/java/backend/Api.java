package backend;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in backend (test side only, not part of the app): the JSON commands (cmd=...) of the
 * app's backend, answered from the data files and the state that earlier calls changed, all in
 * memory.
 */
final class Api {

    private static final String MEDIA = "https://media.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account and what the calls change on it. */
    private static final class Account {
        String mail, password, name, code;
        boolean subscription;
        final Map<String, String> devices = new LinkedHashMap<>();
        final Set<Long> favorites = new LinkedHashSet<>();
        final List<Reminder> reminders = new ArrayList<>();
        int lastReminder;
    }

    private static final class Reminder {
        int id;
        Map<String, Object> channel;
        String date, time, title;
    }

    private final List<Object> categories;
    private final List<Map<String, Object>> channels;
    private final List<Map<String, Object>> radios;
    private final List<Object> messages;
    private final String terms;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();

    @SuppressWarnings("unchecked")
    Api(File data) throws IOException {
        Map<String, Object> tv = (Map<String, Object>) read(data, "channels.json");
        categories = (List<Object>) tv.get("categories");
        channels = (List<Map<String, Object>>) tv.get("channels");
        radios = (List<Map<String, Object>>) read(data, "radio.json");
        messages = (List<Object>) read(data, "messages.json");
        terms = new String(Files.readAllBytes(new File(data, "terms.html").toPath()), StandardCharsets.UTF_8);
        for (Object code : (List<Object>) read(data, "codes.json")) codes.add((String) code);
        for (Object o : (List<Object>) read(data, "accounts.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Account a = new Account();
            a.mail = (String) m.get("mail");
            a.password = (String) m.get("password");
            a.name = (String) m.get("name");
            a.code = (String) m.get("code");
            a.subscription = Boolean.TRUE.equals(m.get("subscription"));
            if (!a.code.isEmpty()) usedCodes.add(a.code);
            accounts.put(a.mail.toLowerCase(), a);
        }
    }

    private static Object read(File dir, String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The query's parameters, decoded. */
    static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // a stray % stays as sent
            }
            q.put(key, value);
        }
        return q;
    }

    synchronized boolean knows(String token) {
        return token != null && tokens.containsKey(token);
    }

    synchronized String answer(Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        switch (cmd) {
            case "register": return register(q);
            case "login": return login(q);
            case "reset": return reset(q);
            case "terms": return Json.write(ok("content", terms));
        }
        Account a = tokens.get(q.getOrDefault("token", ""));
        if (a == null) return Json.write(error());
        switch (cmd) {
            case "tv": return tv(a);
            case "favorite": return favorite(a, q);
            case "remainders": return reminders(a, q);
            case "user_info": return userInfo(a, q);
            case "radio": return Json.write(ok("items", radio()));
            case "messages": return Json.write(ok("messages", messages));
            default: return Json.write(error());
        }
    }

    private String register(Map<String, String> q) {
        String mail = q.getOrDefault("user", "").trim();
        String password = q.getOrDefault("PASSWORD", "");
        if (mail.isEmpty() || password.isEmpty() || accounts.containsKey(mail.toLowerCase())) {
            return Json.write(error("token", "", "message", "Имейлът вече е регистриран."));
        }
        Account a = new Account();
        a.mail = mail;
        a.password = password;
        a.name = "";
        a.code = "";
        accounts.put(mail.toLowerCase(), a);
        a.devices.put(deviceKey(q), deviceName(q));
        return Json.write(ok("token", newToken(a)));
    }

    private String login(Map<String, String> q) {
        Account a = accounts.get(q.getOrDefault("user", "").trim().toLowerCase());
        if (a == null || !a.password.equalsIgnoreCase(q.getOrDefault("PASSWORD", ""))) {
            return Json.write(error("token", "", "message", "Грешен имейл или парола."));
        }
        String key = deviceKey(q);
        if (!a.devices.containsKey(key) && a.devices.size() >= 4) {
            return Json.write(error("token", "", "message", "Your account reach Device limit !"));
        }
        a.devices.put(key, deviceName(q));
        return Json.write(ok("token", newToken(a)));
    }

    private String reset(Map<String, String> q) {
        Account a = accounts.get(q.getOrDefault("email", "").trim().toLowerCase());
        if (a == null) return Json.write(error("message", "Няма профил с този имейл."));
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) password.append("abcdefghkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(30)));
        a.password = md5(password.toString());
        Backend.note("MAIL to " + a.mail + ": Вашата нова парола е: " + password);
        return Json.write(ok("message", "Новата парола е изпратена на " + a.mail));
    }

    private String tv(Account a) {
        ZoneId zone = ZoneId.of("Europe/Sofia");
        DateTimeFormatter key = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate today = LocalDate.now(zone);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> c : channels) {
            Map<String, Object> item = channelInfo(c, a);
            item.put("favorite", a.favorites.contains(c.get("id")) ? 1 : 0);
            item.put("cod_program", c.get("slug"));
            List<Object> day = new ArrayList<>();
            for (Object e : (List<?>) c.get("schedule")) {
                List<?> event = (List<?>) e;
                day.add(map("hour", event.get(0), "hour_end", event.get(1), "title", event.get(2),
                        "sub-title", event.get(3), "category", event.get(4), "chunk", ""));
            }
            List<Object> program = new ArrayList<>();
            for (int d = -1; d <= 1; d++) program.add(map(today.plusDays(d).format(key), day));
            item.put("program", program);
            items.add(item);
        }
        Map<String, Object> answer = ok("items", items);
        answer.put("categories", categories);
        return Json.write(answer);
    }

    /** The channel fields the list and the reminders share; movie_link only while subscribed. */
    private static Map<String, Object> channelInfo(Map<String, Object> c, Account a) {
        Map<String, Object> item = map("id", c.get("id"), "serial", c.get("serial"), "name", c.get("name"),
                "image", MEDIA + "/img/" + c.get("slug") + ".png", "thumb", MEDIA + "/img/" + c.get("slug") + ".png",
                "types", c.get("types"), "description", c.get("description"), "country", c.get("country"),
                "sound", c.get("sound"));
        if (a.subscription) item.put("movie_link", MEDIA + "/live/" + c.get("slug") + ".m3u8");
        return item;
    }

    private String favorite(Account a, Map<String, String> q) {
        Map<String, Object> c = channel(q.get("id"));
        if (c == null) return Json.write(error());
        if ("remove".equals(q.get("for"))) a.favorites.remove(c.get("id"));
        else a.favorites.add((Long) c.get("id"));
        return Json.write(ok());
    }

    private String reminders(Account a, Map<String, String> q) {
        if ("remove".equals(q.get("for"))) {
            for (Iterator<Reminder> it = a.reminders.iterator(); it.hasNext(); ) {
                if (String.valueOf(it.next().id).equals(q.get("id"))) {
                    it.remove();
                    return Json.write(ok());
                }
            }
            return Json.write(error());
        }
        if (q.containsKey("id")) {
            Map<String, Object> c = channel(q.get("id"));
            String date = q.getOrDefault("date", ""), time = q.getOrDefault("time", "");
            if (c == null || !date.matches("\\d\\d/\\d\\d/\\d{4}") || !time.matches("\\d\\d:\\d\\d")) {
                return Json.write(error());
            }
            Reminder r = new Reminder();
            r.id = ++a.lastReminder;
            r.channel = c;
            r.date = date;
            r.time = time;
            r.title = q.getOrDefault("title", "").replace("\\\"", "\"");
            a.reminders.add(r);
            return Json.write(ok("id", r.id));
        }
        List<Object> items = new ArrayList<>();
        for (Reminder r : a.reminders) {
            String description = r.title.startsWith(r.time) ? r.title : r.time + " " + r.title;
            Map<String, Object> item = map("id", r.id, "name", r.channel.get("name"),
                    "description", URLEncoder.encode(description, StandardCharsets.UTF_8),
                    "thumb", MEDIA + "/img/" + r.channel.get("slug") + ".png", "time", r.date + " " + r.time);
            if (a.subscription) item.put("movie_link", MEDIA + "/live/" + r.channel.get("slug") + ".m3u8");
            items.add(item);
        }
        return Json.write(ok("items", items));
    }

    private String userInfo(Account a, Map<String, String> q) {
        if ("remove".equals(q.get("for"))) {
            String model = q.getOrDefault("devices", "");
            for (Iterator<String> it = a.devices.values().iterator(); it.hasNext(); ) {
                if (it.next().equals(model)) {
                    it.remove();
                    return Json.write(ok());
                }
            }
            return Json.write(error());
        }
        if ("add".equals(q.get("for"))) {
            String code = q.getOrDefault("code", "").trim();
            if (usedCodes.contains(code)) return Json.write(error("message", "Този код вече се използва"));
            if (!codes.contains(code)) return Json.write(error("message", "Невалиден код"));
            usedCodes.add(code);
            a.code = code;
            a.subscription = true;
            return Json.write(ok());
        }
        List<Object> devices = new ArrayList<>();
        for (String model : a.devices.values()) devices.add(map("model", model));
        Map<String, Object> answer = ok("mail", a.mail, "name", a.name, "code", a.code);
        answer.put("devices", devices);
        return Json.write(answer);
    }

    private List<Object> radio() {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : radios) {
            items.add(map("id", r.get("id"), "serial", r.get("serial"), "name", r.get("name"),
                    "image", MEDIA + "/img/radio-" + r.get("slug") + ".png", "thumb", MEDIA + "/img/radio-" + r.get("slug") + ".png",
                    "description", r.get("description"), "country", r.get("country"), "sound", r.get("sound"),
                    "movie_link", MEDIA + "/radio/" + r.get("slug") + ".wav"));
        }
        return items;
    }

    private Map<String, Object> channel(String id) {
        for (Map<String, Object> c : channels) {
            if (String.valueOf(c.get("id")).equals(id)) return c;
        }
        return null;
    }

    private String newToken(Account a) {
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(token, a);
        return token;
    }

    private static String deviceKey(Map<String, String> q) {
        String uuid = q.getOrDefault("device_uuid", "");
        return uuid.isEmpty() || uuid.equals("null") ? deviceName(q) : uuid;
    }

    private static String deviceName(Map<String, String> q) {
        String name = q.getOrDefault("device_name", "");
        return name.isEmpty() ? "Неизвестно устройство" : name;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... more) {
        Map<String, Object> m = map(more);
        Map<String, Object> answer = map("result", "success");
        answer.putAll(m);
        return answer;
    }

    private static Map<String, Object> error(Object... more) {
        Map<String, Object> answer = map("result", "error");
        answer.putAll(map(more));
        return answer;
    }
}
