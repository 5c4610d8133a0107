// Part of the backend stand-in (see StubServer): the driver's waybills (dispatch orders and their
// delivery tasks), the costs and ratings reported on them, and trips: each delivery task is a trip,
// with its events, and its mileage is measured along the positions the driver reported.
// Seed times may read "D-1 08:30": that many days from today, at that time of day.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubserver.StubServer.reply;

public class Orders {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern SEED_TIME = Pattern.compile("D([+-]\\d+) (\\d+):(\\d+)");
    static final List<String> COST_TYPES = Arrays.asList("过路费", "其它费用", "加油费");

    public static void register(StubServer s) {
        for (String page : new String[]{"/treaty.html", "/privacy.html"}) {
            s.on(page, req -> s.db.getAsJsonObject("protocolPages").get(page).getAsString());
        }
        // pictures of the seed data, drawn when asked for
        s.on("/files/seed/*", req -> png(req.path));

        // the order being worked on: dispatched (not yet accepted) or accepted; data null when none
        on(s, "/order/first", (req, u) -> {
            for (JsonElement e : s.table("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (is(o, "driverId", str(u, "id")) && (is(o, "state", "distributed") || is(o, "state", "accepted"))) {
                    return reply(0, "ok", order(o));
                }
            }
            return reply(0, "暂无订单", null);
        });

        // Success answers carry "error": null where the screens test error == null (reject, pick,
        // delivery, endtask, judge); failures carry an error object with code -1 (-100: not
        // signed in).
        on(s, "/order/reject", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            String state = req.p("state");
            if (o == null || req.has("orderId") && !req.p("orderId").equals(str(o, "id"))) return fail("订单不存在");
            if (!is(o, "state", "distributed")) return fail("订单已处理");
            if (!"accepted".equals(state) && !"rejected".equals(state)) return fail("state 应为 accepted 或 rejected");
            if (state.equals("rejected") && !req.has("rejectReason")) return fail("请输入拒绝原因");
            o.addProperty("state", state);
            if (state.equals("rejected")) o.addProperty("rejectReason", req.p("rejectReason"));
            if (req.uploads.containsKey("file")) o.addProperty("rejectImage", keep(s, req.uploads.get("file")));
            return ok(o.get("id"));
        });

