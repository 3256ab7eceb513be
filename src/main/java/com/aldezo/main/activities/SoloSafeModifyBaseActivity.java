package com.aldezo.main.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.ucemergency.R;

/**
 * The work alone screens that change the current session: their shared layout, a "Work alone"
 * toolbar whose close button finishes the screen, and a plain message dialog.
 */
abstract class SoloSafeModifyBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solo_safe_modify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_24dp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getText(R.string.work_alone));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showMessage(int messageId) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(messageId));
        builder.positiveText(R.string.ok);
        builder.contentColorRes(R.color.primaryText);
        builder.positiveColor(ContextCompat.getColor(this, R.color.colorPrimary));
        builder.show();
    }
}
