/*
 * Shows ICE contacts, phone contacts and security questions from the local content database in a
 * vertical RecyclerView. onCreateView starts LoadContactsTask, which reads the three lists into
 * shared fields in the background. After a short delay it builds a ContactsAdapter from them. The
 * adapter's manage callback opens the agent profile screen for a result. Any result re-reads the
 * three lists and pushes them into the adapter if the adapter already exists.
 */
package com.aldezo.main.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.activities.ActivityAgentProfile;
import com.aldezo.main.alert.SecurityQuestion;
import com.aldezo.main.alert.PhoneContact;
import com.aldezo.main.alert.IceContact;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.dialogs.ContactsAdapter;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class ContactsFragment extends androidx.fragment.app.Fragment implements ContactsAdapter.ManageListener {

    RecyclerView recyclerView;
    /**
     * These three lists are written by the background task and by onActivityResult. They stay null
     * until the first load has run.
     */
    ArrayList<IceContact> iceContacts;
    ArrayList<PhoneContact> phoneContacts;
    ArrayList<SecurityQuestion> securityContacts;
    ContactsAdapter contactsAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden whenever this screen comes back to the foreground.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_solo_safe_contacts, container, false);

        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        new LoadContactsTask().execute();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onManageClicked() {

        Intent intent = new Intent(getContext(), ActivityAgentProfile.class);
        // onActivityResult does not check request code 45 or the result code, so every return from
        // the profile screen triggers a reload.
        startActivityForResult(intent, 45);

    }

    /**
     * Returns true only when all three lists hold at least one entry. It reads the fields
     * directly, so it relies on a load having already filled them.
     */
    public boolean isDataLoaded() {
        return iceContacts.size() > 0 && phoneContacts.size() > 0 && securityContacts.size() > 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unlike the first load, this re-read runs on the thread that delivers the result, not in
        // the background.
        iceContacts = ContentDatabaseHelper.getInstance(getActivity()).getIceContacts();
        phoneContacts = ContentDatabaseHelper.getInstance(getActivity()).getPhoneContacts();
        securityContacts = ContentDatabaseHelper.getInstance(getActivity()).getSecurityQuestions();

        // If the delayed adapter creation has not run yet, the fresh lists are still used, because
        // that runnable reads the fields only when it fires.
        if (contactsAdapter != null) {
            contactsAdapter.updateData(phoneContacts, iceContacts, securityContacts);
        }

    }

    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on a background thread. The results go into the fragment's fields rather than
            // the task's return value, which is Void.
            iceContacts = ContentDatabaseHelper.getInstance(getActivity()).getIceContacts();
            phoneContacts = ContentDatabaseHelper.getInstance(getActivity()).getPhoneContacts();
            securityContacts = ContentDatabaseHelper.getInstance(getActivity()).getSecurityQuestions();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The 200 ms delay defers building the adapter. getActivity() may be null if the fragment was
            // detached in the meantime.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contactsAdapter = new ContactsAdapter(getActivity(), phoneContacts, iceContacts, securityContacts, ContactsFragment.this);
                    recyclerView.setAdapter(contactsAdapter);
                }
            }, 200);

        }
    }
}
