// Stand-in for Umeng push's UMessage (not served here): a pushed message with its title and text.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String title;
    public String text;
    public JSONObject raw = new JSONObject();

    public UMessage(String title, String text) {
        this.title = title;
        this.text = text;
        try {
            raw.put("title", title).put("text", text);
        } catch (JSONException ignored) {
        }
    }
}
