/*
 * Shows the first of two password-reset steps and leads to one of two next screens. It sets the
 * action bar title, the description and the step label, and gives one elevation to its root view,
 * the activity's app bar layout and its step bar. One button opens ChangePasswordFragment and the
 * other ResetPasswordFragment; each replaces the activity's container on the back stack with the
 * same slide animations. The lifecycle overrides do nothing beyond calling super.
 */
package com.aldezo.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldezo.ucemergency.R;

public class ForgotPasswordFragment extends Fragment {
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		// The title is set only when there is a host with a support action bar; the cast requires
		// the host to be an AppCompatActivity.
		if(this.getActivity() != null) {
			if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
				AppCompatActivity appcompatActivity = (AppCompatActivity) this.getActivity();
				if(appcompatActivity.getSupportActionBar() != null){
					appcompatActivity.getSupportActionBar().setTitle(this.getString(R.string.forgot_password));
				}
			}
		}

		ViewCompat.setElevation(view.findViewById(R.id.rootView), this.getResources().getDimension(R.dimen.re_general_appbar_elevation));
		// Looks the app bar up in the activity's views, so the host layout must contain
		// appbarLayout by the time this view is created.
		ViewCompat.setElevation(this.getActivity().findViewById(R.id.appbarLayout), this.getResources().getDimension(R.dimen.re_general_appbar_elevation));
		ViewCompat.setElevation(view.findViewById(R.id.stepBarLayout), this.getResources().getDimension(R.dimen.re_general_appbar_elevation));

		TextView tvAdditionalHeaderText = view.findViewById(R.id.textViewDesc);
		tvAdditionalHeaderText.setText(this.getString(R.string.forgot_password));

		TextView tvStep = view.findViewById(R.id.textViewStep);
		tvStep.setText(this.getString(R.string.step_1_of_2));

		Button btnHaveResetCode = view.findViewById(R.id.buttonHaveResetCode);
		btnHaveResetCode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				FragmentTransaction transaction = ForgotPasswordFragment.this
						.getActivity().getSupportFragmentManager()
						.beginTransaction();

				// Enter, exit, pop-enter and pop-exit animations, in that order; the pop pair
				// plays when Back returns to this step.
				transaction.setCustomAnimations(R.anim.right_slide_in,
						R.anim.right_slide_out,
						R.anim.left_slide_out,
						R.anim.left_slide_in);

				// Kept on the back stack, so Back returns to this step instead of leaving the
				// flow.
				transaction.addToBackStack(null);

				ChangePasswordFragment fragment = new ChangePasswordFragment();
				transaction.replace(R.id.container, fragment);
				transaction.commit();
			}

		});

		Button btnReset = view.findViewById(R.id.buttonResetPassword);
		btnReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				FragmentTransaction transaction = ForgotPasswordFragment.this
						.getActivity().getSupportFragmentManager()
						.beginTransaction();

				transaction.setCustomAnimations(R.anim.right_slide_in,
						R.anim.right_slide_out,
						R.anim.left_slide_out,
						R.anim.left_slide_in);

				transaction.addToBackStack(null);

				// Same transaction as the other button; only the fragment shown differs.
				ResetPasswordFragment fragment = new ResetPasswordFragment();
				transaction.replace(R.id.container, fragment);
				transaction.commit();
			}

		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
