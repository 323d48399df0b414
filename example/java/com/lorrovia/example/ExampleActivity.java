package com.lorrovia.example;

import android.app.Activity;
import android.os.Bundle;

/** The example's screen: connects as soon as it opens. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ExampleApp) getApplication()).connectToFirstCountry();
    }
}
