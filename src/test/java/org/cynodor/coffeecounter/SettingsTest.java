/*
 * Checks Settings persistence through settings.json, and the key and version choices of
 * CoffeeData.jsonToCoffeeData that the queue and scans rely on. Settings objects are made as the
 * app makes them: constructed, then filled by load() from the file TestHost.writeSettings wrote.
 * The application is set as context first so that Settings can reach its files.
 */
package org.cynodor.coffeecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.util.InputMismatchException;
import java.util.UUID;

import org.cynodor.coffeecounter.Data.CoffeeData;
import org.cynodor.coffeecounter.Data.CoffeeData_v1;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings kept, and the coffee JSON rules that the queue and the scans rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String FIRST = "3f2a9c1e-7b4d-4e8a-9c2f-1a2b3c4d5e6f";
    private static final String SECOND = "8c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f";

    /**
     * Writes json as the settings file and returns a new Settings that has loaded it, so the
     * values come only from that file.
     */
    private static Settings loaded(Application application, String json) throws Exception {
        TestHost.writeSettings(application, json);
        Settings settings = new Settings();
        settings.load();
        return settings;
    }

    /**
     * No save is called here, so the token constructor or addCoffee must write the file. A second
     * Settings loading it gets back the token, the generic uuid and the coffee with its
     * description and price of 1.5, which is exact in float, hence the zero tolerance.
     */
    @Test
    public void tokenGenericUuidAndQueueSurviveRestart() throws Exception {
        Application application = TestHost.freshApp();
        CoffeeCounterApplication.setContextIfNotSet(application);
        Settings settings = new Settings("a-token");
        UUID generic = settings.getGenericCoffeeUuid();
        settings.addCoffee(new CoffeeData_v1(generic, "Me", 1.5f, "Latte", "Home"));

        Settings restarted = new Settings();
        restarted.load();
        assertEquals("a-token", restarted.getToken());
        assertEquals(generic, restarted.getGenericCoffeeUuid());
        CoffeeData_v1 coffee = (CoffeeData_v1) restarted.getCoffees().get(0);
        assertEquals(1, restarted.getCoffees().size());
        assertEquals(generic, coffee.getUuid());
        assertEquals("Latte", coffee.getDescription());
        assertEquals(1.5, coffee.getPrice(), 0);
    }

    @Test
    public void genericUuidKeysAndReloadWhenLoggedOut() throws Exception {
        Application application = TestHost.freshApp();
        CoffeeCounterApplication.setContextIfNotSet(application);
        // The generic uuid may sit inside a genericCoffeeMachine object; a top-level
        // genericCoffeeUuid key, when present, takes precedence: FIRST alone gives FIRST, and both
        // together give SECOND.
        String legacy = "\"genericCoffeeMachine\":{\"version\":1,\"uuid\":\"" + FIRST + "\"}";
        assertEquals(FIRST, loaded(application, "{" + legacy + "}").getGenericCoffeeUuid().toString());
        assertEquals(SECOND, loaded(application, "{" + legacy + ",\"genericCoffeeUuid\":\"" + SECOND + "\"}")
                .getGenericCoffeeUuid().toString());

        // Logged out, every load reads the file again; the queue must not grow by it.
        Settings settings = loaded(application, "{\"token\":\"\",\"coffees\":[{\"version\":1,\"uuid\":\"" + FIRST + "\"}]}");
        // Loading the same one-coffee file a second time must leave the size at 1, not 2.
        settings.load();
        assertEquals(1, settings.getCoffees().size());
    }

    /**
     * When both key styles appear, coffeeVersion, coffeeUUID and timeStamp take precedence over
     * version, uuid and timestamp, so the sample gives FIRST and 5, and toJson writes the time
     * under timestamp. The lower-case keys alone still parse. No version key at all, or
     * coffeeVersion 2 even beside version 1, throws InputMismatchException.
     */
    @Test
    public void coffeeJsonVersionAndKeyChoices() throws Exception {
        CoffeeData coffee = CoffeeData.jsonToCoffeeData(new JSONObject("{\"coffeeVersion\":1,\"version\":2,"
                + "\"coffeeUUID\":\"" + FIRST + "\",\"uuid\":\"" + SECOND + "\",\"timeStamp\":5,\"timestamp\":6}"));
        assertEquals(FIRST, coffee.getUuid().toString());
        assertEquals(5, coffee.toJson().getLong("timestamp"));
        assertEquals(SECOND, CoffeeData.jsonToCoffeeData(new JSONObject("{\"version\":1,\"uuid\":\"" + SECOND + "\"}"))
                .getUuid().toString());

        assertThrows(InputMismatchException.class,
                () -> CoffeeData.jsonToCoffeeData(new JSONObject("{\"uuid\":\"" + FIRST + "\"}")));
        assertThrows(InputMismatchException.class,
                () -> CoffeeData.jsonToCoffeeData(new JSONObject("{\"coffeeVersion\":2,\"version\":1,\"uuid\":\"" + FIRST + "\"}")));
    }
}