        // loading starts a delivery task; its id is the answer's data
        on(s, "/order/pick", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            if (!is(o, "state", "accepted")) return fail("请先接单");
            if (is(o, "taskState", "picked")) return fail("当前任务尚未卸货");
            if (!number(req.p("pickAmount"))) return fail("请输入货物重量");
            JsonObject t = new JsonObject();
            String id = s.nextId("T");
            t.addProperty("id", id);
            t.addProperty("orderId", str(o, "id"));
            for (String f : new String[]{"dispatchOrderId", "driverId", "vehicleId", "vin"}) t.add(f, o.get(f));
            t.addProperty("state", "picked");
            t.addProperty("pickAmount", req.p("pickAmount"));
            t.addProperty("pickTime", System.currentTimeMillis());
            if (req.uploads.containsKey("file")) t.addProperty("pickImage", keep(s, req.uploads.get("file")));
            s.table("deliveryTasks").add(t);
            o.addProperty("taskState", "picked");
            o.addProperty("deliveryTaskId", id);
            return ok(id);
        });

        on(s, "/order/delivery", (req, u) -> {
            JsonObject t = mine(s, "deliveryTasks", "id", req.p("deliveryTaskId"), u);
            if (t == null) return fail("任务不存在");
            if (!is(t, "state", "picked")) return fail("该任务已卸货");
            if (!number(req.p("deliveryAmount"))) return fail("请输入货物重量");
            t.addProperty("state", "delivered");
            t.addProperty("deliveryAmount", req.p("deliveryAmount"));
            t.addProperty("deliveryTime", System.currentTimeMillis());
            if (req.uploads.containsKey("file")) t.addProperty("deliveryImage", keep(s, req.uploads.get("file")));
            JsonObject o = s.find("orders", "dispatchOrderId", str(t, "dispatchOrderId"));
            if (o != null && is(o, "deliveryTaskId", str(t, "id"))) o.addProperty("taskState", "delivered");
            return ok(t.get("id"));
        });

        on(s, "/order/endtask", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            if (!is(o, "state", "accepted")) return fail("订单未接单或已结束");
            if (is(o, "taskState", "picked")) return fail("当前任务尚未卸货");
            o.addProperty("state", "complete");
            return ok(o.get("dispatchOrderId"));
        });

        // finished and refused orders, newest first
        on(s, "/order/history", (req, u) -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : s.table("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (is(o, "driverId", str(u, "id")) && (is(o, "state", "complete") || is(o, "state", "rejected"))) list.add(o);
            }
            list.sort(Comparator.comparingLong((JsonObject o) -> ms(o.get("startTime"))).reversed());
            list.replaceAll(Orders::order);
            return reply(0, "ok", page(list, req.p("page"), req.p("size")));
        });

        // the order's totals: tasks (outgoing runs), amounts, costs, and the pick-to-delivery distance
        on(s, "/order/ordercost", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            double pick = 0, delivery = 0, cost = 0;
            long first = 0;
            List<JsonObject> tasks = rows(s, "deliveryTasks", "dispatchOrderId", str(o, "dispatchOrderId"));
            for (JsonObject t : tasks) {
                pick += dbl(str(t, "pickAmount"));
                delivery += dbl(str(t, "deliveryAmount"));
                for (JsonObject c : rows(s, "taskCosts", "deliveryTaskId", str(t, "id"))) cost += dbl(str(c, "cost"));
                first = first == 0 ? ms(t.get("pickTime")) : Math.min(first, ms(t.get("pickTime")));
            }
            JsonObject d = new JsonObject();
            d.addProperty("dispatchOrderId", str(o, "dispatchOrderId"));
            d.addProperty("deliveryTaskId", str(o, "deliveryTaskId"));
            d.addProperty("outCarNumber", String.valueOf(tasks.size()));
            d.addProperty("totalPickAmount", dec(pick));
            d.addProperty("totalDeliveryAmount", dec(delivery));
            d.addProperty("totalCostAmount", dec(cost));
            d.addProperty("overtimeFee", str(o, "overtimeFee"));
            d.addProperty("pikTime", first == 0 ? null : fmt(first));
            d.addProperty("mileages", dec(distance(dbl(str(o, "pickAddrLatitude")), dbl(str(o, "pickAddrLongitude")),
                    dbl(str(o, "deliveryAddrLatitude")), dbl(str(o, "deliveryAddrLongitude")))) + "km");
            return reply(0, "ok", d);
        });

        on(s, "/order/taskcost", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            JsonArray a = new JsonArray();
            for (JsonObject t : rows(s, "deliveryTasks", "dispatchOrderId", str(o, "dispatchOrderId"))) {
                JsonObject w = new JsonObject();
                for (String f : new String[]{"vehicleId", "driverId", "pickAmount", "deliveryAmount", "vin"}) w.add(f, t.get(f));
                w.addProperty("deliveryTaskId", str(t, "id"));
                w.addProperty("startTime", fmt(ms(t.get("pickTime"))));
                w.addProperty("endTime", t.has("deliveryTime") ? fmt(ms(t.get("deliveryTime"))) : null);
                a.add(w);
            }
            return reply(0, "ok", a);
        });

        // data: the order's rating when that side (sender, else receiver) is rated, else null
        on(s, "/order/findjudge", (req, u) -> {
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            JsonObject j = s.find("judges", "dispatchOrderId", str(o, "dispatchOrderId"));
            if (j == null || !j.has(side(req) + "Grade")) return reply(0, "未评价", null);
            JsonObject d = j.deepCopy();
            d.addProperty("createTime", fmt(ms(j.get("createTime"))));
            return reply(0, "ok", d);
        });

        on(s, "/order/judge", (req, u) -> {
            String side = side(req);
            JsonObject o = mine(s, "orders", "dispatchOrderId", req.p("dispatchOrderId"), u);
            if (o == null) return fail("订单不存在");
            if (!is(o, "state", "complete")) return fail("订单未完成，不能评价");
            if (!number(req.p(side + "Grade"))) return fail("请评分");
            JsonObject j = s.find("judges", "dispatchOrderId", str(o, "dispatchOrderId"));
            if (j != null && j.has(side + "Grade")) return fail("已评价，不能重复评价");
            if (j == null) {
                j = new JsonObject();
                j.addProperty("id", s.nextId("J"));
                j.addProperty("orderId", str(o, "id"));
                j.addProperty("dispatchOrderId", str(o, "dispatchOrderId"));
                j.addProperty("driverId", str(u, "id"));
                j.addProperty("createTime", System.currentTimeMillis());
                j.add("images", new JsonArray());
                s.table("judges").add(j);
            }
            j.addProperty(side + "Grade", (int) dbl(req.p(side + "Grade")));
            j.addProperty(side + "Judgement", req.p(side + "Judgement"));
            if (req.uploads.containsKey("file")) j.getAsJsonArray("images").add(keep(s, req.uploads.get("file")));
            return ok(j.get("id"));
        });

        // One fee row per task, stage (as sent) and type. The form sets the row's cost; each photo
        // (UploadService: one post per photo) is added to its row, giving the cost if the row has none.
        // ReportCostActivity counts an error object whose code is not -1 as success.
        on(s, "/cost/report", (req, u) -> {
            JsonObject t = mine(s, "deliveryTasks", "id", req.p("deliveryTaskId"), u);
            String type = req.p("type"), stage = req.p("stage"), cost = req.p("cost");
            StubServer.Upload file = req.uploads.get("file");
            if (t == null) return fail("任务不存在");
            if (!COST_TYPES.contains(type) || file == null && !number(cost)) return fail("请输入至少一项费用");
            JsonObject c = null;
            for (JsonObject r : rows(s, "taskCosts", "deliveryTaskId", str(t, "id"))) {
                if (Objects.equals(str(r, "stage"), stage) && is(r, "type", type)) c = r;
            }
            if (c == null) {
                c = new JsonObject();
                c.addProperty("deliveryTaskId", str(t, "id"));
                c.addProperty("stage", stage);
                c.addProperty("type", type);
                c.add("attachments", new JsonArray());
                s.table("taskCosts").add(c);
            }
            if (number(cost) && (file == null || !c.has("cost"))) c.addProperty("cost", cost);
            if (req.has("oil") && (file == null || !c.has("oil"))) c.addProperty("oil", req.p("oil"));
            if (file != null) c.getAsJsonArray("attachments").add(keep(s, file));
            return reply(0, "ok", t.get("id"));
        });

        // the task's fee rows; attachment paths are relative to the server address ("files/…")
        on(s, "/travel/delivery/task/cost", (req, u) -> {
            JsonObject t = mine(s, "deliveryTasks", "id", req.p("taskId"), u);
            if (t == null) return fail("任务不存在");
            JsonArray a = new JsonArray();
            for (JsonObject c : rows(s, "taskCosts", "deliveryTaskId", str(t, "id"))) {
                JsonObject r = c.deepCopy();
                r.remove("deliveryTaskId");
                a.add(r);
            }
            return reply(0, "ok", a);
        });

        on(s, "/travel/report", (req, u) -> {
            try {
                Double.parseDouble(req.p("longitude"));
                Double.parseDouble(req.p("latitude"));
                LocalDateTime.parse(req.p("reportTime"), TIME);
            } catch (RuntimeException e) {
                return fail("位置参数错误");
            }
            JsonObject p = new JsonObject();
            p.addProperty("driverId", str(u, "id"));
            for (String f : new String[]{"longitude", "latitude", "reportTime"}) p.addProperty(f, req.p(f));
            s.table("driverPositions").add(p);
            return reply(0, "ok", null);
        });

        // totals of the day's trips (startDate, default today)
        on(s, "/travel/stat", (req, u) -> {
            LocalDate day = day(req);
            if (day == null) return fail("日期格式错误");
            double km = 0;
            long time = 0;
            for (JsonObject t : trips(s, u, day)) {
                km += t.get("mileages").getAsDouble();
                time += t.get("endTime").getAsLong() - t.get("startTime").getAsLong();
            }
            JsonObject d = new JsonObject();
            d.addProperty("mileages", dec(km));
            d.addProperty("duration", duration(time));
            d.addProperty("averageSpeed", dec(time > 0 ? km / (time / 3600000.0) : 0));
            return reply(0, "ok", d);
        });

        on(s, "/travel/newlist", (req, u) -> {
            LocalDate day = day(req);
            if (day == null) return fail("日期格式错误");
            JsonObject d = new JsonObject();
            d.add("result", page(trips(s, u, day), req.p("pageIndex"), req.p("pageSize")));
            return reply(0, "ok", d);
        });

        // the task's events by kind, with how often each happened
        on(s, "/travel/delivery/event/list", (req, u) -> {
            JsonObject t = mine(s, "deliveryTasks", "id", req.p("deliveryTaskId"), u);
            if (t == null) return fail("任务不存在");
            Map<String, JsonObject> kinds = new LinkedHashMap<>();
            for (JsonObject e : rows(s, "taskEvents", "deliveryTaskId", str(t, "id"))) {
                JsonObject k = kinds.computeIfAbsent(str(e, "event"), x -> {
                    JsonObject n = new JsonObject();
                    n.add("event", e.get("event"));
                    n.add("eventName", e.get("eventName"));
                    n.addProperty("count", "0");
                    return n;
                });
                k.addProperty("count", String.valueOf(k.get("count").getAsInt() + 1));
            }
            return reply(0, "ok", page(new ArrayList<>(kinds.values()), req.p("pageIndex"), req.p("pageSize")));
        });

        // each happening of one kind of event on the task: time, place and pictures
        on(s, "/travel/delivery/event/attachment", (req, u) -> {
            JsonObject t = mine(s, "deliveryTasks", "id", req.p("deliveryTaskId"), u);
            if (t == null) return fail("任务不存在");
            JsonArray a = new JsonArray();
            for (JsonObject e : rows(s, "taskEvents", "deliveryTaskId", str(t, "id"))) {
                if (!is(e, "event", String.valueOf(req.p("event")))) continue;
                JsonObject r = e.deepCopy();
                r.remove("deliveryTaskId");
                r.addProperty("time", fmt(ms(e.get("time"))));
                r.addProperty("count", "1");
                a.add(r);
            }
            return reply(0, "ok", a);
        });
    }

    interface DriverHandler {
        Object handle(StubServer.Req req, JsonObject driver) throws Exception;
    }

    /** A handler for signed-in drivers; without a session the answer is code -100. */
    static void on(StubServer s, String path, DriverHandler h) {
        s.on(path, req -> {
            JsonObject u = req.driver();
            return u == null ? relogin() : h.handle(req, u);
        });
    }

    /** The driver's tasks that started on the day, as trips (Route.Result), earliest first. */
    static List<JsonObject> trips(StubServer s, JsonObject u, LocalDate day) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : rows(s, "deliveryTasks", "driverId", str(u, "id"))) {
            long start = ms(t.get("pickTime"));
            if (!Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate().equals(day)) continue;
            long end = t.has("deliveryTime") ? ms(t.get("deliveryTime")) : System.currentTimeMillis();
            JsonObject o = s.find("orders", "dispatchOrderId", str(t, "dispatchOrderId"));
            JsonObject j = s.find("judges", "dispatchOrderId", str(t, "dispatchOrderId"));
            JsonObject r = new JsonObject();
            r.addProperty("deliveryTaskId", str(t, "id"));
            for (String f : new String[]{"vehicleId", "vin", "driverId"}) r.add(f, t.get(f));
            r.addProperty("startTime", start);
            r.addProperty("endTime", end);
            r.addProperty("duration", duration(end - start));
            r.addProperty("eventCount", String.valueOf(rows(s, "taskEvents", "deliveryTaskId", str(t, "id")).size()));
            r.addProperty("mileages", Double.parseDouble(dec(km(s, str(u, "id"), start, end))));
            r.addProperty("senderJudgement", str(j, "senderJudgement"));
            r.addProperty("receiverJudgement", str(j, "receiverJudgement"));
            r.addProperty("startLocation", str(o, "pickAddress"));
            r.addProperty("endLocation", str(o, "deliveryAddress"));
            list.add(r);
        }
        list.sort(Comparator.comparingLong(r -> r.get("startTime").getAsLong()));
        return list;
    }

    /** Kilometres along the driver's reported positions between two times. */
    static double km(StubServer s, String driverId, long from, long to) {
        List<JsonObject> points = new ArrayList<>();
        for (JsonObject p : rows(s, "driverPositions", "driverId", driverId)) {
            long t = ms(p.get("reportTime"));
            if (t >= from && t <= to) points.add(p);
        }
        points.sort(Comparator.comparingLong(p -> ms(p.get("reportTime"))));
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            JsonObject a = points.get(i - 1), b = points.get(i);
            km += distance(dbl(str(a, "latitude")), dbl(str(a, "longitude")), dbl(str(b, "latitude")), dbl(str(b, "longitude")));
        }
        return km;
    }

    /** Great-circle distance in km (the app's own formula and earth radius). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1 - lat2), b = Math.toRadians(lng1 - lng2);
        return 2 * 6378.137 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2)));
    }

    static List<JsonObject> rows(StubServer s, String table, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.table(table)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), field))) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** A row of the table that belongs to the driver, or null. */
    static JsonObject mine(StubServer s, String table, String field, String value, JsonObject u) {
        JsonObject o = s.find(table, field, value);
        return o != null && is(o, "driverId", str(u, "id")) ? o : null;
    }

    /** An order as the app reads it (entrty.Order.Data / History.Data). */
    static JsonObject order(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.addProperty("startTime", fmt(ms(o.get("startTime"))));
        return c;
    }

    static JsonArray page(List<JsonObject> list, String index, String size) {
        int n = Math.max(num(size, list.size()), 0), from = Math.max(num(index, 1) - 1, 0) * n;
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(from + n, list.size()); i++) a.add(list.get(i));
        return a;
    }

    static JsonObject ok(Object data) {
        JsonObject o = reply(0, "ok", data);
        o.add("error", JsonNull.INSTANCE);
        return o;
    }

    static JsonObject fail(String reason) {
        return reply(-1, reason, null);
    }

    static JsonObject relogin() {
        return reply(-100, "请重新登录", null);
    }

    static String side(StubServer.Req req) {
        return "sender".equals(req.p("type")) ? "sender" : "receiver";
    }

    static LocalDate day(StubServer.Req req) {
        try {
            return req.has("startDate") ? LocalDate.parse(req.p("startDate")) : LocalDate.now();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Keeps an upload and returns its path relative to the server address, as CostAdapter loads it. */
    static String keep(StubServer s, StubServer.Upload up) {
        return s.store(up).substring(s.base.length() + 1);
    }

    static String str(JsonObject o, String f) {
        return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : null;
    }

    static boolean is(JsonObject o, String f, String v) {
        return v != null && v.equals(str(o, f));
    }

    static boolean number(String v) {
        return v != null && v.matches("\\d+(\\.\\d+)?");
    }

    static double dbl(String v) {
        try {
            return Double.parseDouble(v);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int num(String v, int otherwise) {
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : otherwise;
    }

    /** One decimal at most: 32.0 → "32", 152.34 → "152.3". */
    static String dec(double v) {
        return BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String duration(long ms) {
        long min = ms / 60000;
        return min >= 60 ? min / 60 + "小时" + min % 60 + "分" : min + "分";
    }

    /** A stored time in ms: a number, "yyyy-MM-dd HH:mm:ss", or a seed time "D-1 08:30". */
    static long ms(JsonElement e) {
        String v = e.getAsString();
        Matcher m = SEED_TIME.matcher(v);
        if (v.matches("\\d+")) return Long.parseLong(v);
        LocalDateTime t = m.matches()
                ? LocalDate.now().plusDays(Integer.parseInt(m.group(1))).atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                : LocalDateTime.parse(v, TIME);
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String fmt(long ms) {
        return TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** A small plain picture whose colour comes from its name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
