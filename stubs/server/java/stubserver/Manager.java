// Part of the backend stand-in (see StubServer): the manager platform under "/platform": the company's
// organisation tree, fleet positions, status and tracks, cameras and streams, event audit and handling,
// manual-intervention events with voice prompts, and the event pages. Every call carries tuid.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static stubserver.StubServer.reply;

public class Manager {

    static final String P = "/platform";
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void register(StubServer s) {
        // code 20 sends the manager back to the login screen (OrgTreeRootCallback)
        s.on(P + "/jstree/root", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            boolean online = false, camera = false;
            for (JsonObject v : vehicles(s, c)) {
                online |= online(v);
                camera |= v.getAsJsonArray("cameras").size() > 0;
            }
            JsonObject d = new JsonObject();
            d.add("id", c.get("id"));
            d.add("text", c.get("name"));
            d.add("code", c.get("code"));
            d.add("orgCode", c.get("orgCode"));
            d.addProperty("parentCode", "");
            d.addProperty("type", "company");
            d.addProperty("companyFlag", 1);
            d.addProperty("online", online);
            d.addProperty("hasCamera", camera);
            return reply(0, "ok", d);
        });

        // A node with sub-organisations answers them in "hierarchy" (vehicles hung on it directly
        // join as type "vehicle"); a node without answers its vehicles in "vehicle". The empty one
        // is "", which is how ChildTreeCallback tells them apart. camera=1 keeps vehicles with cameras.
        s.on(P + "/jstree/new/child", req -> {
            JsonObject c = company(req), d = new JsonObject();
            d.addProperty("hierarchy", "");
            d.addProperty("vehicle", "");
            String code = req.p("parentCode");
            JsonObject org = s.find("fleetOrgs", "code", String.valueOf(code));
            boolean known = c != null && c.get("orgCode").getAsString().equals(req.p("orgCode"))
                    && (c.get("code").getAsString().equals(code) || org != null && org.get("orgCode").equals(c.get("orgCode")));
            if (!known) return reply(c == null ? 20 : -1, c == null ? "登录已过期，请重新登录" : "节点不存在", d);
            JsonArray orgs = new JsonArray(), vs = new JsonArray();
            for (JsonElement e : s.table("fleetOrgs")) {
                JsonObject o = e.getAsJsonObject();
                if (!o.get("parentCode").getAsString().equals(code)) continue;
                JsonObject n = new JsonObject();
                n.add("id", o.get("code"));
                n.add("name", o.get("name"));
                n.add("code", o.get("code"));
                n.add("orgCode", o.get("orgCode"));
                n.addProperty("type", "org");
                n.addProperty("number", "");
                n.addProperty("companyFlag", 0);
                orgs.add(n);
            }
            for (JsonObject v : vehicles(s, c)) {
                if (!v.get("org").getAsString().equals(code) || "1".equals(req.p("camera")) && v.getAsJsonArray("cameras").size() == 0) continue;
                if (orgs.size() > 0) {
                    JsonObject n = new JsonObject();
                    n.add("id", v.get("id"));
                    n.add("name", v.get("vehicleNumber"));
                    n.addProperty("code", "");
                    n.add("orgCode", c.get("orgCode"));
                    n.addProperty("type", "vehicle");
                    n.add("number", v.get("vehicleNumber"));
                    n.addProperty("companyFlag", 0);
                    orgs.add(n);
                } else {
                    JsonObject n = brief(v);
                    n.add("number", v.get("vehicleNumber"));
                    n.add("vehicleType", v.get("vehicleType"));
                    n.addProperty("hasCamera", v.getAsJsonArray("cameras").size() > 0);
                    n.addProperty("state", online(v) ? "v-online" : "v-offline");
                    vs.add(n);
                }
            }
            if (orgs.size() > 0) d.add("hierarchy", orgs);
            else if (vs.size() > 0) d.add("vehicle", vs);
            return reply(0, "ok", d);
        });

