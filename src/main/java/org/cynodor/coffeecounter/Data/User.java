/*
 * User account read from JSON; both "username" and "mail" are required, and a missing one makes
 * the constructor throw JSONException.
 */
package org.cynodor.coffeecounter.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String username;
    private String mail;

    public String getUsername() {
        return username;
    }

    public String getMail() {
        return mail;
    }

    public User(JSONObject user) throws JSONException {
        this.username = user.getString("username");
        this.mail = user.getString("mail");
    }
}
