/*
 * Shows a full-screen explanation of the work-alone feature behind a transparent toolbar. Leaving
 * by back, up or the start button goes through onBackPressed, which records
 * has_viewed_about_work_alone. No activity result is set.
 */
package com.aldezo.main.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.ucemergency.R;

public class ActivityAboutWorkAlone extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Every exit path routes here, so the flag is stored before the screen closes.
        AppPreferences.putBoolean(this, "has_viewed_about_work_alone", true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_work_alone);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // setStatusBarColor needs Lollipop; the layout flags let the content extend under the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.modules_about_status_bar));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A null title leaves only the up arrow on the transparent toolbar.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        // The start button leaves the same way system back does, so it also records the flag.
        Button buttonStart = (Button) findViewById(R.id.buttonStartWorkAlone);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
