/*
 * Persisted app state: the API token, the list of locally recorded coffees and a UUID for generic
 * coffees, kept as one JSON object in settings.json in the app's files directory. load fills the
 * fields from the file, at most once unless the token is still empty. save writes all three back,
 * and addCoffee and removeCoffee save after every change. Files are reached through
 * CoffeeCounterApplication.getContext(), which must be set before load or save runs.
 */
package org.cynodor.coffeecounter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cynodor.coffeecounter.Data.CoffeeData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    private static final String FILENAME = "settings.json";

    private String token;
    private List<CoffeeData> coffees = new ArrayList<>();
    /**
     * Stays null until load or getGenericCoffeeUuid fills it.
     */
    private UUID genericCoffeeUuid = null;
    private boolean loaded;

    public Settings() {
        this.token = "";
        this.loaded = false;
    }

    public Settings(String token) {
        this.loaded = false;
        this.token = token;
    }

    /**
     * Creates a random UUID on first use. It reaches the file only on the next save.
     */
    public UUID getGenericCoffeeUuid() {
        if (genericCoffeeUuid == null) {
            genericCoffeeUuid = UUID.randomUUID();
        }

        return genericCoffeeUuid;
    }

    public String getToken() {
        return token;
    }

    public List<CoffeeData> getCoffees() {
        return coffees;
    }

    public void load() {
        // A loaded instance with an empty token reads the file again. For example, a first load of
        // a file without "token" leaves token "" and the next call repeats the read.
        if(loaded && token.isEmpty()) {
            loaded = false;
        }

        if (!loaded) {
            Context context = CoffeeCounterApplication.getContext();
            File settingsFile = new File(context.getFilesDir(), FILENAME);
            // A missing or unreadable file yields "", which the JSONObject constructor rejects.
            // The fields then keep their current values.
            String settingsString = readFile(settingsFile);
            try {
                JSONObject rootObject = new JSONObject(settingsString);
                loadCoffees(rootObject);
                loadGenericCoffee(rootObject);
                // The token is read last. A JSON error in the coffee or UUID parts is caught
                // inside their own loaders, so it does not stop the token from loading.
                loadToken(rootObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set even after a parse failure, so a failed read is not retried while a token is
            // present.
            loaded = true;
        }
    }

    public void save() {
        File settingsFile = new File(CoffeeCounterApplication.getContext().getFilesDir(), FILENAME);

        try {
            JSONObject rootObject = new JSONObject();
            saveToken(rootObject);
            saveGenericCoffee(rootObject);
            saveCoffees(rootObject);

            String rootString = rootObject.toString();
            writeFile(settingsFile, rootString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadToken(JSONObject rootObject) {
        try {
            if (rootObject.has("token")) {
                // The token is replaced only when the key exists; otherwise the value given to the
                // constructor stays.
                token = rootObject.getString("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveToken(JSONObject rootObject) throws JSONException {
        rootObject.put("token", token);
    }

    private void loadGenericCoffee(JSONObject rootObject) {
        try {
            if(rootObject.has("genericCoffeeMachine")) {
                // legacy support
                CoffeeData genericCoffee = CoffeeData.jsonToCoffeeData(rootObject.getJSONObject("genericCoffeeMachine"));
                // The legacy object's uuid is taken first; a "genericCoffeeUuid" key, read next,
                // overrides it.
                genericCoffeeUuid = genericCoffee.getUuid();
            }

            if (rootObject.has("genericCoffeeUuid")) {
                genericCoffeeUuid = UUID.fromString(rootObject.getString("genericCoffeeUuid"));
            }

            if (genericCoffeeUuid == null) {
                // With neither key in the file, a fresh random UUID is made here. It is persisted
                // by the next save.
                genericCoffeeUuid = UUID.randomUUID();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveGenericCoffee(JSONObject rootObject) throws JSONException {
        // The UUID is written in its string form, which loadGenericCoffee parses back with
        // UUID.fromString. If it is still null, org.json's put with a null value leaves the key
        // out.
        rootObject.put("genericCoffeeUuid", genericCoffeeUuid);
    }

    private void loadCoffees(JSONObject rootObject) {
        if (rootObject.has("coffees")) {
            try {
                JSONArray coffeesArray = rootObject.getJSONArray("coffees");
                // A load redone with an empty token replaces the entries instead of appending them again.
                coffees.clear();
                for (int i = 0; i < coffeesArray.length(); i++) {
                    CoffeeData coffee = CoffeeData.jsonToCoffeeData(coffeesArray.getJSONObject(i));
                    coffees.add(coffee);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveCoffees(JSONObject rootObject) throws JSONException {
        // Each coffee's own JSON form becomes one array element, in list order.
        JSONArray coffeesArray = new JSONArray();
        for (CoffeeData coffee : coffees) {
            coffeesArray.put(coffee.toJson());
        }
        rootObject.put("coffees", coffeesArray);
    }

    public void addCoffee(CoffeeData coffee) {
        // Every change rewrites the whole file, so the file always mirrors the list after each add
        // or remove.
        coffees.add(coffee);
        save();
    }

    public void removeCoffee(CoffeeData coffee) {
        // If the coffee is not in the list, nothing is removed, but the file is still rewritten.
        coffees.remove(coffee);
        save();
    }

    private static String readFile(File file) {
        byte[] data;

        // A missing file is not an error here; it reads as "".
        if (!file.exists()) {
            return "";
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized to the file's length and decoded as UTF-8, the same encoding
            // writeFile uses.
            data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    private static void writeFile(File file, String data) {
        try {
            // Opening the stream truncates any existing file, so the new JSON replaces the old
            // contents entirely.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