        // No match answers data null, which the drawer shows as "no vehicle found".
        s.on(P + "/event/handled/find/vehicle", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            String q = req.p("vehicleNumber") == null ? "" : req.p("vehicleNumber").trim().toUpperCase();
            JsonArray out = new JsonArray();
            for (JsonObject v : vehicles(s, c)) {
                if (v.get("vehicleNumber").getAsString().toUpperCase().contains(q)) out.add(brief(v));
            }
            return out.size() == 0 ? reply(2, "未检索到车辆信息", null) : reply(0, "ok", out);
        });

        s.on(P + "/anomaly2/anomaly/findAssignVehicle", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject v = vehicle(s, c, req.p("vehicleId"));
            return v == null ? reply(-1, "车辆不存在", null) : reply(0, "ok", position(v));
        });

        s.on(P + "/panoramic/monitor/company/vehicle/positions", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            if (!c.get("id").getAsString().equals(req.p("companyId"))) return reply(-1, "企业不存在", null);
            JsonArray out = new JsonArray();
            for (JsonObject v : vehicles(s, c)) out.add(position(v));
            return reply(0, "ok", out);
        });

        s.on(P + "/anomaly2/anomaly/status", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject v = vehicle(s, c, req.p("vehicleId"));
            if (v == null) return reply(-1, "车辆不存在", null);
            JsonObject d = position(v);
            d.add("vehicleId", v.get("id"));
            d.add("vin", v.get("vehicleNumber")); // the popup shows "vin" as the plate
            d.add("vinColor", v.get("plateColor"));
            d.add("sim", v.get("sim"));
            d.add("deviceSN", v.get("deviceSN"));
            d.add("createTime", v.get("createTime"));
            d.add("speed", v.get("speed"));
            d.addProperty("companyName", c.get("name").getAsString());
            d.addProperty("gpsState", online(v) ? "已定位" : "未定位");
            d.addProperty("address", place(s, v.get("latitude").getAsDouble(), v.get("longitude").getAsDouble()));
            for (String f : new String[]{"hasADAS", "hasDMS", "hasGPS"}) d.add(f, v.get(f));
            d.addProperty("hasCamera", v.getAsJsonArray("cameras").size() > 0);
            return reply(0, "ok", d);
        });

        // Track points are kept as [lat, lng, seconds before the last report]; only today's are sent.
        s.on(P + "/anomaly2/anomaly/track/today", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject v = vehicle(s, c, req.p("vehicleId"));
            if (v == null) return reply(-1, "车辆不存在", null);
            String today = DAY.format(new Date());
            JsonArray tracks = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("track")) {
                JsonArray p = e.getAsJsonArray();
                if (!DAY.format(new Date(at(v) - p.get(2).getAsLong() * 1000)).equals(today)) continue;
                JsonObject t = new JsonObject();
                t.add("latitude", p.get(0));
                t.add("longitude", p.get(1));
                tracks.add(t);
            }
            JsonObject d = new JsonObject();
            d.add("tracks", tracks);
            return reply(0, "ok", d);
        });

        // The address is the nearest known place and how far it is.
        s.on(P + "/panoramic/monitor/locate", req -> {
            if (company(req) == null) return expired();
            try {
                return reply(0, "ok", place(s, Double.parseDouble(req.p("latitude")), Double.parseDouble(req.p("longitude"))));
            } catch (RuntimeException bad) {
                return reply(-1, "坐标无效", null);
            }
        });

        s.on(P + "/vehicle/device/base/getCameraByVehicle", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject v = vehicle(s, c, req.p("vehicleId"));
            if (v == null) return reply(-1, "车辆不存在", null);
            JsonArray out = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("cameras")) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                k.add("id", v.get("id"));
                k.add("deviceId", v.get("deviceSN"));
                k.addProperty("index", String.valueOf(out.size()));
                k.addProperty("position", out.size());
                k.addProperty("play", false);
                out.add(k);
            }
            return reply(0, "ok", out);
        });

        // Opens a stream for a channel, or keeps its open one alive (the fragment repeats the same
        // request as a keep-alive): one session and logId per device channel.
        s.on(P + "/video/monitor/video/request", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject v = vehicle(s, c, req.p("vehicleId"));
            String dev = req.p("deviceId"), cam = req.p("camera");
            if (v == null || !v.get("deviceSN").getAsString().equals(dev) || channel(v, cam) == null) return reply(-1, "设备通道不存在", null);
            JsonObject live = null;
            for (JsonElement e : s.table("videoSessions")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("deviceId").getAsString().equals(dev) && o.get("camera").getAsString().equals(cam)) live = o;
            }
            if (live == null) {
                live = new JsonObject();
                live.addProperty("logId", s.nextId("vlog"));
                live.addProperty("vehicleId", v.get("id").getAsString());
                live.addProperty("deviceId", dev);
                live.addProperty("camera", cam);
                live.addProperty("rtmpUrl", "rtmp://" + URI.create(s.base).getHost() + "/live/" + dev + "_" + cam);
                s.table("videoSessions").add(live);
            }
            live.addProperty("lastTime", TIME.format(new Date()));
            JsonObject d = new JsonObject();
            d.add("logId", live.get("logId"));
            d.add("rtmpUrl", live.get("rtmpUrl"));
            d.addProperty("code", 0);
            return reply(0, "ok", d);
        });

        s.on(P + "/event/review/find/events", req -> company(req) == null ? expired() : reply(0, "ok", s.table("fleetEventTypes")));

        // JSON body SendAuditParam; answers {"rows": [...], "total": n} with no data wrapper.
        s.on(P + "/event/handle/company/find", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject q = req.body.trim().isEmpty() ? new JsonObject() : req.json();
            List<String> states = Arrays.asList(str(q, "state").split(","));
            String from = str(q, "startTime"), to = str(q, "endTime"), plate = str(q, "vehicleNumber").toUpperCase(), code = str(q, "eventCode");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : s.table("fleetEvents")) {
                JsonObject ev = e.getAsJsonObject(), v = vehicle(s, c, ev.get("vehicleId").getAsString());
                String t = TIME.format(new Date(at(ev)));
                if (v == null || !states.contains(ev.get("state").getAsString()) || !code.isEmpty() && !code.equals(ev.get("eventCode").getAsString())
                        || !from.isEmpty() && t.compareTo(from) < 0 || !to.isEmpty() && t.compareTo(to) > 0
                        || !v.get("vehicleNumber").getAsString().toUpperCase().contains(plate)) continue;
                hits.add(ev);
            }
            hits.sort((a, b) -> Long.compare(at(b), at(a)));
            int off = q.has("offset") ? q.get("offset").getAsInt() : 0, size = q.has("pageSize") && q.get("pageSize").getAsInt() > 0 ? q.get("pageSize").getAsInt() : 20;
            JsonArray rows = new JsonArray();
            for (JsonObject ev : hits.subList(Math.min(off, hits.size()), Math.min(off + size, hits.size()))) {
                JsonObject r = new JsonObject();
                r.add("eventLogId", ev.get("id"));
                r.add("eventHandleId", ev.get("handleId"));
                r.addProperty("startTime", TIME.format(new Date(at(ev))));
                r.add("duration", ev.get("duration"));
                r.addProperty("startLocation", place(s, ev));
                r.add("vehicleNumber", vehicle(s, c, ev.get("vehicleId").getAsString()).get("vehicleNumber"));
                r.addProperty("eventName", eventName(s, ev));
                r.add("eventSpeed", ev.get("speed"));
                r.add("state", ev.get("state"));
                rows.add(r);
            }
            JsonObject o = new JsonObject();
            o.add("rows", rows);
            o.addProperty("total", hits.size());
            return o;
        });

        // Appeal: "00" events move to "01"; data is the number of events moved.
        s.on(P + "/event/handle/company/state/appeal", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            if (!"01".equals(req.p("state")) || !req.has("appealComment")) return reply(-1, "请输入申诉描述", null);
            List<JsonObject> evs = new ArrayList<>();
            for (String id : String.valueOf(req.p("eventHandleIds")).split(",")) {
                JsonObject ev = handle(s, c, id.trim());
                if (ev == null || !ev.get("state").getAsString().equals("00")) return reply(-1, "事件不可申诉", null);
                evs.add(ev);
            }
            String file = req.uploads.containsKey("handleFile") ? s.store(req.uploads.get("handleFile")) : null;
            for (JsonObject ev : evs) {
                ev.addProperty("state", "01");
                ev.addProperty("appealComment", req.p("appealComment"));
                ev.addProperty("appealFile", file);
                ev.addProperty("appealTime", TIME.format(new Date()));
            }
            return reply(0, "ok", String.valueOf(evs.size()));
        });

        // Handling: state "1x" is taken from "0x" (10 from 00, 11 from 01, 12 from 02, 13 from 03).
        s.on(P + "/event/handle/company/state/handle", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            String state = String.valueOf(req.p("state"));
            if (!state.matches("1[0-3]") || !req.has("handleComment") || !req.has("handleType")) return reply(-1, "请输入处置描述", null);
            List<JsonObject> evs = new ArrayList<>();
            try {
                for (JsonElement e : JsonParser.parseString(req.p("eventHandles")).getAsJsonArray()) {
                    JsonObject ev = handle(s, c, e.getAsJsonObject().get("id").getAsString());
                    if (ev == null || !ev.get("state").getAsString().equals("0" + state.charAt(1))) return reply(-1, "事件状态已变更", null);
                    evs.add(ev);
                }
            } catch (RuntimeException bad) {
                return reply(-1, "事件参数有误", null);
            }
            String file = req.uploads.containsKey("handleFile") ? s.store(req.uploads.get("handleFile")) : null;
            for (JsonObject ev : evs) {
                ev.addProperty("state", state);
                ev.addProperty("handleType", req.p("handleType"));
                ev.addProperty("handleComment", req.p("handleComment"));
                ev.addProperty("handleFile", file);
                ev.addProperty("handleTime", TIME.format(new Date()));
            }
            return reply(0, "ok", String.valueOf(evs.size()));
        });

        // The company's manual-intervention events, newest first (entity VehicleEventAudit).
        s.on(P + "/eventlog/manual/event/find", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : s.table("manualEvents")) {
                if (vehicle(s, c, e.getAsJsonObject().get("vehicleId").getAsString()) != null) hits.add(e.getAsJsonObject());
            }
            hits.sort((a, b) -> Long.compare(at(b), at(a)));
            int no = Math.max(1, num(req.p("pageNo"), 1)), size = Math.max(1, num(req.p("pageSize"), 20));
            JsonArray result = new JsonArray();
            for (JsonObject ev : hits.subList(Math.min((no - 1) * size, hits.size()), Math.min(no * size, hits.size()))) {
                JsonObject v = vehicle(s, c, ev.get("vehicleId").getAsString()), r = new JsonObject();
                JsonObject type = s.find("fleetEventTypes", "eventCode", ev.get("eventCode").getAsString());
                r.add("id", ev.get("id"));
                r.add("eventCode", ev.get("eventCode"));
                r.addProperty("eventName", eventName(s, ev));
                r.add("eventTypeCode", type == null ? null : type.get("eventTypeCode"));
                r.add("riskType", type == null ? null : type.get("riskType"));
                r.add("vehicleId", v.get("id"));
                r.add("companyId", v.get("companyId"));
                r.add("vehicleNumber", v.get("vehicleNumber"));
                r.add("vehicleOperateType", v.get("operateType"));
                r.add("speed", ev.get("speed"));
                r.addProperty("location", place(s, ev));
                r.addProperty("startTime", at(ev));
                r.add("state", ev.get("state"));
                r.add("drivingTime", ev.get("drivingTime"));
                r.addProperty("duration", ev.get("duration").getAsString() + "秒");
                result.add(r);
            }
            JsonObject d = new JsonObject();
            d.addProperty("pageNo", String.valueOf(no));
            d.addProperty("pageSize", String.valueOf(size));
            d.addProperty("totalCount", String.valueOf(hits.size()));
            d.add("result", result);
            return reply(0, "ok", d);
        });

        // Stores the voice prompt for the vehicle of a manual-intervention event, which is then
        // marked notified ("1"); data is the prompt's id.
        s.on(P + "/eventlog/manual/event/notify/tts", req -> {
            JsonObject c = company(req);
            if (c == null) return expired();
            JsonObject ev = s.find("manualEvents", "id", String.valueOf(req.p("eventLogId")));
            if (ev == null || vehicle(s, c, ev.get("vehicleId").getAsString()) == null || !ev.get("vehicleId").getAsString().equals(req.p("vehicleId")))
                return reply(-1, "事件不存在", null);
            if (req.p("ttsContext") == null || req.p("ttsContext").trim().isEmpty()) return reply(-1, "请输入TTS语音内容", null);
            JsonObject t = new JsonObject();
            t.addProperty("id", s.nextId("tts"));
            for (String f : new String[]{"eventLogId", "eventCode", "vehicleId", "companyId", "operateType", "mode", "ttsContext"}) t.addProperty(f, req.p(f));
            t.add("operateUser", req.manager().get("uid"));
            t.addProperty("operateTime", TIME.format(new Date()));
            s.table("ttsPrompts").add(t);
            ev.addProperty("state", "1");
            return reply(0, "ok", t.get("id").getAsString());
        });

        // The event page the WebViews load (no tuid in its address): audit and manual events by id.
        s.on(P + "/share/event", req -> {
            String id = String.valueOf(req.p("eventId"));
            JsonObject ev = s.find("fleetEvents", "id", id), manual = s.find("manualEvents", "id", id);
            if (ev == null) ev = manual;
            if (ev == null) return "<html><head><meta charset=\"utf-8\"></head><body><p>事件不存在</p></body></html>";
            JsonObject v = s.find("fleet", "id", ev.get("vehicleId").getAsString());
            String state = ev.get("state").getAsString();
            StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>事件详情</title></head><body>")
                    .append("<h3>").append(esc(eventName(s, ev))).append("</h3>")
                    .append(line("车牌号", v.get("vehicleNumber").getAsString()))
                    .append(line("事件时间", TIME.format(new Date(at(ev)))))
                    .append(line("地点", place(s, ev)))
                    .append(line("车速", ev.get("speed").getAsString() + "km/h"))
                    .append(line("持续时长", (req.has("duration") ? req.p("duration") : ev.get("duration").getAsString()) + "秒"))
                    .append(line("状态", manual != null ? (state.equals("1") ? "已通知" : "未通知")
                            : state.startsWith("1") ? "已处理" : new String[]{"未申诉", "已申诉", "不能申诉", "不通过"}[state.charAt(1) - '0']));
            for (String[] f : new String[][]{{"appealComment", "申诉描述"}, {"appealFile", "申诉附件"}, {"handleComment", "处置描述"}, {"handleFile", "处置附件"}}) {
                if (ev.has(f[0]) && !ev.get(f[0]).isJsonNull()) b.append(line(f[1], ev.get(f[0]).getAsString()));
            }
            for (JsonElement e : s.table("ttsPrompts")) {
                JsonObject t = e.getAsJsonObject();
                if (id.equals(t.get("eventLogId").getAsString())) b.append(line("语音提醒 " + t.get("operateTime").getAsString(), t.get("ttsContext").getAsString()));
            }
            return b.append("</body></html>").toString();
        });
    }

    static JsonObject expired() {
        return reply(20, "登录已过期，请重新登录", null);
    }

    /** The signed-in manager's company (or the company an org manager oversees), or null. */
    static JsonObject company(StubServer.Req req) {
        JsonObject m = req.manager();
        if (m == null) return null;
        JsonObject c = req.server.find("fleetCompanies", "manager", m.get("uid").getAsString());
        return c != null ? c : req.server.find("fleetCompanies", "org", m.get("uid").getAsString());
    }

    static List<JsonObject> vehicles(StubServer s, JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("fleet")) {
            if (e.getAsJsonObject().get("companyId").equals(c.get("id"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** A vehicle of the company, or null. */
    static JsonObject vehicle(StubServer s, JsonObject c, String id) {
        JsonObject v = s.find("fleet", "id", String.valueOf(id));
        return v != null && v.get("companyId").equals(c.get("id")) ? v : null;
    }

    /** An audit event of the company by its handle id, or null. */
    static JsonObject handle(StubServer s, JsonObject c, String id) {
        JsonObject ev = s.find("fleetEvents", "handleId", id);
        return ev != null && vehicle(s, c, ev.get("vehicleId").getAsString()) != null ? ev : null;
    }

    static JsonObject channel(JsonObject v, String camera) {
        for (JsonElement e : v.getAsJsonArray("cameras")) {
            if (e.getAsJsonObject().get("camera").getAsString().equals(camera)) return e.getAsJsonObject();
        }
        return null;
    }

    /** When a seeded row happened: "ago" seconds before the data was first read (then kept). */
    static long at(JsonObject o) {
        if (!o.has("at")) o.addProperty("at", System.currentTimeMillis() - o.get("ago").getAsLong() * 1000);
        return o.get("at").getAsLong();
    }

    /** Online means the last report is under 301 s old, as HomeFragment counts it. */
    static boolean online(JsonObject v) {
        return System.currentTimeMillis() - at(v) < 301_000;
    }

    static JsonObject brief(JsonObject v) {
        JsonObject n = new JsonObject();
        n.add("id", v.get("id"));
        n.add("vehicleId", v.get("id"));
        n.add("companyId", v.get("companyId"));
        n.add("vehicleNumber", v.get("vehicleNumber"));
        n.add("vin", v.get("vehicleNumber"));
        return n;
    }

    static JsonObject position(JsonObject v) {
        JsonObject d = new JsonObject();
        for (String f : new String[]{"id", "companyId", "vehicleNumber", "operateType", "latitude", "longitude"}) d.add(f, v.get(f));
        d.add("hieCode", v.get("org"));
        d.addProperty("reportTime", TIME.format(new Date(at(v))));
        return d;
    }

    static String eventName(StubServer s, JsonObject ev) {
        JsonObject t = s.find("fleetEventTypes", "eventCode", ev.get("eventCode").getAsString());
        return t == null ? "未知事件" : t.get("eventName").getAsString();
    }

    static String place(StubServer s, JsonObject o) {
        return place(s, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble());
    }

    /** The nearest known place, with the distance when it is over 50 m. */
    static String place(StubServer s, double lat, double lng) {
        String best = null;
        double min = Double.MAX_VALUE;
        for (JsonElement e : s.table("places")) {
            JsonObject p = e.getAsJsonObject();
            double dy = (p.get("latitude").getAsDouble() - lat) * 111_000;
            double dx = (p.get("longitude").getAsDouble() - lng) * 111_000 * Math.cos(Math.toRadians(lat));
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d < min) {
                min = d;
                best = p.get("name").getAsString();
            }
        }
        if (best == null) return "";
        return min <= 50 ? best : best + "附近约" + Math.round(min) + "米";
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString().trim() : "";
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static String line(String name, String value) {
        return "<p>" + esc(name) + "：" + esc(value) + "</p>";
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
