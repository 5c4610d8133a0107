// Part of the backend stand-in (see StubServer): vehicles, the driver's binding and vehicle checks.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Accounts.noLogin;
import static stubserver.Accounts.str;
import static stubserver.StubServer.reply;

public class Vehicles {

    /** The form fields of /vehicle/reportVehicle, stored as sent (issueDate as epoch millis). */
    private static final String[] FORM = {"vehicleNumber", "vehicleType", "vin", "model", "operateTypeId", "ownerName",
            "motorNumber", "purpose", "capacity", "curbWeight", "outsideDimensions", "bodyColor", "energyType", "plateColor"};

    public static void register(StubServer s) {
        // code 2: no such vehicle (the screens close on it); code 3: no plate given
        s.on("/vehicle/queryVehicle", req -> {
            if (req.driver() == null) return noLogin();
            if (!req.has("vehicleNumber")) return reply(3, "请输入车牌号", null);
            JsonObject v = s.find("vehicles", "vehicleNumber", req.p("vehicleNumber"));
            return v == null ? reply(2, "未查询到该车辆", null) : reply(0, "ok", view(v));
        });
        // no data: no vehicle bound
        s.on("/vehicle/queryVehicleByDriverId", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            JsonObject v = boundTo(s, user);
            return v == null ? reply(0, "未绑定车辆", null) : reply(0, "ok", view(v));
        });
        s.on("/vehicle/reportVehicle", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            if (!req.has("vehicleNumber") || !req.has("vin")) return reply(2, "请填写车牌号和VIN号", null);
            JsonObject v = s.find("vehicles", "vehicleNumber", req.p("vehicleNumber"));
            String driver = v == null ? "" : str(v, "driverId");
            if (!driver.isEmpty() && !driver.equals(str(user, "id"))) return reply(2, "该车辆已被其他司机绑定", null);
            Long issued = Profile.millis(req.p("issueDate"));
            if (issued == null && req.has("issueDate")) return reply(2, "日期格式不正确：" + req.p("issueDate"), null);
            if (v == null) {
                v = new JsonObject();
                v.addProperty("id", s.nextId("v"));
                v.add("attachments", new JsonArray());
                s.table("vehicles").add(v);
            }
            for (String f : FORM) v.addProperty(f, req.p(f));
            v.addProperty("issueDate", issued == null ? "" : String.valueOf(issued));
            JsonObject type = s.find("operateTypes", "id", req.p("operateTypeId"));
            v.addProperty("operateTypeName", type == null ? "" : str(type, "name"));
            v.addProperty("updateTime", Profile.now());
            return reply(1, "提交成功", null);
        });
        // photos: "file" under code (1 car front, 2 licence front), "file1" under code1 (8 licence back)
        s.on("/vehicle/reportCertificate", req -> {
            if (req.driver() == null) return noLogin();
            JsonObject v = s.find("vehicles", "vehicleNumber", req.p("vehicleNumber"));
            if (v == null) return reply(2, "未查询到该车辆", null);
            if (!req.uploads.containsKey("file")) return reply(2, "请拍摄照片", null);
            Profile.attach(s, v, req, "file", req.p("code"));
            Profile.attach(s, v, req, "file1", req.p("code1"));
            return reply(1, "上传成功", null);
        });
        // the vehicles this driver has bound, latest first; state "binding" marks the current one
        s.on("/driver/driverVehicleBind", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            String uid = str(user, "id");
            List<String> numbers = new ArrayList<>();
            JsonArray binds = s.table("vehicleBinds");
            for (int i = binds.size() - 1; i >= 0; i--) {
                JsonObject b = binds.get(i).getAsJsonObject();
                if (uid.equals(str(b, "driverId")) && !numbers.contains(str(b, "vehicleNumber"))) numbers.add(str(b, "vehicleNumber"));
            }
            int size = req.has("pageSize") ? Integer.parseInt(req.p("pageSize")) : 10;
            int index = req.has("pageIndex") ? Integer.parseInt(req.p("pageIndex")) : 1;
            JsonArray result = new JsonArray();
            for (int i = (index - 1) * size; i < Math.min(numbers.size(), index * size); i++) {
                JsonObject v = s.find("vehicles", "vehicleNumber", numbers.get(i));
                if (v == null) continue;
                JsonObject r = new JsonObject();
                for (String f : new String[]{"vehicleNumber", "model", "vehicleType", "capacity"}) r.addProperty(f, str(v, f));
                r.addProperty("state", uid.equals(str(v, "driverId")) ? "binding" : "unbind");
                result.add(r);
            }
            JsonObject d = new JsonObject();
            d.addProperty("totalCount", numbers.size());
            d.add("result", result);
            return reply(0, "ok", d);
        });
        // vin is the plate number (SearchAdapter) or the VIN (an order's vehicle)
        s.on("/travel/bind", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            JsonObject v = s.find("vehicles", "vehicleNumber", req.p("vin"));
            if (v == null) v = s.find("vehicles", "vin", req.p("vin"));
            if (v == null) return reply(2, "未查询到该车辆", null);
            String driver = str(v, "driverId");
            if (!driver.isEmpty() && !driver.equals(str(user, "id"))) return reply(3, "该车辆已被其他司机绑定", null);
            bind(s, user, v);
            return reply(1, "绑定成功", null);
        });
        // one row per check type: done (with checkLogId) when logged within its period, else due; no list without a vehicle
        s.on("/vehicle/check/list", req -> {
            JsonObject user = req.driver();
            JsonArray list = new JsonArray();
            if (user == null) return reply(-100, "请重新登录", list);
            JsonObject v = boundTo(s, user);
            if (v == null) return reply(0, "未绑定车辆", null);
            for (JsonElement e : s.table("checkTypes")) {
                JsonObject t = e.getAsJsonObject(), log = null;
                LocalDate from = LocalDate.now().minusDays(t.get("periodDays").getAsInt() - 1);
                for (JsonElement l : s.table("vehicleChecks")) {
                    JsonObject o = l.getAsJsonObject();
                    if (str(o, "driverId").equals(str(user, "id")) && str(o, "vehicleNumber").equals(str(v, "vehicleNumber"))
                            && str(o, "checkType").equals(str(t, "checkType"))
                            && !LocalDate.parse(str(o, "checkTime").substring(0, 10)).isBefore(from)) log = o;
                }
                JsonObject row = new JsonObject();
                for (String f : new String[]{"checkType", "checkTypeName", "ruleContent"}) row.addProperty(f, str(t, f));
                row.addProperty("checked", log != null);
                row.addProperty("qualified", log != null && log.get("qualified").getAsBoolean());
                for (String f : new String[]{"qualifiedName", "checkTime", "checkUserName"}) row.addProperty(f, log == null ? "" : str(log, f));
                row.addProperty("checkLogId", log == null ? "" : str(log, "id"));
                list.add(row);
            }
            return reply(0, "ok", list);
        });
        s.on("/vehicle/check/detail/init", req -> {
            if (req.driver() == null) return reply(-100, "请重新登录", new JsonArray());
            JsonObject t = s.find("checkTypes", "checkType", req.p("checkType"));
            if (t == null) return reply(2, "未知的检查类型", new JsonArray());
            JsonArray items = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject i = e.getAsJsonObject().deepCopy();
                i.addProperty("checkType", t.get("checkType").getAsInt());
                i.addProperty("checkTypeName", str(t, "checkTypeName"));
                items.add(i);
            }
            return reply(0, "ok", items);
        });
        // files[] are the photos; "log" names each item's photos by file name
        s.on("/vehicle/check/log", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            JsonObject v = boundTo(s, user);
            if (v == null) return reply(2, "请先绑定车辆", null);
            if (!req.has("log")) return reply(2, "缺少检查内容", null);
            JsonObject sent = JsonParser.parseString(req.p("log")).getAsJsonObject();
            JsonObject t = s.find("checkTypes", "checkType", str(sent, "checkType"));
            if (t == null) return reply(2, "未知的检查类型", null);
            Map<String, StubServer.Upload> files = new HashMap<>();
            for (StubServer.Upload u : req.uploads.values()) files.put(u.filename, u);
            Map<String, JsonObject> items = new HashMap<>();
            for (JsonElement e : sent.getAsJsonArray("checkItems")) items.put(str(e.getAsJsonObject(), "checkItem"), e.getAsJsonObject());
            for (JsonElement e : t.getAsJsonArray("items")) {
                if (photos(items.get(str(e.getAsJsonObject(), "checkItem")), files).isEmpty()) {
                    return reply(2, "请拍摄" + str(e.getAsJsonObject(), "checkItemName") + "照片", null);
                }
            }
            JsonArray checked = new JsonArray();
            boolean qualified = true;
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject(), done = items.get(str(item, "checkItem"));
                JsonObject c = new JsonObject();
                c.addProperty("checkItem", str(item, "checkItem"));
                c.addProperty("checkItemName", str(item, "checkItemName"));
                c.addProperty("checkType", str(t, "checkType"));
                c.addProperty("checkTypeName", str(t, "checkTypeName"));
                c.addProperty("qualified", !"false".equals(str(done, "qualified")));
                qualified &= c.get("qualified").getAsBoolean();
                JsonArray images = new JsonArray();
                for (StubServer.Upload u : photos(done, files)) images.add(s.store(u));
                c.add("images", images);
                checked.add(c);
            }
            JsonObject log = new JsonObject();
            log.addProperty("id", s.nextId("k"));
            log.addProperty("driverId", str(user, "id"));
            log.addProperty("vehicleNumber", str(v, "vehicleNumber"));
            log.addProperty("checkType", str(t, "checkType"));
            log.addProperty("checkTypeName", str(t, "checkTypeName"));
            log.addProperty("checkTime", Profile.now());
            log.addProperty("checkUserName", str(user, "name"));
            log.addProperty("qualified", qualified);
            log.addProperty("qualifiedName", qualified ? "合格" : "不合格");
            log.add("checkItems", checked);
            s.table("vehicleChecks").add(log);
            JsonObject d = new JsonObject();
            d.addProperty("checkLogId", str(log, "id"));
            return reply(1, "提交成功", d);
        });
        s.on("/vehicle/check/detail", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            JsonObject log = s.find("vehicleChecks", "id", req.p("id"));
            if (log == null || !str(log, "driverId").equals(str(user, "id"))) return reply(2, "未查询到检查记录", null);
            return reply(0, "ok", log);
        });
    }

    /** Binds the vehicle to the driver (releasing the driver's earlier one) and records it. */
    static void bind(StubServer s, JsonObject user, JsonObject vehicle) {
        String uid = str(user, "id");
        JsonObject old = boundTo(s, user);
        if (old != null) old.remove("driverId");
        vehicle.addProperty("driverId", uid);
        JsonObject b = new JsonObject();
        b.addProperty("driverId", uid);
        b.addProperty("vehicleNumber", str(vehicle, "vehicleNumber"));
        b.addProperty("bindTime", Profile.now());
        s.table("vehicleBinds").add(b);
    }

    private static JsonObject boundTo(StubServer s, JsonObject user) {
        return s.find("vehicles", "driverId", str(user, "id"));
    }

    /** A vehicle as the app reads it (Vehicle.Data). */
    private static JsonObject view(JsonObject v) {
        JsonObject o = v.deepCopy();
        o.remove("driverId");
        return o;
    }

    /** The uploaded photos an item of the log names. */
    private static List<StubServer.Upload> photos(JsonObject item, Map<String, StubServer.Upload> files) {
        List<StubServer.Upload> list = new ArrayList<>();
        if (item != null && item.has("images")) {
            for (JsonElement n : item.getAsJsonArray("images")) if (files.containsKey(n.getAsString())) list.add(files.get(n.getAsString()));
        }
        return list;
    }
}
