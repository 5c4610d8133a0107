// Stand-in for Umeng push's PushAgent (not served here): registers locally, keeps the aliases it is
// given, and hands a message to the app's handlers when a test or the start run calls deliver().
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private final Set<String> aliases = new HashSet<>();
    private String registrationId;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
    }

    /** One agent per application (a new application, as in a new test, gets a new one). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    /**
     * Succeeds at once on the caller's thread with a random 32-hex id; Umeng registers with its
     * server and may call onFailure instead.
     */
    public void register(IUmengRegisterCallback callback) {
        registrationId = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void onAppStart() {
    }

    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }

    public void setPushCheck(boolean check) {
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void setNotificationPlayLights(int mode) {
    }

    public void setNotificationPlayVibrate(int mode) {
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        aliases.add(type + ":" + alias);
        callback.onMessage(true, "alias added");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean removed = aliases.remove(type + ":" + alias);
        callback.onMessage(removed, removed ? "alias removed" : "no such alias");
    }

    /** The aliases set, as "type:alias". */
    public Set<String> getAliases() {
        return aliases;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** Delivers a pushed message as the push service would: to the message handler, then, on a tap, to the click handler. */
    public void deliver(UMessage msg, boolean tapped) {
        messageHandler.getNotification(context, msg);
        if (tapped) {
            clickHandler.dealWithCustomAction(context, msg);
        }
    }
}
