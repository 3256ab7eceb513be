/*
 * Shows a full-screen explanation of the help line behind a transparent toolbar. Every exit
 * (system back, the up arrow or the start button) passes through onBackPressed, which records
 * has_viewed_about_help_line. It returns RESULT_OK only on the first view.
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

public class ActivityAboutHelpLine extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The flag is written before the activity finishes, so any way of leaving this screen
        // counts as viewed.
        AppPreferences.putBoolean(this, "has_viewed_about_help_line", true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_help_line);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        // The status bar colour API exists only from Lollipop; the layout flags let the content
        // draw behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.modules_about_status_bar));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // A null title leaves only the up arrow on the transparent toolbar.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        Button buttonStart = (Button) findViewById(R.id.buttonStartHelpLine);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // This check runs before onBackPressed writes the flag, so the first view returns
        // RESULT_OK and later views keep the default RESULT_CANCELED.
        if (!AppPreferences.hasViewedAboutHelpLine(this)) {
            setResult(RESULT_OK);
        }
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
