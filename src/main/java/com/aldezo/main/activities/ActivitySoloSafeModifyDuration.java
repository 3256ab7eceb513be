package com.aldezo.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.aldezo.main.fragments.DurationPickerFragment;
import com.aldezo.ucemergency.R;

import java.util.concurrent.TimeUnit;

/**
 * Lets the user pick a new length for the current session, starting from the time left until
 * "key_concludes_millis". Returns RESULT_OK with "key_duration" in total minutes.
 */
public class ActivitySoloSafeModifyDuration extends SoloSafeModifyBaseActivity
        implements DurationPickerFragment.OnDurationSetListener {

    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            long concludesMillis = getIntent().getLongExtra("key_concludes_millis", System.currentTimeMillis());
            int minutesLeft = (int) TimeUnit.MILLISECONDS.toMinutes(concludesMillis - System.currentTimeMillis());
            // The picker takes minutes above its 30 minute floor; in modify mode it raises a
            // negative value to 0.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, DurationPickerFragment.newInstance(minutesLeft - 30, true))
                    .commit();
        } else {
            duration = savedInstanceState.getInt("key_duration");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_duration", duration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.work_alone_modify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            Intent data = new Intent();
            data.putExtra("key_duration", duration);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDurationSet(int duration) {
        // Total minutes, as the picker reports them.
        this.duration = duration;
    }
}
