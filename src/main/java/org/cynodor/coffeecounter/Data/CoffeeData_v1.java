/*
 * Version-1 coffee record adding owner, price, description, location and a list of extra strings
 * to the shared fields. Built directly, misc stays empty and the timestamp is the current time;
 * built from JSON, every added field is optional and keeps its default when absent. toJson appends
 * these fields to the base object, so the result reads back through CoffeeData.jsonToCoffeeData.
 */
package org.cynodor.coffeecounter.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoffeeData_v1 extends CoffeeData {
    private String owner = "";
    private double price = 0;
    private String description = "";
    private String location = "";
    private List<String> misc = new ArrayList<>();

    public CoffeeData_v1(UUID uuid, String owner, float price, String description, String location) {
        super(uuid, 1);
        this.owner = owner;
        this.price = price;
        this.description = description;
        this.location = location;
    }

    public CoffeeData_v1(JSONObject jCoffee) throws JSONException {
        super(jCoffee, 1);

        if (jCoffee.has("owner"))
            this.owner = jCoffee.getString("owner");
        if (jCoffee.has("price"))
            this.price = jCoffee.getDouble("price");
        if (jCoffee.has("description"))
            this.description = jCoffee.getString("description");
        if (jCoffee.has("location"))
            this.location = jCoffee.getString("location");
        // Entries are appended in array order, and toJson writes them back in the same order.
        if (jCoffee.has("misc")) {
            JSONArray arr = jCoffee.getJSONArray("misc");
            for (int i = 0; i < arr.length(); i++) {
                misc.add(arr.getString(i));
            }
        }
    }

    public String getOwner() {
        return owner;
    }

    public double getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public List<String> getMisc() {
        // Callers get a read-only view, so misc can only be filled while reading JSON.
        return Collections.unmodifiableList(misc);
    }

    /**
     * Builds a default record through JSON and the version dispatch instead of a constructor,
     * giving a CoffeeData_v1 with a random UUID, owner "Me", price 0 and the current time.
     */
    public static CoffeeData generateNew() throws JSONException {
        JSONObject jCoffeeTmp = new JSONObject();
        jCoffeeTmp.put("version", 1);
        jCoffeeTmp.put("uuid", UUID.randomUUID());
        jCoffeeTmp.put("timestamp", System.currentTimeMillis() / 1000);
        jCoffeeTmp.put("owner", "Me");
        jCoffeeTmp.put("price", 0.0d);
        jCoffeeTmp.put("description", "Generic Coffee");
        jCoffeeTmp.put("location", "");
        jCoffeeTmp.put("misc", new JSONArray());
        return CoffeeData.jsonToCoffeeData(jCoffeeTmp);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the base keys version, uuid and timestamp so the subclass keys land in the
        // same object.
        JSONObject jobj = super.toJson();
        jobj.put("owner", owner);
        jobj.put("price", price);
        jobj.put("description", description);
        jobj.put("location", location);
        JSONArray arr = new JSONArray();
        for (String s : misc) {
            arr.put(s);
        }
        jobj.put("misc", arr);
        return jobj;
    }
}
