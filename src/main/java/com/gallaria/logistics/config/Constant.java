package com.gallaria.logistics.config;

import android.os.Environment;

/**
 * App-wide settings. Java, because callers use both the field form (Constant.serverPath) and the
 * getter form (Constant.getServerPath()).
 */
public class Constant {

    /** Backend address; the system property "logistics.server" points it at another machine. */
    private static final String SERVER = System.getProperty("logistics.server", "http://127.0.0.1:18080");

    /** Driver backend with a trailing "/": callers append both "/user/info" and "user/exists". */
    public static String serverPath = SERVER + "/";

    /** Enterprise-manager platform; every call carries tuid=<manager token>. */
    public static String managerServerPath = SERVER + "/platform";

    /** The app's working folder on external storage, without a trailing separator. */
    public static final String SD_CARD = Environment.getExternalStorageDirectory().getPath() + "/nova";

    public static final boolean DEBUG = false;

    /** Test-data switch (skips the face check, pre-fills forms); false in release. */
    public static final boolean DEBUG_DATA = false;

    /** 2 is the "sim" server, anything else "release". */
    public static final int SERVER_SITE = 1;

    /** Web player page; "token=…&uid=…&hide=1" is appended. */
    public static final String VIDEO_PLAY_PATH = serverPath + "player/index.html?";

    /** Sign.status of a passed /user/faceVerify. */
    public static final int VERIFY_SUCCESS = 1;

    /**
     * Returns the field as it is now, so a later assignment to serverPath is seen here.
     * VIDEO_PLAY_PATH keeps the value it had at class load.
     */
    public static String getServerPath() {
        return serverPath;
    }

    public static String getManagerServerPath() {
        return managerServerPath;
    }
}
