/*
 * Shows the user's latest coffees from the API, but only when the stored token carries the
 * "coffees" scope. onCreate decodes the token held by the shared settings and stops with a toast
 * if the scope is absent. Otherwise it asks the API for up to apiLimit entries. The callback hands
 * any non-null list to updateUi, which shows at most uiLimit entries whose state is true in a
 * plain list.
 */
package org.cynodor.coffeecounter;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.jwt.JWT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cynodor.coffeecounter.Data.CoffeeFromApi;

public class LastCoffeesActivity extends AppCompatActivity {
    /**
     * More entries are requested than shown, so rows dropped for a false state can still leave a
     * full screen: of 10 fetched, up to 5 may be skipped and 5 still shown.
     */
    private int apiLimit = 10;
    private int uiLimit = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_last_coffees);

        final Settings settings = Controller.Instance().getSettings();

        JWT parsedJWT = new JWT(settings.getToken());
        // The "scopes" claim is read as a string array, and the check is an exact match on
        // "coffees".
        final List<String> scopes = Arrays.asList(parsedJWT.getClaim("scopes").asArray(String.class));
        final boolean coffeeScopeExists = scopes.contains("coffees");
        if(!coffeeScopeExists) {
            Toast.makeText(getApplicationContext(),
                    "Your token does  not allow access to the  \"coffee\" scope on API.\nPlease enter a new one with the \"coffee\" scope set to use this feature",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Api.getCoffees(settings, new Api.Callback<List<CoffeeFromApi>>() {
            @Override
            public void call(int statusCode, List<CoffeeFromApi> result) {
                // A refused or failed request has no list; the view then stays empty.
                if(result != null) {
                    updateUi(result);
                }
            }
        }, apiLimit);
    }

    private void updateUi(List<CoffeeFromApi> result) {
        ArrayList<String> coffeeStrings = new ArrayList<>();

        for(CoffeeFromApi coffee : result) {
            // The limit counts only rows already added, not entries read. With uiLimit 5 and
            // entries true,false,true,true,true,true,true, the loop adds five rows and stops at
            // the seventh entry.
            if(coffeeStrings.size() >= uiLimit) {
                break;
            }

            if(coffee.getState()) {
                // Each row is the timestamp, a line break, then the machine name indented by two
                // spaces.
                coffeeStrings.add(coffee.getTimestamp() + "\n  " + coffee.getMachineName());
            }
        }

        ListView listView = findViewById(R.id.lastCoffeesListView);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, coffeeStrings));
    }

    public void clickBack(View v) {
        finish();
    }
}
