/*
 * Shows a read-only preview of an alert's message and audience, and starts AlertAllIntentService
 * to send it once the user confirms. The alert values come from the argument bundle built by
 * newInstance, then saved instance state replaces them when present, and onSaveInstanceState
 * writes the same keys back. A left swipe opens a confirmation dialog tagged "dialog_confirmation"
 * and a right swipe acts as Back. sendAlert closes that dialog, keeps only the enabled teams and
 * packs everything into a service intent, unless the service reports itself busy.
 */
package com.aldezo.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.main.alert.Team;
import com.aldezo.main.dialog.ConfirmDialogFragment;
import com.aldezo.main.util.SwipeGestureListener;
import com.aldezo.main.services.AlertAllIntentService;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class AlertPreviewFragment extends BaseFragment {
    /**
     * Holds every team, enabled or not; the list is filtered only when the alert is sent.
     */
    private ArrayList<Team> alertTeams;

    /**
     * A value of -1 means "not set": sendAlert adds the channel and page extras only when both ids
     * are zero or more.
     */
    int channelId = -1;
    String audience;
    String message;
    String blockTitle;
    String blockContent;
    int pageId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            blockTitle = getArguments().getString("key_block_title");
            blockContent = getArguments().getString("key_block_content");
            message = getArguments().getString("key_message");
            audience = getArguments().getString("key_audience");
            alertTeams = getArguments().getParcelableArrayList("key_alert_teams");
            channelId = getArguments().getInt("key_channel_id");
            pageId = getArguments().getInt("key_page_id");
        }

        // Saved state is read after the arguments, so after recreation the saved copies win over
        // the original arguments.
        if(savedInstanceState != null) {
            blockTitle = savedInstanceState.getString("key_block_title");
            blockContent = savedInstanceState.getString("key_block_content");
            message = savedInstanceState.getString("key_message");
            audience = savedInstanceState.getString("key_audience");
            alertTeams = savedInstanceState.getParcelableArrayList("key_alert_teams");
            channelId = savedInstanceState.getInt("key_channel_id");
            pageId = savedInstanceState.getInt("key_page_id");
        }

        // Create view
        View view = inflater.inflate(R.layout.fragment_preview_alert, container, false);

        // Alert fields
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        TextView textViewAudience = view.findViewById(R.id.textViewAudience);

        // Set alert fields
        textViewMessage.setText(message);
        textViewAudience.setText(audience);

        LinearLayout swipeView = view.findViewById(R.id.swipeView);
        swipeView.setOnTouchListener(new SwipeGestureListener(getActivity(), new SwipeGestureListener.SwipeListener() {
            @Override
            public void onSwipeLeft() {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The dialog uses literal "Cancel" and "Yes" labels and cannot be dismissed by
                // tapping outside or Back, so the user must pick a button.
                DialogFragment dialogFragment = ConfirmDialogFragment.newInstance(getResources().getString(R.string.send_confirmation_title),
                        getResources().getString(R.string.send_confirmation_message),
                        "Cancel",
                        "Yes");
                dialogFragment.setCancelable(false);
                // sendAlert finds the dialog again by this tag to close it.
                dialogFragment.show(fm, "dialog_confirmation");
            }

            @Override
            public void onSwipeRight() {
                getActivity().onBackPressed();
            }
        }));

        return view;
    }

    /**
     * Create a new instance of this fragment
     * @param message Alert message
     * @return Instance of AlertPreviewFragment
     */
    public static Fragment newInstance(String audience, String message, String blockTitle, String blockContent, ArrayList<Team> alertTeams, int channelId, int pageId) {
        Fragment fragment = new AlertPreviewFragment();

        // Store arguments
        Bundle args = new Bundle();
        args.putString("key_block_content", blockContent);
        args.putString("key_block_title", blockTitle);
        args.putString("key_audience", audience);
        args.putString("key_message", message);
        args.putParcelableArrayList("key_alert_teams", alertTeams);
        args.putInt("key_channel_id", channelId);
        args.putInt("key_page_id", pageId);
        // These keys must match the ones onCreateView reads; a key missing from the bundle would
        // come back as null or 0.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_block_title", blockTitle);
        outState.putString("key_block_content", blockContent);
        outState.putParcelableArrayList("key_alert_teams", alertTeams);
        outState.putString("key_audience", audience);
        outState.putString("key_message", message);
        outState.putInt("key_channel_id", channelId);
        outState.putInt("key_page_id", pageId);
    }

    public void cancelPreview() {
        dismissDialog();
    }

    /**
     * Sends the alert to the enabled teams
     */
    public void sendAlert() {
        // Cancel the confirmation dialog
        DialogFragment f = ((ConfirmDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("dialog_confirmation"));
        if(f != null) {
            f.getDialog().dismiss();
        }

        // While the service is busy nothing is sent and no message is shown, but the confirmation
        // dialog above is still closed.
        if(!AlertAllIntentService.busy) {
            // Get enabled teams only
            ArrayList<Team> teams = new ArrayList<>();
            // For teams A (enabled), B (disabled) and C (enabled), the intent carries [A, C].
            for (Team choice : alertTeams) {
                if(choice.isEnabled()) {
                    teams.add(choice);
                }
            }

            // Start intent service which will send the alert
            Intent intent = new Intent(getActivity(), AlertAllIntentService.class);
            intent.putExtra("key_type", 66);
            intent.putExtra("key_alert_teams", teams);

            // The "Other / Custom" choice is matched ignoring case and sent as an empty title; the
            // field itself is overwritten, so any later send also uses "".
            if(blockTitle.equalsIgnoreCase("Other / Custom")) {
                blockTitle = "";
            }

            // The extra names differ from the bundle keys: the message goes out as
            // "key_push_message" and the block content as "key_block_message".
            intent.putExtra("key_block_title", blockTitle);
            intent.putExtra("key_push_message", message);
            intent.putExtra("key_block_message", blockContent);

            // With channelId 3 and pageId -1 neither extra is added; the page id goes under
            // "page_id", without the "key_" prefix the other extras use.
            if(channelId >= 0 && pageId >= 0) {
                intent.putExtra("key_channel_id", channelId);
                intent.putExtra("page_id", pageId);
            }

            getActivity().startService(intent);

            // The "sending" message is shown right after the service start is requested, not when
            // sending finishes.
            showMessageDialog(getString(R.string.sending_alert));
        }
    }

    public void dismissPreview() {
        dismissDialog();
    }
}
