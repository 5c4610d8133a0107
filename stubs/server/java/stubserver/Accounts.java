// Part of the backend stand-in (see StubServer): driver and manager accounts and sessions.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Random;
import java.util.UUID;

import static stubserver.StubServer.reply;

class Accounts {

    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        // code -100 sends the driver back to the login screen
        s.on("/user/info", req -> {
            JsonObject user = req.driver();
            return user == null ? reply(-100, "请重新登录", null) : reply(0, "ok", userInfo(user));
        });
        // code 1 / data "1": registered, code 0: not yet
        s.on("/user/exists", req -> s.find("users", "telephone", req.p("phone")) != null
                ? reply(1, "已注册", "1") : reply(0, "未注册", "0"));
        // the code goes to stdout as the SMS would go to the phone; code -1 means "sent"
        s.on("/user/captcha", req -> {
            String phone = req.p("mobile");
            if (phone == null || !phone.matches("1\\d{10}")) return reply(2, "请输入正确的手机号", null);
            JsonObject c = s.find("captchas", "phone", phone);
            if (c == null) {
                c = new JsonObject();
                c.addProperty("phone", phone);
                s.table("captchas").add(c);
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            c.addProperty("code", code);
            System.out.println("[stub sms] " + phone + ": " + code);
            return reply(-1, "验证码已发送", null);
        });
        // failed sign-ins answer code 15 and no data
        s.on("/user/smslogin", req -> {
            JsonObject user = s.find("users", "telephone", req.p("tel"));
            if (user == null) return reply(15, "该手机号未注册", null);
            return codeOk(s, req.p("tel"), req.p("smsCode")) ? signIn(user) : reply(15, "验证码错误", null);
        });
        // data "2": the pair can be registered; code 0: no such vehicle
        s.on("/vehicle/isVehicle", req -> {
            JsonObject problem = vehicleProblem(s, req.p("vehicleNumber"), req.p("vin"));
            return problem != null ? problem : reply(0, "车辆可以注册", "2");
        });
        s.on("/user/register", req -> {
            String tel = req.p("tel");
            if (!req.has("name") || tel == null || !tel.matches("1\\d{10}")) return reply(15, "请填写姓名和正确的手机号", null);
            if (s.find("users", "telephone", tel) != null) return reply(15, "该手机号已注册", null);
            JsonObject problem = vehicleProblem(s, req.p("vehicleNumber"), req.p("vin"));
            if (problem != null) return problem;
            if (!codeOk(s, tel, req.p("smsCode"))) return reply(15, "验证码错误", null);
            JsonObject user = newUser(s, tel);
            user.addProperty("name", req.p("name"));
            Vehicles.bind(s, user, s.find("vehicles", "vehicleNumber", req.p("vehicleNumber")));
            return signIn(user);
        });
        // WeChat sign-in: the openid moves to the phone's user, who is created when new
        s.on("/user/binding", req -> {
            String tel = req.p("tel"), openid = req.p("openid");
            if (!req.has("openid")) return reply(15, "微信授权失败", null);
            if (!codeOk(s, tel, req.p("smsCode"))) return reply(15, "验证码错误", null);
            JsonObject old = s.find("users", "openid", openid);
            if (old != null) old.remove("openid");
            JsonObject user = s.find("users", "telephone", tel);
            if (user == null) user = newUser(s, tel);
            user.addProperty("openid", openid);
            return signIn(user);
        });
        s.on("/user/logout", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            user.remove("token");
            return reply(0, "已退出登录", null);
        });
        // manager sign-in, its credentials in a POST form body; drivers sign in by SMS only
        s.on("/user/login", req -> {
            if (!"POST".equals(req.method)) return null;
            JsonObject m = s.find("managers", "username", req.p("username"));
            if (m == null || !str(m, "password").equals(req.p("password"))) {
                boolean driver = s.find("users", "telephone", req.p("username")) != null;
                return reply(15, driver ? "只支持企业用户登录" : "用户名或密码错误", null);
            }
            if (str(m, "token").isEmpty()) m.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            JsonObject d = new JsonObject();
            for (String k : new String[]{"uid", "token", "userType", "username", "regionName"}) d.addProperty(k, str(m, k));
            return reply(0, "登录成功", d);
        });
        // certificates past their end date; no data hides the banner
        s.on("/user/notify", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            JsonArray result = new JsonArray();
            String[][] cards = {{"license", "驾驶证"}, {"qualification", "从业资格证"}};
            for (String[] c : cards) {
                JsonObject card = user.getAsJsonObject(c[0]);
                if (card == null || str(card, "endExpiryDate").isEmpty()
                        || card.get("endExpiryDate").getAsLong() >= System.currentTimeMillis()) continue;
                JsonObject r = new JsonObject();
                r.addProperty("id", str(card, "id"));
                r.addProperty("sourceId", str(card, "id"));
                r.addProperty("operateType", c[1]);
                r.addProperty("beginDate", Profile.day(card.get("startExpiryDate")));
                r.addProperty("endDate", Profile.day(card.get("endExpiryDate")));
                r.addProperty("driverName", str(user, "name"));
                result.add(r);
            }
            if (result.size() == 0) return reply(0, "没有过期的证件", null);
            JsonObject d = new JsonObject();
            d.addProperty("pageNo", "1");
            d.addProperty("pageSize", String.valueOf(result.size()));
            d.addProperty("totalCount", String.valueOf(result.size()));
            d.addProperty("totalPage", "1");
            d.add("result", result);
            return reply(0, "ok", d);
        });
        // the latest build, as kept in db.appVersion
        s.on("/user/appVesion", req -> {
            JsonObject v = s.db.getAsJsonObject("appVersion").deepCopy();
            if (str(v, "updateUrl").startsWith("/")) v.addProperty("updateUrl", s.base + str(v, "updateUrl"));
            return reply(0, "ok", v);
        });
    }

    /** What the app may see of a driver: everything but the session and the certificates. */
    static JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        for (String k : new String[]{"token", "openid", "identity", "license", "qualification"}) info.remove(k);
        return info;
    }

    static JsonObject noLogin() {
        return reply(-100, "请重新登录", null);
    }

    /** A field as text, "" when missing or null. */
    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Whether code is the one last sent to phone; a code works once. */
    private static boolean codeOk(StubServer s, String phone, String code) {
        JsonObject c = s.find("captchas", "phone", phone);
        if (c == null || !str(c, "code").equals(code)) return false;
        s.table("captchas").remove(c);
        return true;
    }

    /** A new session for the driver: the Login answer. */
    private static JsonObject signIn(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.addProperty("token", token);
        JsonObject d = new JsonObject();
        d.addProperty("uid", str(user, "id"));
        d.addProperty("token", token);
        d.addProperty("username", str(user, "name"));
        d.addProperty("userType", "driver");
        return reply(0, "登录成功", d);
    }

    private static JsonObject newUser(StubServer s, String tel) {
        JsonObject user = new JsonObject();
        user.addProperty("id", s.nextId("u"));
        user.addProperty("telephone", tel);
        for (String k : new String[]{"name", "companyName", "sex", "birthDate", "email", "registerAddress", "relativesName", "relativesPhone"}) {
            user.addProperty(k, "");
        }
        user.add("attachments", new JsonArray());
        s.table("users").add(user);
        return user;
    }

    /** Why a plate/VIN pair can't be registered, as the answer; null when it can. */
    private static JsonObject vehicleProblem(StubServer s, String number, String vin) {
        JsonObject v = s.find("vehicles", "vehicleNumber", number);
        if (v == null) return reply(0, "查无此车辆", null);
        if (!str(v, "vin").equalsIgnoreCase(vin)) return reply(3, "车牌号与VIN号不匹配", null);
        if (!str(v, "driverId").isEmpty()) return reply(3, "该车辆已绑定司机", null);
        return null;
    }
}
