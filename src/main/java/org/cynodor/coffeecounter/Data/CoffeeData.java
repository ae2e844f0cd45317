/*
 * Base of a versioned coffee record holding a UUID, a format version and a timestamp in seconds
 * since the epoch. jsonToCoffeeData reads the version and hands the JSON to the matching subclass,
 * whose constructor calls the JSON constructor here to fill the shared fields; toJson writes them
 * back and subclasses extend it.
 */
package org.cynodor.coffeecounter.Data;

import java.util.InputMismatchException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoffeeData {
    private int version;
    private UUID uuid;
    private long timestamp = 0;

    /**
     * Prefers "coffeeVersion" over "version"; if neither key is present the version stays 0 and,
     * like any value other than 1, ends in InputMismatchException.
     */
    public static CoffeeData jsonToCoffeeData(JSONObject jCoffee) throws JSONException, InputMismatchException {
        int version = 0;
        if (jCoffee.has("coffeeVersion")) {
            version = jCoffee.getInt("coffeeVersion");
        } else if (jCoffee.has("version")) {
            version = jCoffee.getInt("version");
        }
        switch (version) {
            case 1:
                return new CoffeeData_v1(jCoffee);
            default:
                throw new InputMismatchException("Not fitting Version found");
        }
    }

    protected CoffeeData(UUID uuid, int version, long timestamp) {
        this.version = version;
        this.uuid = uuid;
        // A negative timestamp means "now", which is how the two-argument constructor gets the
        // current time by passing -1.
        if (timestamp < 0) {
            this.timestamp = System.currentTimeMillis() / 1000;
        } else {
            this.timestamp = timestamp;
        }
    }

    protected CoffeeData(JSONObject jCoffee, int version) throws JSONException {
        this.version = version;
        String idstr = "";
        // Each shared field is read from a camel-case key or its lowercase twin, camel-case first;
        // toJson writes only the lowercase keys, so its output reads back here.
        if (jCoffee.has("coffeeUUID")) {
            idstr = jCoffee.getString("coffeeUUID");
        } else if (jCoffee.has("uuid")) {
            idstr = jCoffee.getString("uuid");
        }
        this.uuid = UUID.fromString(idstr);
        if (jCoffee.has("timeStamp")) {
            this.timestamp = jCoffee.getLong("timeStamp");
        } else if (jCoffee.has("timestamp")) {
            this.timestamp = jCoffee.getLong("timestamp");
        } else {
            this.timestamp = System.currentTimeMillis() / 1000;
        }
    }

    public int getVersion() {
        return version;
    }

    public UUID getUuid() {
        return uuid;
    }

    protected CoffeeData(UUID uuid, int version) {
        this(uuid, version, -1);
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("version", version);
        jobj.put("uuid", uuid.toString());
        jobj.put("timestamp", timestamp);
        return jobj;
    }
}
