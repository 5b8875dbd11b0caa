/*
 * Shows the launcher layout; both buttons open LoginActivity and finish this screen.
 */
package com.pelteria.datacollector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelteria.datacollector.R;

/**
 * Launcher screen. Both buttons go to LoginActivity, which sends a logged-in user on to
 * MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View.OnClickListener toLogin = v -> {
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing here means Back from the login screen does not return to the splash.
            finish();
        };
        findViewById(R.id.btnGetStarted).setOnClickListener(toLogin);
        findViewById(R.id.btnLoginAccount).setOnClickListener(toLogin);
    }
}
