/*
 * Lets the user edit an alert type's push message, choose the target teams and content codes, and
 * go on to a preview. State comes from the arguments built by newInstance or from saved state, and
 * the message box starts with the alert type's push message. Both pickers open a multi-choice
 * dialog on copies of the items; onTeamsSelected and onCodesSelected take the results back,
 * updating the audience label or rebuilding the message with a prefix and code list. A left swipe
 * expands the codes and replaces the container with AlertPreviewFragment on the back stack; a
 * right swipe goes back. Messages are held to 100 characters.
 */
package com.aldezo.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldezo.main.alert.Team;
import com.aldezo.main.alert.AlertType;
import com.aldezo.main.alert.ContentCode;
import com.aldezo.main.dialog.MultiChoiceDialogFragment;
import com.aldezo.main.dialog.MultiChoiceDialogFragment.CheckableItem;
import com.aldezo.main.util.SwipeGestureListener;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

public class CreateAlertMessageFragment extends Fragment{

	AlertType alertType;
	/**
	 * Each short name in this list is expanded to its long name by buildMessage and removed by
	 * stripCodesFromMessage.
	 */
	ArrayList<ContentCode> selectedCodes;
	ArrayList<Team> selectedTeams;
	String postfix;
	String prefix;
	/**
	 * Stays -1 until read from arguments or saved state, and is passed unchanged to the preview,
	 * as is pageId.
	 */
	int channelId = -1;
	int pageId = -1;
	/**
	 * The message without its code list, captured when the code picker opens and used by
	 * onCodesSelected as the base to rebuild from.
	 */
	String currentMessage;
	/**
	 * Loaded in onCreateView; updateCharacterCount appends it after the number.
	 */
	String charactersRemainingFormat;

	private EditText messageInput;
	private TextView audienceText;
	private TextView charactersRemainingLabel;

	private String buildMessage(){
		String msg = messageInput.getText().toString();

		// Replace each code in the message with its label
		for (ContentCode selectedCode : this.selectedCodes) {
			// Short names match only as whole words, through the lookarounds on word characters:
			// with short name FR and long name Fire, "gate FR, now" becomes "gate Fire, now",
			// while "FRX" is left alone.
			String regex = "(?<!\\w)([s])(?!\\w)";
			msg = msg.replaceAll(regex.replace("[s]",
					selectedCode.getShortName()), selectedCode.getLongName());
		}

		// Removes the "..." that truncateMessage adds, so "a..." gives "a".
		if(msg.length() >= 3 && msg.substring(msg.length() - 3, msg.length()).equalsIgnoreCase("...")){
			msg = msg.substring(0, msg.length() - 3);
		}

		return msg;
	}

