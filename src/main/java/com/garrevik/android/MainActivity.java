package com.garrevik.android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: starts the Cordova host and loads the launch URL.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled in by super.onCreate from the app's config, so the call to super
        // must come first.
        loadUrl(launchUrl);
    }
}
