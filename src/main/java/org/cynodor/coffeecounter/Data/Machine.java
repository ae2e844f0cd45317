/*
 * Coffee machine identified by UUID and name, parsed from an API response; toTagJson turns it into
 * version-1 coffee JSON where the machine's UUID becomes the coffee UUID and its name the owner.
 */
package org.cynodor.coffeecounter.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Machine {
    private final UUID uuid;
    private final String name;

    public static List<Machine> listFromJson(JSONObject machines) throws JSONException {
        List<Machine> ret = new ArrayList<>();
        // A missing "machines" array yields an empty list rather than an error.
        JSONArray jarr = machines.optJSONArray("machines");
        if (jarr != null) {
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jcurr = jarr.getJSONObject(i);
                Machine curr = new Machine(jcurr);
                ret.add(curr);
            }
        }
        return ret;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Machine(JSONObject machine) throws JSONException {
        uuid = UUID.fromString(machine.getString("uuid"));
        name = machine.getString("name");
    }

    public JSONObject toTagJson(double price, String description, String location) throws JSONException {
        // No timestamp or misc is written, so reading this through CoffeeData.jsonToCoffeeData
        // stamps the current time and leaves misc empty.
        JSONObject jCoffeeTmp = new JSONObject();
        jCoffeeTmp.put("coffeeVersion", 1);
        jCoffeeTmp.put("uuid", uuid.toString());
        jCoffeeTmp.put("owner", name);
        jCoffeeTmp.put("price", price);
        jCoffeeTmp.put("description", description);
        jCoffeeTmp.put("location", location);
        return jCoffeeTmp;
    }

    @Override
    public String toString() {
        // Shows only the first dash-separated group of the UUID: a UUID starting "123e4567-" with
        // name "Lab" gives "123e4567 | Lab".
        return uuid.toString().split("-")[0] + " | " + name;
    }
}