	private void showCodePicker(){
		ArrayList<CheckableItem> items = new ArrayList<>();
		for (ContentCode selectedCode : this.selectedCodes) {
			try {
				// The dialog gets copies, so its check changes leave selectedCodes alone until
				// onCodesSelected replaces the list; a code that fails to clone is left out of the
				// picker.
				items.add((ContentCode) selectedCode.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		DialogFragment dlg = MultiChoiceDialogFragment.newInstance(items,
				this.getString(R.string.codes));

		// Snapshot taken before the dialog opens, because onCodesSelected rebuilds the message
		// from it.
		this.currentMessage = this.messageInput.getText().toString();

		// The click handlers look up this tag to keep a second picker from opening.
		dlg.show(this.getActivity().getSupportFragmentManager(), "multiselect");
	}

	private void showTeamPicker(){
		ArrayList<CheckableItem> items = new ArrayList<>();
		for (Team selectedTeam : this.selectedTeams) {
			try {
				items.add((Team) selectedTeam.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		DialogFragment dlg = MultiChoiceDialogFragment.newInstance(items,
				this.getString(R.string.teams));

		// Unlike the code picker, this one leaves currentMessage unchanged.
		dlg.show(this.getActivity().getSupportFragmentManager(), "multiselect");
	}

	private void updateCharacterCount(){
		// 100 is the same limit the text watcher and onCodesSelected use; a 37-character message
		// shows 63 followed by the format text.
		Integer remaining = 100 - this.messageInput.length();
		String str = remaining.toString() + " " + this.charactersRemainingFormat;
		this.charactersRemainingLabel.setText(str);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!this.isDetached()) {
			this.updateCharacterCount();
		}
	}

	public static Fragment newInstance(AlertType alertType,
			ArrayList<ContentCode> selectedCodes,
			ArrayList<Team> selectedTeams,
				String prefix,
				String postfix,
				int channelId,
				int pageId){

		CreateAlertMessageFragment fragment = new CreateAlertMessageFragment();

		Bundle b = new Bundle();

		// These keys match the ones onCreate reads when there is no saved state.
		b.putParcelable("key_alert_type", alertType);
		b.putParcelableArrayList("key_alert_codes", selectedCodes);
		b.putParcelableArrayList("key_alert_teams", selectedTeams);
		b.putString("key_postfix", postfix);
		b.putString("key_prefix", prefix);
		b.putInt("key_channel_id", channelId);
		b.putInt("key_page_id", pageId);

		fragment.setArguments(b);

		return fragment;
	}

	private String trimTrailingSpaces(String str) {

		// Scans back to the last character that is not a plain space and cuts after it, so "abc  "
		// gives "abc". Only ' ' counts, and an empty or all-space string comes back unchanged
		// because the loop never breaks.
		for (int i = str.length() - 1; i >= 0; i--) {
			if (str.charAt(i) != ' ') {
				str = str.substring(0, i + 1);
				break;
			}
		}
		return str;
	}

	public void onTeamsSelected(ArrayList<CheckableItem> checkableItems) {
		// change texts based on the checked items
		this.selectedTeams = new ArrayList<Team>();

		// Items that are not Team are dropped, and the dialog's copies become the new
		// selectedTeams.
		for (CheckableItem selectedItem : checkableItems) {
			if (selectedItem instanceof Team) {
				this.selectedTeams
						.add((Team) selectedItem);
			}
		}

		StringBuilder sb = new StringBuilder();

		int cnt = 0;

		for (CheckableItem item : this.selectedTeams) {
			if (item.isChecked() == true) {
				cnt++;

				if (cnt > 1) {
					// more than one
					sb.append(", ");
					sb.append(item.getName());
				} else {
					// equal to one
					sb.append(item.getName());
				}
			}
		}

		// When every team is checked the label reads as everyone; with teams A, B and C and only A
		// and C checked, it shows "A, C". An empty list also counts as all checked, since 0 equals
		// 0.
		if (cnt == this.selectedTeams.size()) {
			this.audienceText.setText(this.getActivity().getResources()
					.getString(R.string.everyone));
		} else {
			this.audienceText.setText(sb);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check saved instance state
		if(savedInstanceState == null){
			// On first creation every value comes from newInstance's arguments, and the base
			// message starts as the alert type's push message.
			if(this.getArguments() != null) {
				this.alertType = this.getArguments()
						.getParcelable("key_alert_type");
				this.selectedCodes = this.getArguments()
						.getParcelableArrayList("key_alert_codes");
				this.selectedTeams = this.getArguments().getParcelableArrayList("key_alert_teams");
				this.prefix = this.getArguments().getString("key_prefix");
				this.postfix = this.getArguments().getString("key_postfix");
				this.channelId = this.getArguments().getInt("key_channel_id");
				this.pageId = this.getArguments().getInt("key_page_id");
				this.currentMessage = this.alertType.getPushMessage();
			}
		} else {
			// On recreation the same keys come back from onSaveInstanceState, along with the base
			// message.
			this.alertType = savedInstanceState.getParcelable("key_alert_type");
			this.selectedCodes = savedInstanceState.getParcelableArrayList("key_alert_codes");
			this.selectedTeams = savedInstanceState.getParcelableArrayList("key_alert_teams");
			this.prefix = savedInstanceState.getString("key_prefix");
			this.postfix = savedInstanceState.getString("key_postfix");
			this.channelId = savedInstanceState.getInt("key_channel_id");
			this.pageId = savedInstanceState.getInt("key_page_id");
			this.currentMessage = savedInstanceState.getString("key_current_message");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelableArrayList("key_alert_teams", this.selectedTeams);
		outState.putParcelableArrayList("key_alert_codes", this.selectedCodes);
		outState.putParcelable("key_alert_type", this.alertType);
		outState.putString("key_postfix", this.postfix);
		outState.putString("key_prefix", this.prefix);
		outState.putInt("key_channel_id", this.channelId);
		outState.putInt("key_page_id", this.pageId);
		// Saved so a snapshot taken when the picker opened survives recreation.
		outState.putString("key_current_message", this.currentMessage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read before updateCharacterCount can run.
		this.charactersRemainingFormat = this.getResources()
				.getString(R.string.characters_remaining);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_create_alert_message, container, false);

		this.messageInput = view.findViewById(R.id.editTextMessage);
		// Set before the watcher is added, so this first text does not pass through it; onResume
		// shows the first count.
		this.messageInput.setText(this.alertType.getPushMessage());

		this.audienceText = view.findViewById(R.id.textViewAudience);
		this.charactersRemainingLabel = view.findViewById(R.id.labelCharactersRemaining);

		this.messageInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A line break in the text, such as one from the Enter key, closes the keyboard.
				if (s.toString().contains("\n"))
				{
					InputMethodManager imm = (InputMethodManager)messageInput.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Strip line breaks from the message
				for(int i = s.length(); i > 0; i--)
				{
					// Walking backwards keeps the lower indices valid after each removal. Each
					// replace makes the Editable call this method again, and that pass finds no
					// line break left.
					if(s.subSequence(i-1, i).toString().equals("\n"))
						s.replace(i-1, i, "");
				}

				// Reaching exactly 100 characters closes the keyboard.
				if(s.length() == 100){
					InputMethodManager imm = (InputMethodManager)messageInput.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				}

				if (!isDetached()) {
					updateCharacterCount();
				}
			}
		});

		StringBuilder sb = new StringBuilder();

		int cnt = 0;

		// The label is set on every pass, so the last pass decides it; an empty team list leaves
		// the label as the layout has it.
		for (CheckableItem item : this.selectedTeams) {
			if (item.isChecked() == true) {
				cnt++;

				if (cnt > 1) {
					// more than one
					sb.append(", ");
					sb.append(item.getName());
				} else {
					// equal to one
					sb.append(item.getName());
				}
			}

			if (cnt == this.selectedTeams.size()) {
				this.audienceText.setText(this.getActivity().getResources()
						.getString(R.string.everyone));
			} else {
				this.audienceText.setText(sb);
			}
		}

		LinearLayout rl = view.findViewById(R.id.swipeView);

		rl.setOnTouchListener(new SwipeGestureListener(this.getActivity(),
				new SwipeGestureListener.SwipeListener() {
					@Override
					public void onSwipeLeft() {
						// The preview opens only when the audience label and the message are both
						// non-empty; otherwise a short toast names the missing part.
						if (CreateAlertMessageFragment.this.audienceText.length() > 0) {
							if (CreateAlertMessageFragment.this.messageInput.getText().length() > 0) {
								String message = CreateAlertMessageFragment.this.buildMessage();

								FragmentTransaction t = CreateAlertMessageFragment.this
										.getActivity()
										.getSupportFragmentManager()
										.beginTransaction();

								// Enter, exit, pop-enter and pop-exit animations, in that order;
								// the pop pair plays when going back.
								t.setCustomAnimations(R.anim.right_slide_in,
										R.anim.right_slide_out,
										R.anim.left_slide_out,
										R.anim.left_slide_in);

								// Kept on the back stack, so a right swipe or Back returns to this
								// screen.
								t.addToBackStack(null);

								String audience = CreateAlertMessageFragment.this.audienceText
										.getText().toString();
								String body = CreateAlertMessageFragment.this.messageInput
										.getText().toString();
								String title = CreateAlertMessageFragment.this.alertType
										.getHeadline();

								// The preview gets the raw text as body and also the expanded
								// message from buildMessage.
								Fragment preview = AlertPreviewFragment
										.newInstance(audience,
												body,
												title,
												message,
												CreateAlertMessageFragment.this.selectedTeams,
												CreateAlertMessageFragment.this.channelId,
												CreateAlertMessageFragment.this.pageId);

								t.replace(R.id.container,
										preview,
										"tag_preview");

								t.commit();
							} else {
								Toast.makeText(
										CreateAlertMessageFragment.this.getActivity(),
										CreateAlertMessageFragment.this.getResources()
												.getString(R.string.alert_all_message_empty),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(
									CreateAlertMessageFragment.this.getActivity(),
									CreateAlertMessageFragment.this.getResources()
											.getString(R.string.alert_all_no_teams_selected),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onSwipeRight() {
						// User swiped right
						CreateAlertMessageFragment.this.getActivity().onBackPressed();
					}
				}));

		TextView changeButton = view.findViewById(R.id.labelChange);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both pickers share the "multiselect" tag, so neither opens while the other is
				// showing.
				if (CreateAlertMessageFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("multiselect") == null) {
					CreateAlertMessageFragment.this.showTeamPicker();
				}
			}
		});

		this.audienceText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CreateAlertMessageFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("multiselect") == null) {
					CreateAlertMessageFragment.this.showTeamPicker();
				}
			}
		});

		TextView changeCodeButton = view
				.findViewById(R.id.buttonChangeCode);
		// With no codes there is no code picker; selectedCodes must be non-null here.
		if (this.selectedCodes.isEmpty()) {
			changeCodeButton.setVisibility(View.GONE);
		} else {
			changeCodeButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (CreateAlertMessageFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("multiselect") == null) {
								CreateAlertMessageFragment.this.showCodePicker();
							}
						}
					});
		}

		return view;
	}

