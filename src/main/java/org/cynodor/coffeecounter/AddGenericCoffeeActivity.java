/*
 * Collects a manually entered coffee (owner, price, description, location) and passes it to the
 * Controller, which stores and uploads it under the generic coffee UUID from the settings. The
 * location field can be typed or filled from GPS: a click creates a GpsLocationQuery once, and
 * that query calls back into updateLocation when it has a location. Permission results are passed
 * on to the query. Adding closes the activity only after the price parses.
 */
package org.cynodor.coffeecounter;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.UUID;

import org.cynodor.coffeecounter.Data.CoffeeData_v1;

public class AddGenericCoffeeActivity extends AppCompatActivity implements GpsLocationQuery.UpdateLocationListener {
    /**
     * Null until the first GPS click; later clicks reuse the same query.
     */
    private GpsLocationQuery locationQuery;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_generic_coffee);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results can arrive before any GPS click has created the query, hence the null
        // check.
        if (locationQuery != null) {
            locationQuery.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void updateLocation(Location location) {
        EditText locationEditText = findViewById(R.id.locationEditText);
        // Locale.ROOT keeps the decimal point as '.', and %f prints six decimals, so the field
        // reads like "52.500000, 13.400000" whatever the device language is.
        locationEditText.setText(String.format(Locale.ROOT, "%f, %f", location.getLatitude(), location.getLongitude()));
    }
    
    public void clickAddCurrentGpsLocation(View view) {
        if (locationQuery == null) {
            locationQuery = new GpsLocationQuery(this, this);
        }
        
        locationQuery.start();
    }
    
    public void clickAddCoffee(View view) {
        // Owner, description and location are taken as typed, and empty text is accepted for them.
        UUID genericCoffeeUuid = Controller.Instance().getSettings().getGenericCoffeeUuid();
        
        EditText ownerEditText = findViewById(R.id.ownerEditText);
        String owner = ownerEditText.getText().toString();
        
        EditText priceEditText = findViewById(R.id.priceEditText);
        String price = priceEditText.getText().toString();
        
        EditText descriptionEditText = findViewById(R.id.descriptionEditText);
        String description = descriptionEditText.getText().toString();
        
        EditText locationEditText = findViewById(R.id.locationEditText);
        String location = locationEditText.getText().toString();
        
        // An empty or non-numeric price is refused and the form stays open, so the activity only
        // finishes after a parsable price.
        float parsedPrice;
        try {
            parsedPrice = Float.parseFloat(price);
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "The price must be a number, for example 1.5", Toast.LENGTH_LONG).show();
            return;
        }
        CoffeeData_v1 data = new CoffeeData_v1(genericCoffeeUuid, owner, parsedPrice, description, location);
        Controller.Instance().addGenericCoffee(data);
        finish();
    }
}
