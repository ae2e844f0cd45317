/*
 * Central app state held in a lazily created singleton: the current User, the Settings that carry
 * the token and the pending coffees, and a counter for notification ids. Every way of adding a
 * coffee (NFC tag, QR code, manual entry) leads into addCoffee. addCoffee throttles repeated
 * scans, shows a notification, stores the coffee in the settings and then calls sendData. sendData
 * posts the pending coffees through Api, and coffeesInTransit keeps overlapping calls from posting
 * the same entry twice.
 */
package org.cynodor.coffeecounter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Set;

import org.cynodor.coffeecounter.Data.CoffeeData;
import org.cynodor.coffeecounter.Data.CoffeeData_v1;
import org.cynodor.coffeecounter.Data.User;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller {
    private static Controller instance = null;

    /**
     * The first call creates the instance and loads its settings; later calls return the same
     * object.
     */
    public static Controller Instance() {
        if (instance == null) {
            instance = new Controller();
            instance.getSettings().load();
        }
        return instance;
    }

    private Controller() {
        
    }

    private User user = null;
    private Settings settings = new Settings();
    /**
     * Shared by both kinds of notification. Each call posts under the current value and then
     * increments it, so ids run 0, 1, 2 and a new notification does not replace an earlier one.
     */
    private int lastNotificationId = 0;
    /**
     * Time in milliseconds of the last accepted scan. 0 means no scan yet, so the first scan
     * passes the delay check.
     */
    private long lastScan = 0;
    /**
     * Entries whose post is still waiting for an answer; membership uses CoffeeData's equals and
     * hashCode.
     */
    private final Set<CoffeeData> coffeesInTransit = new HashSet<>();

    public Settings getSettings(){ return this.settings; }
    /**
     * Replaces the settings and saves them at once. EnterTokenActivity calls this only after the
     * server has accepted the token.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
        settings.save();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int showScanNotification(String title, String content){
        Context context = CoffeeCounterApplication.getContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_coffee_scanned_id))
                .setSmallIcon(R.drawable.ic_notification_foreground)
                .setContentTitle(title)
                .setContentText(content)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false);

        // Notification channels exist from Android 8.0 on. Creating a channel with an id that
        // already exists is allowed, so registering it on every call ensures it exists before
        // notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.notification_channel_coffee_scanned_id),
                    context.getString(R.string.notification_channel_coffee_scanned_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(context.getString(R.string.notification_channel_coffee_scanned_description));

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(lastNotificationId, builder.build());

        // Returns the id just used; for example, the first notification gets 0 and the counter
        // moves to 1.
        return lastNotificationId++;
    }

    public int showInfoNotification(String title, String content){
        Context context = CoffeeCounterApplication.getContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_info_id))
                .setSmallIcon(R.drawable.ic_notification_foreground)
                .setContentTitle(title)
                .setContentText(content)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.notification_channel_info_id),
                    context.getString(R.string.notification_channel_info_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription(context.getString(R.string.notification_channel_info_description));

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(lastNotificationId, builder.build());

        return lastNotificationId++;
    }

    private String CurrentTimeString()
    {
        long now = System.currentTimeMillis();
        // Day.month.year with a 24-hour clock in the default locale, shown in the scan
        // notification text.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dateFormat.format(new Date(now));
    }

    private void addCoffee(CoffeeData coffeeData){
        Context context = CoffeeCounterApplication.getContext();

        Log.i("CoffeeController", "Scanned Coffee " + coffeeData.getUuid().toString());

        // Accepts a scan only if more than ScanDelay (5000 ms) has passed since the last accepted
        // one. With lastScan at 10000, a scan at 14000 is refused and the warning shows 5000 /
        // 1000 = 5 seconds, while a scan at 15001 is stored.
        if(lastScan + BuildConfig.ScanDelay < System.currentTimeMillis()) {
            String owner = coffeeData.getUuid().toString();
            // Only v1 data carries an owner name; other versions are shown by their UUID.
            if (coffeeData instanceof CoffeeData_v1)
                owner = ((CoffeeData_v1)coffeeData).getOwner();

            showScanNotification(String.format(context.getString(R.string.notification_last_coffee_title), owner),
                    String.format(context.getString(R.string.notification_last_coffee_content), CurrentTimeString()));

            // The coffee is stored before any upload, so it stays pending if posting fails.
            getSettings().addCoffee(coffeeData);
            lastScan = System.currentTimeMillis();
        } else{
            showInfoNotification(context.getString(R.string.notification_warning),
                    String.format(context.getString(R.string.notification_tag_already_scanned), BuildConfig.ScanDelay / 1000));
        }

        // Runs in both branches, so even a refused scan retries the pending uploads.
        sendData();
    }

    public void nfcScanned(String tag){
        Context context = CoffeeCounterApplication.getContext();

        try {
            CoffeeData coffeeData = CoffeeData.jsonToCoffeeData(new JSONObject(tag));
            addCoffee(coffeeData);
        } catch (JSONException jsonException) {
            showInfoNotification(context.getString(R.string.notification_error),
                    context.getString(R.string.notification_barcode_wrong_format));
        } catch (InputMismatchException versionMismatchException) {
            showInfoNotification(context.getString(R.string.notification_error),
                    context.getString(R.string.notification_unknown_coffee_version));
        }
    }

    /**
     * Same parsing as nfcScanned, but reports whether the code parsed as coffee data. It also
     * returns true when addCoffee refuses the scan for coming too soon.
     */
    public boolean qrScanned(String code){
        Context context = CoffeeCounterApplication.getContext();

        try {
            CoffeeData coffeeData = CoffeeData.jsonToCoffeeData(new JSONObject(code));
            addCoffee(coffeeData);
            return true;
        } catch (JSONException jsonException) {
            showInfoNotification(context.getString(R.string.notification_error),
                    context.getString(R.string.notification_barcode_wrong_format));
        } catch (InputMismatchException versionMismatchException) {
            showInfoNotification(context.getString(R.string.notification_error),
                    context.getString(R.string.notification_unknown_coffee_version));
        }

        return false;
    }

    /**
     * Manual entries skip JSON parsing but still go through the scan delay, like tags and codes.
     */
    public void addGenericCoffee(CoffeeData coffeeData){
        addCoffee(coffeeData);
    }

    /**
     * Reloads the settings, then posts every pending coffee separately. An entry is removed only
     * after the server answers 201. Failed entries stay for the next call; an entry whose post is
     * still unanswered is not posted again.
     */
    public void sendData() {
        Settings settings = this.getSettings();
        settings.load();

        List<CoffeeData> list = settings.getCoffees();
        for (final CoffeeData coffeeData : list) {
            if (!coffeesInTransit.add(coffeeData))
                continue;
            Api.postCoffee(settings, coffeeData, new Api.Callback<JSONObject>()
            {
                @Override
                public void call(int responseCode, JSONObject object)
                {
                    // Removed before the code is checked, so a failed entry can be posted again by
                    // the next sendData.
                    coffeesInTransit.remove(coffeeData);
                    if (responseCode == 201)
                    {
                        Log.i("CoffeeController", "Transmitted Coffee");
                        // Uses the current settings, which setSettings may have replaced since the
                        // post started.
                        Controller.this.getSettings().removeCoffee(coffeeData);
                    }
                    else
                        Log.i("CoffeeController", "Unable to transmitted Coffee");
                }
            });
        }
    }
}
