package org.cynodor.coffeecounter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Request permissions for GPS, watch for updated Locations from the device that the best instance could be returned to your by a callback.
 */
public class GpsLocationQuery implements LocationListener {
    private Activity activity;
    private final LocationManager locationManager;
    private UpdateLocationListener listener;
    private boolean started = false;
    private AlertDialog gpsDialog = null;
    
    /**
     * Initialise the GPS query.
     * @param locationListener The listener that will get the coordinates.
     */
    public GpsLocationQuery(Activity activity, UpdateLocationListener locationListener) {
        this.activity = activity;
        this.listener = locationListener;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }
    
    /**
     * Hook this through to your onRequestPermissionsResult method or otherwise the requested GPS permissions don't work and
     * your locationListener in the constructor never get's triggered.
     * @param requestCode Identifier of the permission request
     * @param permissions The permissions that were requested.
     * @param grantResults The results. Must not be null.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Check Permissions
        if (!started)
            return;
        
        // 4711 is the request code used in start(). Results for other requests are ignored.
        if (requestCode != 4711)
            return;
        
        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                start();
                return;
            }
        }
    }
    
    /**
     * Request GPS permissions or start listening to GPS updates if permissions are already granted.
     */
    public void start() {
        // Set before the permission request, so the forwarded result is accepted only after
        // start() has been called.
        started = true;
        
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance deliver every fix, so accuracy can be shown as it
            // improves.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            openGpsDialog();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 4711);
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        float accuracy = location.getAccuracy();
        
        updateGpsDialog(accuracy);
        
        // The first fix better than 30 m is delivered, then updates stop and the dialog closes.
        if (accuracy < 30) {
            listener.updateLocation(location);
            gpsDialog.cancel();
            locationManager.removeUpdates(this);
        }
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    @Override
    public void onProviderEnabled(String provider) {}
    
    @Override
    public void onProviderDisabled(String provider) {}
    
    public void openGpsDialog() {
        gpsDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.add_generic_coffee_wait_for_gps_title))
                .setMessage(activity.getString(R.string.add_generic_coffee_wait_for_gps))
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationManager.removeUpdates(GpsLocationQuery.this); //Stop GPS listening
                    }
                })
                // The back key or a tap outside the dialog stops GPS listening too.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        locationManager.removeUpdates(GpsLocationQuery.this);
                    }
                })
                .show();
        
        Button button = gpsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(activity, R.color.buttonPrimaryBackground));
    }
    
    /**
     * Fixes arriving before openGpsDialog runs would find gpsDialog null. start() opens the dialog
     * directly after requesting updates.
     */
    private void updateGpsDialog(float accuracy) {
        gpsDialog.setMessage(String.format(activity.getString(R.string.add_generic_coffee_wait_for_gps_with_accuracy), accuracy));
    }
    
    /**
     * Listener for the query.
     */
    public interface UpdateLocationListener {
        /**
         * The Location has changed, with an hopefully good resolution.
         * @param location The new Location.
         */
        void updateLocation(Location location);
    }
}
