// Part of the backend stand-in (see StubServer): a driver's training plans, courses, lessons and their
// media, watch time, signing, exam papers and the face check while studying. Seeded per user id in
// "trainingPlans" (stubs/server/data-training.json); each plan holds its courses, lessons and paper.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubserver.StubServer.reply;

public class Training {

    /** Face-check pass mark, the same as the app's util/CompareFace. */
    static final double MATCH_SCORE = 80;

    public static void register(StubServer s) {
        // The home card: the earliest plan not yet finished or expired.
        s.on("/plan/getPlanCover", req -> {
            JsonObject user = req.driver(), cover = null;
            if (user == null) return reply(-100, "请重新登录", null);
            for (JsonElement e : plans(s, user)) {
                JsonObject p = e.getAsJsonObject();
                if (i(p, "userState") < 2 && (cover == null || p.get("startTime").getAsLong() < cover.get("startTime").getAsLong())) cover = p;
            }
            if (cover == null) return reply(2, "暂无培训计划", null);
            JsonObject data = summary(cover);
            data.addProperty("isExam", cover.get("isExam").getAsBoolean() ? "是" : "否");
            return reply(0, "ok", data);
        });
        // state "" all, otherwise equal to userState; startTime/endTime ("yyyy-M-d") keep the plans overlapping those days.
        s.on("/plan/getUserPlan", req -> {
            JsonObject user = req.driver();
            if (user == null) return reply(-100, "请重新登录", null);
            long from = day(req, "startTime", 0, Long.MIN_VALUE), to = day(req, "endTime", 1, Long.MAX_VALUE);
            JsonArray all = new JsonArray();
            for (JsonElement e : plans(s, user)) {
                JsonObject p = e.getAsJsonObject();
                if (req.has("state") && !req.p("state").equals(p.get("userState").getAsString())) continue;
                if (p.get("endTime").getAsLong() >= from && p.get("startTime").getAsLong() < to) all.add(summary(p));
            }
            return reply(0, "ok", page(all, req));
        });
        s.on("/plan/getUserPlanStudyDuration", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("planId"));
            if (p == null) return missing(user);
            JsonObject data = progress(user, p);
            data.addProperty("state", i(p, "userState"));
            data.addProperty("isValidTime", i(p, "userState") != 2 && !expired(p) ? 1 : 0);
            return reply(0, "ok", data);
        });
        s.on("/course/getUserPlanCourse", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("id"));
            if (p == null) return missing(user);
            JsonArray all = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject(), o = new JsonObject();
                int watched = 0, duration = 0;
                for (JsonElement l : c.getAsJsonArray("lessons")) {
                    watched += i(l.getAsJsonObject(), "watchDuration");
                    duration += i(l.getAsJsonObject(), "duration");
                }
                o.add("id", c.get("id"));
                o.add("planId", p.get("id"));
                o.add("title", c.get("title"));
                o.add("sourceType", c.get("sourceType"));
                o.add("planDuration", p.get("planDuration"));
                o.addProperty("studyDuration", watched);
                o.addProperty("duration", duration);
                all.add(o);
            }
            return reply(0, "ok", page(all, req));
        });
        s.on("/course/getUserCourseLesson", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("planId")), c = p == null ? null : course(p, req.p("id"));
            if (c == null) return missing(user);
            JsonArray all = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("lessons")) {
                JsonObject l = e.getAsJsonObject(), o = l.deepCopy();
                o.add("lessonId", l.get("id"));
                o.add("planId", p.get("id"));
                o.add("sourceType", c.get("sourceType"));
                o.add("waCount", l.get("watchDuration"));
                o.add("isSign", p.get("issign"));
                all.add(o);
            }
            JsonObject data = progress(user, p);
            data.add("page", page(all, req));
            return reply(0, "ok", data);
        });
        // A fresh media token for one lesson; vd/video/, the web player and media() take it.
        s.on("/course/getT", req -> {
            JsonObject user = req.driver(), lesson = null, data = new JsonObject(), row = new JsonObject();
            String token = UUID.randomUUID().toString().replace("-", "");
            for (JsonElement e : user == null ? new JsonArray() : plans(s, user)) {
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("courses")) {
                    JsonObject l = lesson(c.getAsJsonObject(), req.p("lessonId"));
                    if (l != null && lesson == null) {
                        lesson = l;
                        data.add("sourceType", c.getAsJsonObject().get("sourceType"));
                        row.add("planId", e.getAsJsonObject().get("id"));
                    }
                }
            }
            data.addProperty("token", lesson == null ? "" : token);
            data.addProperty("msg", user == null ? "请重新登录" : lesson == null ? "课时不存在" : "");
            if (lesson == null) return reply(user == null ? -100 : 2, data.get("msg").getAsString(), data);
            data.add("lessonType", lesson.get("lessonType"));
            row.addProperty("token", token);
            row.add("userId", user.get("id"));
            row.add("lessonId", lesson.get("id"));
            s.table("trainingTokens").add(row);
            return reply(0, "ok", data);
        });
        s.on("/vd/video", req -> media(s, req.p("path")));
        s.on("/player/index.html", req -> {
            if (media(s, req.p("token")) == null) return null;
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>"
                    + "<body style=\"margin:0\"><video id=\"v\" style=\"width:100%\" autoplay" + ("1".equals(req.p("hide")) ? "" : " controls")
                    + " src=\"../vd/video/?path=" + req.p("token") + "\"></video><script>\n"
                    + "var v = document.getElementById('v'), last = -1;\n"
                    + "v.ontimeupdate = function () { var t = Math.floor(v.currentTime); if (t != last) window.nativePlayer.updateTime(String(last = t)); };\n"
                    + "v.onended = function () { window.nativePlayer.sign(String(Math.floor(v.currentTime))); };\n"
                    + "function seek(t) { v.currentTime = Number(t); }\nfunction pause() { v.pause(); }\n"
                    + "function play() { v.play(); }\nfunction stop() { v.pause(); v.currentTime = 0; }\n</script></body></html>";
        });
        // Adds watchTime to the lesson (up to its duration) and as much to the plan; the plan is studied once it reaches planDuration.
        s.on("/course/updateWatchTime", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("planId")), c = p == null ? null : course(p, req.p("courseId"));
            JsonObject l = c == null ? null : lesson(c, req.p("lessonId"));
            if (l == null) return missing(user);
            if (expired(p)) return reply(3, "培训计划已过期", null);
            int add = Math.min(req.has("watchTime") ? Math.abs(Integer.parseInt(req.p("watchTime"))) : 0, i(l, "duration") - i(l, "watchDuration"));
            add = Math.max(add, 0);
            l.addProperty("watchDuration", i(l, "watchDuration") + add);
            p.addProperty("studyDuration", i(p, "studyDuration") + add);
            if (i(p, "studyDuration") >= i(p, "planDuration")) p.addProperty("userState", 2);
            else if (add > 0 && i(p, "userState") == 0) p.addProperty("userState", 1);
            JsonObject data = new JsonObject();
            data.addProperty("state", i(p, "userState"));
            data.addProperty("isValidTime", add > 0 ? 1 : 0);
            data.addProperty("code", 0);
            return reply(0, "ok", data);
        });
        // "status" (1 signed, 0 not) is there for the web player's reader.
        s.on("/course/lessonSing", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("planId")), out;
            StubServer.Upload sign = req.uploads.get("userSing");
            if (p == null || sign == null) {
                out = p == null ? missing(user) : reply(2, "请上传签名", null);
            } else {
                p.addProperty("signImage", s.store(sign));
                p.addProperty("issign", 1);
                out = reply(0, "签名成功", p.get("signImage").getAsString());
            }
            out.addProperty("status", p == null || sign == null ? 0 : 1);
            return out;
        });
        s.on("/paper/getPaper", req -> {
            JsonObject user = req.driver(), p = plan(s, user, req.p("planId"));
            if (p == null || !p.has("paper")) return p == null ? missing(user) : reply(2, "该计划没有考试", null);
            JsonObject paper = p.getAsJsonObject("paper"), data = new JsonObject();
            JsonArray questions = new JsonArray();
            int total = 0;
            for (JsonElement e : paper.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject(), o = new JsonObject();
                JsonArray options = new JsonArray();
                for (int n = 0; n < q.getAsJsonArray("options").size(); n++) {
                    JsonObject opt = new JsonObject();
                    String tab = String.valueOf((char) ('A' + n));
                    opt.addProperty("id", q.get("id").getAsString() + tab);
                    opt.add("questionId", q.get("id"));
                    opt.addProperty("tabControl", tab);
                    opt.add("optionDescription", q.getAsJsonArray("options").get(n));
                    opt.addProperty("isAnswer", q.get("answer").getAsString().contains(tab) ? 1 : 0);
                    options.add(opt);
                }
                for (String k : new String[]{"id", "type", "points", "problemDescription"}) o.add(k, q.get(k));
                o.add("questionBankId", paper.get("id"));
                o.add("options", options);
                questions.add(o);
                total += i(q, "points");
            }
            data.addProperty("type", 1);
            data.add("id", paper.get("id"));
            data.add("name", paper.get("name"));
            data.addProperty("image", "");
            data.addProperty("totalPoints", String.valueOf(total));
            data.addProperty("passPoints", p.get("passPoints").getAsString());
            data.add("quizTime", p.get("quizTime"));
            data.add("questionVos", questions);
            return reply(0, "ok", data);
        });
        // record: the answer sheet (planId, paperId, score, startTime, endTime, answer[]); its score becomes the plan's points.
        s.on("/paper/record", req -> {
            JsonObject user = req.driver(), record = req.has("record") ? JsonParser.parseString(req.p("record")).getAsJsonObject() : new JsonObject();
            JsonObject p = plan(s, user, record.has("planId") ? record.get("planId").getAsString() : null);
            if (p == null || !record.has("score")) return p == null ? missing(user) : reply(2, "缺少成绩", null);
            if (!p.has("records")) p.add("records", new JsonArray());
            p.getAsJsonArray("records").add(record);
            p.addProperty("points", record.get("score").getAsInt());
            return reply(0, passed(p) ? "考试通过" : "考试未通过", null);
        });
        // The uploaded photo against the driver's profile photo (attachment code "5").
        s.on("/user/faceVerify", req -> {
            JsonObject user = req.driver(), out;
            StubServer.Upload up = req.uploads.get("file");
            byte[] photo = user == null ? null : profilePhoto(s, user);
            double score = up == null || photo == null ? -1 : similarity(photo, up.bytes);
            if (user == null) out = reply(-100, "请重新登录", null);
            else if (score < 0) out = reply(2, up == null ? "请上传照片" : "未上传头像照片", null);
            else {
                JsonObject data = new JsonObject();
                data.addProperty("similarityScore", score);
                out = reply(0, "ok", data);
            }
            out.addProperty("status", score >= MATCH_SCORE ? 1 : 0);
            return out;
        });
    }

    /** The bytes served for a media token of /course/getT (a small generated payload), or null. */
    static byte[] media(StubServer s, String token) {
        JsonObject row = token == null ? null : s.find("trainingTokens", "token", token);
        JsonObject p = row == null ? null : plan(s, s.find("users", "id", row.get("userId").getAsString()), row.get("planId").getAsString());
        for (JsonElement c : p == null ? new JsonArray() : p.getAsJsonArray("courses")) {
            JsonObject l = lesson(c.getAsJsonObject(), row.get("lessonId").getAsString());
            if (l != null) {
                String text = l.get("lessonType").getAsString() + " " + l.get("id").getAsString() + " " + l.get("title").getAsString() + " " + l.get("duration").getAsInt() + "s\n";
                return text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static JsonArray plans(StubServer s, JsonObject user) {
        JsonObject all = s.db.has("trainingPlans") ? s.db.getAsJsonObject("trainingPlans") : new JsonObject();
        String id = user.get("id").getAsString();
        if (!all.has(id)) all.add(id, new JsonArray());
        return all.getAsJsonArray(id);
    }

    static JsonObject plan(StubServer s, JsonObject user, String id) {
        return user == null ? null : byId(plans(s, user), id);
    }

    static JsonObject course(JsonObject plan, String id) {
        return byId(plan.getAsJsonArray("courses"), id);
    }

    static JsonObject lesson(JsonObject course, String id) {
        return byId(course.getAsJsonArray("lessons"), id);
    }

    static JsonObject byId(JsonArray rows, String id) {
        for (JsonElement e : rows) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject missing(JsonObject user) {
        return user == null ? reply(-100, "请重新登录", null) : reply(2, "未找到培训内容", null);
    }

    static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    static boolean expired(JsonObject p) {
        return i(p, "userState") == 3 && i(p, "isRemedy") == 0;
    }

    static boolean passed(JsonObject p) {
        return p.get("isExam").getAsBoolean() && i(p, "points") >= i(p, "passPoints");
    }

    /** A plan as the plan list shows it: without its courses, paper and records. */
    static JsonObject summary(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("courses");
        o.remove("paper");
        o.remove("records");
        return o;
    }

    /** isExam, isPassed and userPlan, as VideoTimeEntity and VideoEntity read them. */
    static JsonObject progress(JsonObject user, JsonObject p) {
        JsonObject data = new JsonObject(), plan = new JsonObject();
        plan.add("id", p.get("id"));
        plan.add("planId", p.get("id"));
        plan.add("userId", user.get("id"));
        plan.add("planDuration", p.get("planDuration"));
        plan.add("studyDuration", p.get("studyDuration"));
        plan.add("state", p.get("userState"));
        plan.add("isSign", p.get("issign"));
        data.add("isExam", p.get("isExam"));
        data.addProperty("isPassed", passed(p));
        data.add("userPlan", plan);
        return data;
    }

    /** {pageNo, pageSize, result}: page (from 1) of size rows; no size means all. */
    static JsonObject page(JsonArray all, StubServer.Req req) {
        int page = req.has("page") ? Integer.parseInt(req.p("page")) : 1, size = req.has("size") ? Integer.parseInt(req.p("size")) : all.size();
        JsonArray rows = new JsonArray();
        for (int n = (page - 1) * size; n >= 0 && n < all.size() && n < page * size; n++) rows.add(all.get(n));
        JsonObject o = new JsonObject();
        o.addProperty("pageNo", page);
        o.addProperty("pageSize", size);
        o.add("result", rows);
        return o;
    }

    /** Midnight (China time) of the day in parameter name, plus days; none when the parameter is empty. */
    static long day(StubServer.Req req, String name, int days, long none) throws Exception {
        if (!req.has(name)) return none;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.parse(req.p(name)).getTime() + days * 86400000L;
    }

    static byte[] profilePhoto(StubServer s, JsonObject user) {
        for (JsonElement e : user.has("attachments") ? user.getAsJsonArray("attachments") : new JsonArray()) {
            JsonObject a = e.getAsJsonObject();
            if ("5".equals(a.get("code").getAsString()) && a.has("path") && !a.get("path").isJsonNull()) {
                return s.files.get(URI.create(a.get("path").getAsString()).getPath());
            }
        }
        return null;
    }

    /*
     * The vendor face service is not available, so the score (0-100) is plain arithmetic on the two files:
     * identical bytes score 100; two files that both decode as images (ImageIO) score 100 minus 100/64 per
     * grey level of mean difference between 16x16 evenly spaced pixels (a difference of 64 or more scores 0);
     * anything else scores the share of equal bytes at equal positions over the longer file. A match is
     * MATCH_SCORE (80) or more, as in util/CompareFace.
     */
    static double similarity(byte[] a, byte[] b) {
        if (Arrays.equals(a, b)) return 100;
        BufferedImage x = image(a), y = image(b);
        double score = 0;
        if (x != null && y != null) {
            for (int n = 0; n < 256; n++) score += Math.abs(grey(x, n) - grey(y, n));
            score = Math.max(0, 100 - score / 256 * 100 / 64);
        } else {
            for (int n = 0; n < Math.min(a.length, b.length); n++) if (a[n] == b[n]) score++;
            score = 100 * score / Math.max(a.length, b.length);
        }
        return Math.round(score * 10) / 10.0;
    }

    static BufferedImage image(byte[] b) {
        try {
            return ImageIO.read(new ByteArrayInputStream(b));
        } catch (Exception notAnImage) {
            return null;
        }
    }

    static int grey(BufferedImage im, int n) {
        int rgb = im.getRGB(n % 16 * im.getWidth() / 16, n / 16 * im.getHeight() / 16);
        return ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
    }
}
