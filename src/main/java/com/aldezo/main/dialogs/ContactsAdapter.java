/*
 * Lays out three sections in one RecyclerView, each behind a header row: personal phone contacts,
 * ICE contacts and security questions, followed by a single manage-button row. No row list is
 * stored. getItemCount and getItemViewType derive every row's kind from the three list sizes, and
 * onBindViewHolder turns a position back into a list index using the same offsets. updateData
 * swaps the lists and redraws everything, and the manage button reports through ManageListener.
 */
package com.aldezo.main.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.main.alert.SecurityQuestion;
import com.aldezo.main.alert.PhoneContact;
import com.aldezo.main.alert.IceContact;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<IceContact> iceContacts;
    private ArrayList<PhoneContact> personalContacts;
    private ArrayList<SecurityQuestion> securityQuestions;
    private Context context;
    private ManageListener listener;

    /**
     * All three lists must be non-null, since getItemCount reads their sizes directly.
     */
    public ContactsAdapter(Context context, ArrayList<PhoneContact> personalContacts, ArrayList<IceContact> iceContacts, ArrayList<SecurityQuestion> securityQuestions, ManageListener listener) {
        this.iceContacts = iceContacts;
        this.personalContacts = personalContacts;
        this.securityQuestions = securityQuestions;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1, 2 and 7 are section headers, types 3, 4 and 6 are entries, and type 5 is the
        // manage row. getItemViewType yields only these seven, so it never leads to the final
        // null.
        if (viewType == 2 || viewType == 1 || viewType == 7) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_solo_safe_contact_header, parent, false);
            return new InfoViewHolder(view);
        } else if (viewType == 4 || viewType == 3 || viewType == 6) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_solo_safe_contact, parent, false);
            return new ContactViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_solo_safe_action, parent, false);
            return new ManageViewHolder(view);
        }
        return null;
    }

    public void updateData(ArrayList<PhoneContact> personalContacts, ArrayList<IceContact> iceContacts, ArrayList<SecurityQuestion> securityQuestions) {
        this.personalContacts = personalContacts;
        this.iceContacts = iceContacts;
        this.securityQuestions = securityQuestions;
        // A full refresh is needed because a size change in one list shifts the positions of every
        // later section.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The four extra rows are the three section headers and the manage button.
        return securityQuestions.size() + iceContacts.size() + personalContacts.size() + 4;
    }

    @Override
    public int getItemViewType(int position) {
        // With P personal contacts, I ICE contacts and Q questions: 0 is the personal header, 1..P
        // are personal, P+1 is the ICE header, P+2..P+I+1 are ICE, P+I+2 is the question header,
        // then come the questions, and the last row is manage. For example, P=2, I=1, Q=1 gives 8
        // rows: 0 header, 1-2 personal, 3 header, 4 ICE, 5 header, 6 question, 7 manage.
        if (position == 0) {
            return 1;
        } else if ((position > 0 && (position < (personalContacts.size() + 1)))) {
            return 4;
        } else if (position == personalContacts.size() + 1) {
            return 2;
        } else if (position > (personalContacts.size() + 1) && (position < (iceContacts.size() + personalContacts.size() + 2))) {
            return 3;
        } else if (position == personalContacts.size() + iceContacts.size() + 2) {
            // Header tests come before the last-row test. With all lists empty (4 rows), positions
            // 1 and 2 still become headers and only 3 is the manage row.
            return 7;
        } else if (position == getItemCount() - 1) {
            return 5;
        } else {
            return 6;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            // The type is recomputed from the position because personal, ICE and question rows
            // share one holder class.
            if (getItemViewType(position) == 3) {
                // Made visible because personal rows hide the name and holders are reused across
                // types.
                viewHolder.nameView.setVisibility(View.VISIBLE);
                // The ICE index is the position minus P and the two header rows before it; in the
                // example above, position 4 gives 0.
                IceContact emergencyContact = iceContacts.get(position - 2 - personalContacts.size());
                viewHolder.nameView.setText(emergencyContact.getFullName());
                if (emergencyContact.getCustomLabel() != null) {
                    viewHolder.labelView.setText(emergencyContact.getCustomLabel());
                } else {
                    viewHolder.labelView.setText(emergencyContact.getGroupLabel());
                }
                // The label falls back from the custom label to the group label, and then to the
                // localized "other" text when the chosen label is empty.
                if (viewHolder.labelView.getText() == null || viewHolder.labelView.getText().length() == 0) {
                    viewHolder.labelView.setText(context.getString(R.string.other));
                }
                String number;
                if (emergencyContact.getExtension() != null && emergencyContact.getExtension().length() > 0) {
                    // Formats as +country (area) number, adding " | Ext. x" only when the
                    // extension is non-null and not empty. For example, country 1, area 613 and
                    // extension 12 give "+1 (613) <number> | Ext. 12".
                    number = String.format(Locale.CANADA, "+%s (%s) %s | Ext. %s", emergencyContact.getCountryCode(), emergencyContact.getAreaCode(), emergencyContact.getNumber(), emergencyContact.getExtension());
                } else {
                    number = String.format(Locale.CANADA, "+%s (%s) %s", emergencyContact.getCountryCode(), emergencyContact.getAreaCode(), emergencyContact.getNumber());
                }
                viewHolder.numberView.setText(number);
            } else if (getItemViewType(position) == 4){
                // Personal rows show no name line, only a label and a number.
                viewHolder.nameView.setVisibility(View.GONE);
                PhoneContact personalContact = personalContacts.get(position - 1);
                if (personalContact.getCustomLabel() != null) {
                    viewHolder.labelView.setText(personalContact.getCustomLabel());
                } else {
                    viewHolder.labelView.setText(personalContact.getGroupLabel());
                }
                if (viewHolder.labelView.getText() == null || viewHolder.labelView.getText().length() == 0) {
                    viewHolder.labelView.setText(context.getString(R.string.other));
                }
                String number;
                if (personalContact.getExtension() != null && personalContact.getExtension().length() > 0) {
                    number = String.format(Locale.CANADA, "+%s (%s) %s | Ext. %s", personalContact.getCountryCode(), personalContact.getAreaCode(), personalContact.getNumber(), personalContact.getExtension());
                } else {
                    number = String.format(Locale.CANADA, "+%s (%s) %s", personalContact.getCountryCode(), personalContact.getAreaCode(), personalContact.getNumber());
                }
                viewHolder.numberView.setText(number);
            } else {
                // Questions start after the three header rows and both contact lists; in the
                // example, position 6 - 3 - 2 - 1 gives index 0.
                SecurityQuestion securityQuestion = securityQuestions.get(position - (3) - personalContacts.size() - iceContacts.size());
                if (securityQuestion.getCustomLabel() != null) {
                    viewHolder.labelView.setText(securityQuestion.getCustomLabel());
                } else {
                    viewHolder.labelView.setText(securityQuestion.getGroupLabel());
                }
                if (viewHolder.labelView.getText() == null || viewHolder.labelView.getText().length() == 0) {
                    viewHolder.labelView.setText(context.getString(R.string.other));
                }
                // The name and number lines are reused to show the question and its answer.
                viewHolder.nameView.setText("Q: " + securityQuestion.getQuestion());
                viewHolder.numberView.setText("A: " + securityQuestion.getAnswer());
            }
        } else if (holder instanceof InfoViewHolder) {
            InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
            // Each header shows its section's title and rationale, and reveals the empty-section
            // block with section-specific texts when its list is empty.
            if (getItemViewType(position) == 1) {
                infoViewHolder.subtitleView.setText(context.getString(R.string.personal_contact_details));
                infoViewHolder.rationaleView.setText(context.getString(R.string.personal_contact_details_rationale));
                if (personalContacts.size() > 0) {
                    infoViewHolder.noContactsView.setVisibility(View.GONE);
                } else {
                    infoViewHolder.noContactsTextView.setText(context.getString(R.string.no_personal_contacts_found));
                    infoViewHolder.noContactsRationaleView.setText(context.getString(R.string.no_personal_contacts_found_rationale));
                    infoViewHolder.noContactsView.setVisibility(View.VISIBLE);
                }
            } else if (getItemViewType(position) == 2){
                infoViewHolder.subtitleView.setText(context.getString(R.string.ice_contact_details));
                infoViewHolder.rationaleView.setText(context.getString(R.string.ice_contact_details_rationale));
                // The top title view is hidden on the ICE and question headers.
                infoViewHolder.titleView.setVisibility(View.GONE);
                if (iceContacts.size() > 0) {
                    infoViewHolder.noContactsView.setVisibility(View.GONE);
                } else {
                    infoViewHolder.noContactsTextView.setText(context.getString(R.string.no_ice_contacts_found));
                    infoViewHolder.noContactsRationaleView.setText(context.getString(R.string.no_ice_contacts_found_rationale));
                    infoViewHolder.noContactsView.setVisibility(View.VISIBLE);
                }
            } else {
                infoViewHolder.subtitleView.setText(context.getString(R.string.security_questions));
                infoViewHolder.rationaleView.setText(context.getString(R.string.security_questions_rationale));
                infoViewHolder.titleView.setVisibility(View.GONE);
                if (securityQuestions.size() > 0) {
                    infoViewHolder.noContactsView.setVisibility(View.GONE);
                } else {
                    infoViewHolder.noContactsView.setVisibility(View.VISIBLE);
                    infoViewHolder.noContactsTextView.setText(context.getString(R.string.no_ice_security_questions_found));
                    infoViewHolder.noContactsRationaleView.setText(context.getString(R.string.no_ice_security_questions_found_rationale));
                }
            }
        } else if (holder instanceof ManageViewHolder){
            ((ManageViewHolder) holder).manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is ignored when no listener was given.
                    if (listener != null) {
                        listener.onManageClicked();
                    }
                }
            });
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView, nameView, numberView;

        private ContactViewHolder(View view) {
            super(view);
            labelView = (TextView) view.findViewById(R.id.textViewLabel);
            nameView = (TextView) view.findViewById(R.id.textViewName);
            numberView = (TextView) view.findViewById(R.id.textViewNumber);
        }

    }

    private class ManageViewHolder extends RecyclerView.ViewHolder {

        private Button manageButton;

        private ManageViewHolder(View view) {
            super(view);
            manageButton = view.findViewById(R.id.buttonManageContacts);
        }

    }

    private class InfoViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView, subtitleView, rationaleView, noContactsTextView, noContactsRationaleView;
        private View noContactsView;

        private InfoViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.textViewTitle);
            subtitleView = (TextView) view.findViewById(R.id.textViewSubtitle);
            rationaleView = (TextView) view.findViewById(R.id.textViewRationale);
            noContactsView = view.findViewById(R.id.viewNoContacts);
            noContactsTextView = (TextView) view.findViewById(R.id.textViewNoContacts);
            noContactsRationaleView = (TextView) view.findViewById(R.id.textViewNoContactsRationale);
        }

    }

    /**
     * Told when the manage-button row is tapped.
     */
    public interface ManageListener {

        void onManageClicked();

    }

}
