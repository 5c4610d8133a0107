package com.gallaria.logistics.manager;

import com.gallaria.logistics.entity.Login;
import com.gallaria.logistics.entity.User;
import com.gallaria.logistics.util.SharedPreferencesUtils;
import com.google.gson.Gson;

/**
 * The signed-in driver, read from the "nova_leader" preferences: "login" holds the /user/smslogin
 * JSON, "user" the /user/info JSON. Java, because callers use both currentUser and getCurrentUser().
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferencesUtils prefs() {
        return new SharedPreferencesUtils("nova_leader");
    }

    public String getToken() {
        Login login = new Gson().fromJson(prefs().getString("login"), Login.class);
        return login == null || login.getData() == null ? null : login.getData().getToken();
    }

    /** Never null: an empty UserInfo before /user/info has been stored. */
    public User.UserInfo getCurrentUser() {
        User user = new Gson().fromJson(prefs().getString("user"), User.class);
        return user == null || user.getData() == null ? new User.UserInfo() : user.getData();
    }

    public void logout() {
        prefs().clear();
    }
}