	private String stripCodesFromMessage(String message){
		String out = message;

		// Comma-suffixed names go first so the separators go with them; removing bare names first
		// would leave the commas behind. With prefix "Codes", "Fire at gate Codes FR, EV" loses
		// "FR," here, then "EV", then the prefix in later passes, and trimming gives "Fire at
		// gate".
		for (ContentCode so : this.selectedCodes) {
			String regex = "(?<!\\w)([s])(?!\\w)";

			out = out
					.replaceAll(
							regex.replace("[s]", so.getShortName() + ","),
							"");
		}

		for (ContentCode so : this.selectedCodes) {
			String regex = "(?<!\\w)([s])(?!\\w)";

			out = out
					.replaceAll(
							regex.replace("[s]", so.getShortName()),
							"");
		}

		// A "..." right after a word character is not matched here, so a trailing one such as
		// "gate..." is left for the check below.
		out = out
				.replaceAll("(?<!\\w)([s])(?!\\w)"
								.replace("[s]", "\\.\\.\\."),
						"");

		out = out
				.replaceAll(
						"(?<!\\w)([s])(?!\\w)".replace("[s]",
								this.prefix),
						"");

		if(out.length() >= 3) {
			if (out.substring(out.length() - 3, out.length()).equalsIgnoreCase("...")) {
				out = out.substring(0, out.length() - 3);
			}
		}

		out = this.trimTrailingSpaces(out);

		return out;
	}

