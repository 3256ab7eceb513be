/*
 * Shows a list of alert types and passes the one the user picks to the host activity. The list
 * comes from saved state or the arguments bundle, or later through setAlertTypes if it arrives
 * after the view exists; until then onResume shows a wait dialog. A row tap goes from
 * AlertTypeAdapter into onAlertTypeSelected, which forwards it to the listener cast from the
 * context in onAttach and cleared in onDetach. Every source uses the same "key_alert_types" key.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;

import com.aldezo.main.adapters.AlertTypeAdapter;
import com.aldezo.main.alert.AlertType;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class ChooseAlertTypeFragment extends BaseFragment implements
		AlertTypeAdapter.OnAlertTypeSelectedListener {

	/**
	 * Set only in onCreateView, so setAlertTypes must not be called before the view is created.
	 */
	ListView listView;
	ArrayList<AlertType> alertTypes;
	/**
	 * The host context, cast in onAttach; it is null after onDetach, and then row taps do nothing.
	 */
	OnAlertTypeSelectedListener listener;

	/**
	 * The alert types go into the arguments bundle, so onCreateView can still find them if the field
	 * was never set.
	 */
	public static Fragment newInstance(ArrayList<AlertType> alertTypes){
		Fragment f = new ChooseAlertTypeFragment();
		Bundle b = new Bundle();
		b.putParcelableArrayList("key_alert_types", alertTypes);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Alert types have not arrived yet
		if(this.alertTypes == null){
			showMessageDialog(getString(R.string.please_wait));
		}
	}

	public void setAlertTypes(ArrayList<AlertType> alertTypes){
		// Made visible here, as onCreateView does only when it already had the types.
		this.listView.setVisibility(View.VISIBLE);

		this.alertTypes = alertTypes;

		AlertTypeAdapter adapter = new AlertTypeAdapter(this.getActivity(), this.alertTypes,
				this);
		this.listView.setAdapter(adapter);
		// Closes the please-wait dialog that onResume shows while the list is still null.
		this.dismissDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("key_alert_types")) {
				this.alertTypes = savedInstanceState.getParcelableArrayList("key_alert_types");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// A null list is not saved, so after recreation onCreateView falls back to the arguments
		// bundle.
		if (this.alertTypes != null) {
			outBundle.putParcelableArrayList("key_alert_types", this.alertTypes);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host must implement OnAlertTypeSelectedListener; otherwise attaching fails with
			// a ClassCastException naming the context.
			this.listener = (OnAlertTypeSelectedListener) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException(context.toString()
				+ " must implement all callbacks");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_choose_alert_type, container, false);

		if(this.getActivity() != null) {
			if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
				AppCompatActivity appcompatActivity = (AppCompatActivity) this.getActivity();
				if(appcompatActivity.getSupportActionBar() != null){
					appcompatActivity.getSupportActionBar().setTitle(this.getString(R.string.choose_alert_type));
				}
				// Runs only when getSupportActionBar() was non-null in the outer check, so the inner null check
				// never hides a null here.
				appcompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
		}

		this.listView = view.findViewById(R.id.listView);

		// Falls back to the arguments only if onCreate restored nothing; getArguments() must be
		// non-null here, so the fragment has to be built through newInstance.
		if(this.alertTypes == null) {
			this.alertTypes = this.getArguments().getParcelableArrayList("key_alert_types");
		}

		// Saved state is read after the arguments, so a saved list wins over the original one.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("key_alert_types")) {
				this.alertTypes = savedInstanceState.getParcelableArrayList("key_alert_types");
			}
		}

		// With no list yet, the adapter is left unset and setAlertTypes fills it in later.
		if(this.alertTypes != null) {
			this.listView.setVisibility(View.VISIBLE);
			AlertTypeAdapter adapter = new AlertTypeAdapter(this.getActivity(), this.alertTypes, this);
			this.listView.setAdapter(adapter);
		}

		return view;
	}

	@Override
	public void onAlertTypeSelected(AlertType alertType) {
		if(this.listener != null){
			this.listener.onAlertTypeSelected(alertType);
		}
	}

	public interface OnAlertTypeSelectedListener {
		public void onAlertTypeSelected(AlertType alertType);
	}
}
