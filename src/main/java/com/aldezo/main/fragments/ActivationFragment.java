/*
 * Shows the account activation screen: it sets the action bar title, raises two views to the app
 * bar elevation, and wires three buttons that each swap a different activation or access-request
 * fragment into the activity's container. Which buttons stay visible depends on three boolean
 * server settings, read once when the view is built. Each swap is pushed on the back stack, so the
 * back button returns to this screen.
 */
package com.aldezo.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aldezo.main.settings.SettingsStore;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.ucemergency.R;

public class ActivationFragment extends BaseFragment {
	
	@Override
	public void onResume(){
		// Setting the title on every resume puts it back whenever this screen comes to the
		// foreground again, for example after popping back from one of the fragments pushed below.
		super.onResume();
		if(getActivity()==null){
			return;
		}
		// getActivity() is cast to AppCompatActivity, so any other host type throws
		// ClassCastException here, even though a null host returns early.
		if(((AppCompatActivity)getActivity())
				.getSupportActionBar() == null)
		{
			return;
		}
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if(activity.getSupportActionBar()!=null){
			activity.getSupportActionBar().setTitle(getString(R.string.account_activation));
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_activate, container, false);
		
		// The same title update as in onResume is done here too, so the title is set even before onResume runs.
		if(getActivity()!=null && ((AppCompatActivity)getActivity())
				.getSupportActionBar() != null)
		{
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			if(activity.getSupportActionBar()!=null){
				activity.getSupportActionBar().setTitle(getString(R.string.account_activation));
			}
		}
		// One elevation dimension is applied to both the root container and the step view, so both
		// sit at the app bar's depth; ViewCompat lets the call run on platforms that lack
		// elevation support.
		float elevation = getResources().getDimension(R.dimen.re_general_appbar_elevation);
		ViewCompat.setElevation(rootView.findViewById(R.id.rootView), elevation);
		ViewCompat.setElevation(rootView.findViewById(R.id.step), elevation);
		
		Button btnActivation = rootView.findViewById(R.id.btnTeamActivation);
		btnActivation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				// The first two animations play when this transaction runs and the last two when
				// it is popped from the back stack.
				fragmentTransaction
				.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				// The entry is added before commit, so pressing back undoes this replacement and
				// shows the activation screen again.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.replace(R.id.container, new ActivationCodeFragment());
				fragmentTransaction.commit();
			}
		});
		Button btnUserActivation = rootView.findViewById(R.id.btnUserActivation);
		btnUserActivation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction
						.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				// Same pattern as the team button: only the fragment placed in the container
				// differs.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.replace(R.id.container, new UserActivationCodeFragment());
				fragmentTransaction.commit();
			}
		});
		
		Button btnRequestAccess = rootView.findViewById(R.id.btnRequestAccess);
		btnRequestAccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction
						.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				// Pushed like the other two, so back from the access request also returns here.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.replace(R.id.container, new RequestAccessFragment());
				fragmentTransaction.commit();
			}
		});
		
		SettingsStore settingsStore = AppPreferences.getServerSettings(getActivity());

		// Each key defaults to false, so a button is hidden when the server settings lack its key;
		// if only team activation is allowed, just btnTeamActivation stays visible, and if none is
		// allowed the screen shows no action button.
		if(!settingsStore.getBoolean("devapi.request_access_allowed", false)){
			btnRequestAccess.setVisibility(View.GONE);
		}

		if(!settingsStore.getBoolean("devapi.team_activation_allowed", false)){
			btnActivation.setVisibility(View.GONE);
		}

		if(!settingsStore.getBoolean("devapi.user_activation_allowed", false)){
			btnUserActivation.setVisibility(View.GONE);
		}

			
		return rootView;
	}

}
