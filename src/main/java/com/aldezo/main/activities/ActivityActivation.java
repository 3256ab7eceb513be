/*
 * Hosts the activation flow and locks the orientation. On first creation it picks one of three
 * fragments from boolean intent extras: team selection for partner activation, code entry for team
 * activation, and the general activation screen otherwise. RESULT_OK is set before any fragment
 * runs, and the up arrow closes the whole activity.
 */
package com.aldezo.main.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aldezo.main.fragments.ActivationCodeFragment;
import com.aldezo.main.fragments.ActivationFragment;
import com.aldezo.main.fragments.TeamSelectionFragment;
import com.aldezo.ucemergency.R;

public class ActivityActivation extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        // The layout is set before this check; returning here skips the toolbar and fragment setup
        // while the activity finishes.
        if (!ready) {
            finish();
            return;
        }

        // The result is OK no matter how the activation fragments end.
        setResult(RESULT_OK);
        setOrientationLocked(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        ViewCompat.setElevation(findViewById(R.id.appbarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle((CharSequence) null);
        }

        // After a recreation the FragmentManager restores the existing fragment, so adding one
        // again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            // With no extras at all, no fragment is added and the container stays empty.
            if (getIntent().getExtras() != null) {
                // The partner flag is checked first, so if both flags are true
                // TeamSelectionFragment wins.
                if (getIntent().getExtras().getBoolean("flag_partner_activation")) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container, new TeamSelectionFragment());
                    fragmentTransaction.commit();
                } else if (getIntent().getExtras().getBoolean("flag_team_activation")) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container, new ActivationCodeFragment());
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.container, new ActivationFragment());
                    fragmentTransaction.commit();
                }
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up finishes the activity instead of stepping back through fragments.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