	public void onCodesSelected(ArrayList<CheckableItem> checkableItems) {
		// change texts based on the checked items
		this.currentMessage = stripCodesFromMessage(this.currentMessage);

		// Items that are not ContentCode are dropped, and the dialog's copies replace the old
		// list.
		this.selectedCodes = new ArrayList<ContentCode>();

		for (CheckableItem selectedItem : checkableItems) {
			if (selectedItem instanceof ContentCode) {
				this.selectedCodes
						.add((ContentCode) selectedItem);
			}
		}

		int cnt = 0;

		StringBuilder sb = new StringBuilder();
		sb.append(this.currentMessage);

		// Only selected codes are appended, as " Codes FR" for the first and ", EV" for each one
		// after; base "Fire at gate" becomes "Fire at gate Codes FR, EV".
		for (ContentCode item : this.selectedCodes) {
			if (item.isSelected() == true) {
				cnt++;

				if (cnt == 1) {
					// equal to one
					sb.append(" ");
					sb.append(this.prefix);
					sb.append(" ");
					sb.append(item.getShortName());
				} else {
					// more than one
					sb.append(", ");
					sb.append(item.getShortName());
				}
			}

		}

		this.messageInput.setText(sb.toString());

		// truncateMessage shortens only text longer than 100, so text of exactly 100 stays as it
		// is.
		if(this.messageInput.getText().length() >= 100){
			String msg = this.messageInput.getText().toString();

			msg = this.truncateMessage(msg, 100);

			this.messageInput.setText(msg);
		}

		// Puts the cursor after the rebuilt text.
		this.messageInput.setSelection(this.messageInput.getText().length());

		if (!this.isDetached()) {
			this.updateCharacterCount();
		}
	}

	private String truncateMessage(String msg, int chars) {
		String out = msg;

		// Searches back from chars - 3 so the "..." still fits: with chars 100 the cut is at index
		// 97 or earlier, giving at most 100 characters.
		if (chars < out.length()) {
			int sidx = chars - 3;
			int idx = out.lastIndexOf(" ", sidx);
			int idxc = out.lastIndexOf(",", sidx);

			if (idx >= 0 || idxc >= 0) {
				// When a comma sits directly before the space, as in ", ", the cut is made at the
				// comma: a ", " at 90 and 91 gives the first 90 characters plus "...", 93 in all.
				if (idxc >= 0 && idxc + 1 == idx) {
					out = out.substring(0, idxc) + "...";
				} else {
					// With no space before the limit the cut is made at the comma.
					out = out.substring(0, idx >= 0 ? idx : idxc) + "...";
				}
			} else {
				// With neither a space nor a comma, the text is cut hard at chars with no
				// ellipsis.
				out = out.substring(0, chars);
			}
		}

		return out;
	}
}
