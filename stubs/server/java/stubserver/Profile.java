// Part of the backend stand-in (see StubServer): the driver's profile, certificates and files.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static stubserver.Accounts.noLogin;
import static stubserver.Accounts.str;
import static stubserver.StubServer.reply;

public class Profile {

    public static void register(StubServer s) {
        // ID card, driving licence and qualification live on the user under these keys;
        // queries answer code 0, or code 2 when none is on record; reports code 1
        query(s, "/driver/identity", "identity");
        query(s, "/driver/queryLicense", "license");
        query(s, "/driver/queryQualification", "qualification");
        report(s, "/driver/reportDriver", "identity", "name", "identifier", "age", "race", "sex", "homeAddress", "birthDate");
        report(s, "/driver/reportLicense", "license", "driverNumber", "fileEncoding", "model",
                "initialCertificate", "startExpiryDate", "endExpiryDate");
        report(s, "/driver/reportQualification", "qualification", "certificateNumber", "certificateType",
                "initialCertificate", "startExpiryDate", "endExpiryDate", "IssuingAuthority");
        // photos: "file" is stored under code, "file1" under code1; type 1 licence, 2 qualification,
        // 3 ID card, and type 3 code 5 the profile photo on the user
        s.on("/driver/reportCertificate", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            String type = String.valueOf(req.p("type"));
            String key = type.equals("1") ? "license" : type.equals("2") ? "qualification" : type.equals("3") ? "identity" : null;
            if (key == null) return reply(2, "未知的证件类型", null);
            JsonObject target = type.equals("3") && "5".equals(req.p("code")) ? user : card(s, user, key);
            attach(s, target, req, "file", req.p("code"));
            attach(s, target, req, "file1", req.p("code1"));
            return reply(1, "上传成功", null);
        });
        s.on("/driver/relatives", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            user.addProperty("relativesName", req.p("relativesName"));
            user.addProperty("relativesPhone", req.p("relativesPhone"));
            return reply(1, "保存成功", null);
        });
        s.on("/driver/reportFile", req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            if (!req.has("code") || !req.uploads.containsKey("file")) return reply(2, "请选择文件", null);
            attach(s, user, req, "file", req.p("code"));
            return reply(1, "上传成功", null);
        });
        // an uploaded file (by its address) or a lesson file (by its media token of /course/getT)
        s.on("/driver/download", req -> {
            String path = String.valueOf(req.p("path"));
            byte[] file = s.files.get(path.startsWith(s.base) ? path.substring(s.base.length()) : path);
            return file != null ? file : Training.media(s, path);
        });
    }

    private static void query(StubServer s, String path, String key) {
        s.on(path, req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            return user.has(key) ? reply(0, "ok", user.get(key)) : reply(2, "暂无证件信息", null);
        });
    }

    /** Stores the posted fields on the card; the first two are required, dates come as yyyy-MM-dd. */
    private static void report(StubServer s, String path, String key, String... fields) {
        s.on(path, req -> {
            JsonObject user = req.driver();
            if (user == null) return noLogin();
            if (!req.has(fields[0]) || !req.has(fields[1])) return reply(2, "请填写完整的证件信息", null);
            JsonObject form = new JsonObject();
            for (String f : fields) {
                String v = req.p(f);
                if (f.endsWith("Certificate") || f.endsWith("ExpiryDate")) {
                    Long t = millis(v);
                    if (t == null && v != null && !v.isEmpty()) return reply(2, "日期格式不正确：" + v, null);
                    form.addProperty(f, t);
                } else if (f.equals("identifier")) {
                    form.addProperty("identitifier", v); // the name the models read
                } else if (f.equals("IssuingAuthority")) {
                    form.addProperty("issuingAuthority", v);
                } else if (f.equals("sex")) {
                    form.addProperty(f, "1".equals(v) ? "男" : "女");
                } else {
                    form.addProperty(f, v);
                }
            }
            JsonObject card = card(s, user, key);
            for (String f : form.keySet()) card.add(f, form.get(f));
            return reply(1, "提交成功", null);
        });
    }

    /** The user's card of that key, created empty when missing. */
    private static JsonObject card(StubServer s, JsonObject user, String key) {
        if (!user.has(key)) {
            JsonObject card = new JsonObject();
            card.addProperty("id", s.nextId("c"));
            card.addProperty("driverId", str(user, "id"));
            card.add("attachments", new JsonArray());
            user.add(key, card);
        }
        return user.getAsJsonObject(key);
    }

    /** Stores the upload of that part as o's attachment of that code, replacing one of the same code. */
    static void attach(StubServer s, JsonObject o, StubServer.Req req, String part, String code) {
        StubServer.Upload up = req.uploads.get(part);
        if (up == null || code == null) return;
        if (!o.has("attachments")) o.add("attachments", new JsonArray());
        JsonArray list = o.getAsJsonArray("attachments");
        for (int i = list.size() - 1; i >= 0; i--) {
            if (code.equals(str(list.get(i).getAsJsonObject(), "code"))) list.remove(i);
        }
        JsonObject a = new JsonObject();
        a.addProperty("code", code);
        a.addProperty("path", s.store(up));
        list.add(a);
    }

    /** yyyy-MM-dd as epoch millis, null when it isn't such a date. */
    static Long millis(String day) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return day == null ? null : f.parse(day).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static String day(JsonElement millis) {
        return millis == null || millis.isJsonNull() ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis.getAsLong()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
