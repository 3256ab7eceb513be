package com.aldezo.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.e_2;

import b.g.l.t;
import b.j.a.o;

import com.aldezo.main.settings.SettingsStore;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.ucemergency.R;

public class ActivationFragment extends BaseFragment {
	
	@Override
	public void W(){
		super.W();
		if(h()==null){
			return;
		}
		// h() is cast to e_2, so any other host type throws ClassCastException here, even though a
		// null host returns early.
		if(((e_2)h())
				.x() == null)
		{
			return;
		}
		e_2 lp = (e_2) h();
		if(lp.x()!=null){
			lp.x().a(d(R.string.account_activation));
		}
		
	}
	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		
	}
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_activate, container, false);
		
		// The same title update as in W is done here too, so the title is set even before W runs.
		if(h()!=null && ((e_2)h())
				.x() != null)
		{
			e_2 lp = (e_2) h();
			if(lp.x()!=null){
				lp.x().a(d(R.string.account_activation));
			}
		}
		float elevation = y().getDimension(R.dimen.re_general_appbar_elevation);
		t.a(rootView.findViewById(R.id.rootView), elevation);
		t.a(rootView.findViewById(R.id.step), elevation);
		
		Button btnActivation = rootView.findViewById(R.id.btnTeamActivation);
		btnActivation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button pushes its screen onto the back stack with no name, with matching
				// slide animations, so Back returns here.
				o fragmentTransaction = h().q()
						.a();
				fragmentTransaction
				.a(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				fragmentTransaction.a((String) null);
				fragmentTransaction.b(R.id.container, new ActivationCodeFragment());
				fragmentTransaction.a();
			}
		});
		Button btnUserActivation = rootView.findViewById(R.id.btnUserActivation);
		btnUserActivation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				o fragmentTransaction = h().q()
						.a();
				fragmentTransaction
						.a(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				fragmentTransaction.a((String) null);
				fragmentTransaction.b(R.id.container, new com.aldezo.main.fragments.ActivationCodeFragment2());
				fragmentTransaction.a();
			}
		});
		
		Button btnRequestAccess = rootView.findViewById(R.id.btnRequestAccess);
		btnRequestAccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				o fragmentTransaction = h().q()
						.a();
				fragmentTransaction
						.a(R.anim.right_slide_in, R.anim.right_slide_out, R.anim.left_slide_out, R.anim.left_slide_in);
				fragmentTransaction.a((String) null);
				fragmentTransaction.b(R.id.container, new RequestAccessFragment());
				fragmentTransaction.a();
			}
		});
		
		// All three flags default to false. A button stays visible only when the server settings
		// allow it explicitly, and missing keys hide it.
		SettingsStore settingsStore = AppPreferences.getServerSettings(h());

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
