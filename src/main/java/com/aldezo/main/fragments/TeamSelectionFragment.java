/*
 * Shows a searchable list of partner teams and opens the activation step for the one tapped.
 * onResume starts loadPartners while the list has no adapter yet; that runs LoadPartnersTask on a
 * background thread, which calls the team-data API and turns the JSON into Partner objects, and
 * the completion callback installs a PartnerAdapter or shows an error. The search field filters
 * through that adapter, so it has no effect until the load has finished.
 */
package com.aldezo.main.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.aldezo.main.adapters.PartnerAdapter;
import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.Partner;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.ucemergency.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * First step of partner activation: lists the partner teams from get_team_data, filtered by the
 * search field. Picking one opens PartnerActivationFragment with its id as "partner_id".
 */
public class TeamSelectionFragment extends BaseFragment {

    private ListView partnerList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_activation, container, false);
        // The cast assumes the host is an AppCompatActivity; the title is set only when there is
        // an action bar.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.partner_activation));
        }

        ViewCompat.setElevation(rootView.findViewById(R.id.rootView), getResources().getDimension(R.dimen.re_general_appbar_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.stepBarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        partnerList = rootView.findViewById(R.id.listViewPartners);
        partnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // The id is the row id the adapter reports for that item, passed on as a string.
                args.putString("partner_id", String.valueOf(id));
                PartnerActivationFragment fragment = new PartnerActivationFragment();
                fragment.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The third and fourth animations play when Back pops this transaction, which
                // addToBackStack below makes possible, returning to this list.
                transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
                transaction.addToBackStack(null);
                transaction.replace(R.id.container, fragment);
                transaction.commit();
            }
        });

        EditText searchField = rootView.findViewById(R.id.editTextSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // The adapter is null until the load has finished, so typing before then is
                // ignored.
                PartnerAdapter adapter = (PartnerAdapter) partnerList.getAdapter();
                if (adapter != null) {
                    adapter.setFilter(editable.toString());
                    // The list is told its data changed so it redraws with the new filter.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded here, after BaseFragment.onResume has dismissed any earlier dialog, and only
        // once per view.
        if (partnerList.getAdapter() == null) {
            loadPartners();
        }
    }

    private void loadPartners() {
        showProgressDialog(getString(R.string.loading_partners), getString(R.string.please_wait));
        // A new single-thread executor is made on each call and the callable runs on it, off the
        // main thread.
        Tasks.call(Executors.newSingleThreadExecutor(), new LoadPartnersTask())
                .addOnCompleteListener(getActivity(), new OnCompleteListener<ArrayList<Partner>>() {
                    @Override
                    public void onComplete(Task<ArrayList<Partner>> task) {
                        // The dialog is dismissed for success and failure alike.
                        dismissDialog();
                        // A null result means the API call failed or reported errors; a thrown
                        // exception makes the task unsuccessful. Both show the general error.
                        if (task.isSuccessful() && task.getResult() != null) {
                            partnerList.setAdapter(new PartnerAdapter(getActivity(), task.getResult()));
                        } else {
                            showSnackbar(getString(R.string.error_general));
                        }
                    }
                });
    }

    /**
     * Reads the "teams" array: team_id, team_name, member_count, partner_since and the logo image
     * (logo_id and its "media" object, in the form UpdateIntentService reads for block images).
     * Returns null when the call fails.
     */
    private class LoadPartnersTask implements Callable<ArrayList<Partner>> {

        @Override
        public ArrayList<Partner> call() throws JSONException {
            // Collects error codes the API call reports; any entry makes the whole load fail, even
            // when a response came back.
            SynchronizedIntList errors = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(getActivity()).getTeamData(errors);
            if (response == null || errors.isNotEmpty()) {
                return null;
            }

            ArrayList<Partner> partners = new ArrayList<>();
            JSONArray teams = response.optJSONArray("teams");
            // A missing "teams" array ends the loop at once, giving an empty list rather than an
            // error.
            for (int i = 0; teams != null && i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                Partner partner = new Partner();
                // team_id is required: getInt throws if it is absent or not a number, which fails
                // the whole task. The other fields fall back to empty strings or 0.
                partner.setTeamId(team.getInt("team_id"));
                partner.setTeamName(team.optString("team_name", ""));
                partner.setMemberCount(team.optInt("member_count", 0));
                partner.setPartnerSince(team.optString("partner_since", ""));
                partner.setLogoId(team.optString("logo_id", ""));

                // PartnerAdapter builds the logo's cache name from this asset, so every partner
                // gets one; without a "media" object the uncropped default is used.
                Media logo = new Media();
                JSONObject media = team.optJSONObject("media");
                // Without a media object the name is built from the team id, e.g. team 7 gives
                // "partner-7", with extension png and an empty url.
                logo.setName(media != null ? media.optString("name") : "partner-" + partner.getTeamId());
                logo.setExtension(media != null ? media.optString("extension", "png") : "png");
                logo.setUrl(media != null ? media.optString("url") : "");
                logo.setCropX("0");
                logo.setCropY("0");
                logo.setCropWidth("1");
                logo.setCropHeight("1");
                partner.setLogo(logo);

                partners.add(partner);
            }
            return partners;
        }
    }
}
