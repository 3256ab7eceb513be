package com.aldezo.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.e_2;

import b.g.l.t;
import b.j.a.d_2;
import b.j.a.o;

import com.aldezo.ucemergency.R;

/**
 * First step of password recovery: sends the user on to reset the password or, if they already
 * have a reset code, to change it.
 */
public class ForgotPasswordFragment extends d_2 {
	@Override
	public void W() {
		super.W();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		if(this.h() != null) {
			if (((e_2) this.h()).x() != null) {
				e_2 appcompatActivity = (e_2) this.h();
				if(appcompatActivity.x() != null){
					appcompatActivity.x().a(this.d(R.string.forgot_password));
				}
			}
		}

		// The same app-bar elevation is set on the root, the host's app bar and the step bar so
		// that they appear at one height. findViewById on the host returns null if it has no
		// appbarLayout.
		t.a(view.findViewById(R.id.rootView), this.y().getDimension(R.dimen.re_general_appbar_elevation));
		t.a(this.h().findViewById(R.id.appbarLayout), this.y().getDimension(R.dimen.re_general_appbar_elevation));
		t.a(view.findViewById(R.id.stepBarLayout), this.y().getDimension(R.dimen.re_general_appbar_elevation));

		TextView tvAdditionalHeaderText = (TextView) view.findViewById(R.id.textViewDesc);
		tvAdditionalHeaderText.setText(this.d(R.string.forgot_password));

		TextView tvStep = (TextView) view.findViewById(R.id.textViewStep);
		tvStep.setText(this.d(R.string.step_1_of_2));

		Button btnHaveResetCode = (Button) view.findViewById(R.id.buttonHaveResetCode);
		btnHaveResetCode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				o transaction = ForgotPasswordFragment.this
						.h().q()
						.a();

				transaction.a(R.anim.right_slide_in,
						R.anim.right_slide_out,
						R.anim.left_slide_out,
						R.anim.left_slide_in);

				// Both buttons add their transaction to the back stack, so Back comes back to this
				// step.
				transaction.a((String) null);

				ChangePasswordFragment fragment = new ChangePasswordFragment();
				// Replaces the fragment with no tag, so the next step cannot be looked up by tag.
				transaction.b(R.id.container, fragment);
				transaction.a();
			}

		});

		Button btnReset = (Button) view.findViewById(R.id.buttonResetPassword);
		btnReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				o transaction = ForgotPasswordFragment.this
						.h().q()
						.a();

				transaction.a(R.anim.right_slide_in,
						R.anim.right_slide_out,
						R.anim.left_slide_out,
						R.anim.left_slide_in);

				transaction.a((String) null);

				ResetPasswordFragment fragment = new ResetPasswordFragment();
				transaction.b(R.id.container, fragment);
				transaction.a();
			}

		});

		return view;
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
	}
}
