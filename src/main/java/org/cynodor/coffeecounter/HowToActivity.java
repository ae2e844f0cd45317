/*
 * Shows a static screen from the how-to layout, with no further logic.
 */
package org.cynodor.coffeecounter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HowToActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
    }
}
