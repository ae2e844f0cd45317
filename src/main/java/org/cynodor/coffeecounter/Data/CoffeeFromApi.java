/*
 * Read-only coffee entries taken from a remote API response. listFromJson walks the "coffees"
 * array and builds one object per entry; the constructor requires every key and converts the
 * timestamp and state into Java types, and the getters only expose the result.
 */
package org.cynodor.coffeecounter.Data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoffeeFromApi {

    private int id = 0;
    private int coffeeMachineId = 0;
    private int token_id = 0;
    private LocalDateTime timestamp = null;
    private int version = 0;
    private boolean state = false;
    private String machineName = "";

    public static List<CoffeeFromApi> listFromJson(JSONObject coffees) throws JSONException {
        List<CoffeeFromApi> ret = new ArrayList<>();
        // A response without a "coffees" array yields an empty list; a single malformed entry,
        // however, throws and no list is returned.
        JSONArray jarr = coffees.optJSONArray("coffees");
        if (jarr != null) {
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jcurr = jarr.getJSONObject(i);
                CoffeeFromApi curr = new CoffeeFromApi(jcurr);
                ret.add(curr);
            }
        }
        return ret;
    }

    protected CoffeeFromApi(JSONObject coffee) throws JSONException {
        this.id = coffee.getInt("id");
        this.coffeeMachineId = coffee.getInt("coffeeMachine_id");
        this.token_id = coffee.getInt("token_id");
        // ISO_DATE_TIME accepts text with an offset or zone, but only the local date and time are
        // kept.
        this.timestamp = LocalDateTime.parse(coffee.getString("timestamp"), DateTimeFormatter.ISO_DATE_TIME);
        this.version = coffee.getInt("version");
        // Only the integer 1 counts as true; 0, 2 or any other value gives false.
        this.state = coffee.getInt("state") == 1;
        this.machineName = coffee.getString("machineName");
    }

    public int getId() {
        return id;
    }

    public int getCoffeeMachineId() {
        return coffeeMachineId;
    }

    public int getToken_id() {
        return token_id;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public int getVersion() {
        return version;
    }

    public boolean getState() {
        return state;
    }

    public String getMachineName() {
        return machineName;
    }
}
