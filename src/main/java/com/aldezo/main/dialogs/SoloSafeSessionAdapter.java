/*
 * Shows a list of sessions in a RecyclerView, one row per session with the building name,
 * formatted duration, end date and a combined floor, room and description line. The adapter keeps
 * the list reference it is given, so its row count follows that list. onCreateViewHolder always
 * builds a SessionViewHolder, which onBindViewHolder relies on when it casts. Once enableHighlight
 * has been called, the first row gets a colored background and every other row is reset to none.
 */
package com.aldezo.main.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldezo.ucemergency.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SoloSafeSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context                         context;
    private ArrayList<Session>              sessions;
    private boolean                         highlightEnabled;

    public SoloSafeSessionAdapter(Context context, ArrayList<Session> sessions) {
        highlightEnabled = false;
        this.context = context;
        this.sessions = sessions;
    }

    @Override
    public long getItemId (int position) {
        // Uses the session id as the stable id, so two sessions with the same id share an
        // id.
        return sessions.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params are taken from it.
        View view = inflater.inflate(R.layout.listitem_solo_safe_session, viewGroup, false);

        return new SessionViewHolder(view);
    }

    /**
     * Highlighting cannot be turned off again, and it applies only to rows bound after this call.
     */
    public void enableHighlight() {
        highlightEnabled = true;
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Session session = sessions.get(position);
        SessionViewHolder vh = (SessionViewHolder)viewHolder;

        vh.locationText.setText(session.getBuilding().getName());
        vh.durationText.setText(Session.formatDuration(session));
        if (session.getEndTime() != null) {
            // A formatter is built on each bind with a fixed Canadian locale, so the month
            // abbreviation does not follow the device language.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.CANADA);
            vh.dateText.setText(format.format(session.getEndTime()));
        } else {
            // Sessions with no end time show the literal text "unknown".
            vh.dateText.setText("unknown");
        }

        // Joins the non-empty parts with " | ", for example "Floor: 2 | Room: 101 | B"; the description
        // has no label.
        String locationDesc = "";
        if (session.getFloor() != null && session.getFloor().length() > 0) {
            locationDesc = context.getString(R.string.floor) + ": " +  session.getFloor();
        }

        if(session.getRoom() != null && session.getRoom().length() > 0) {
            // A separator is added only when text already precedes it, so with no floor the line
            // starts with the room, for example "Room: 4 | B", never with " | ".
            if (locationDesc.length() > 0) {
                locationDesc += " | ";
            }

            locationDesc += context.getString(R.string.room) + ": " +  session.getRoom();
        }

        if(session.getDescription() != null && session.getDescription().length() > 0) {
            if (locationDesc.length() > 0) {
                locationDesc += " | ";
            }

            locationDesc += session.getDescription();
        }

        if (highlightEnabled && position == 0) {
            vh.background.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.re_color_work_alone_session_resolved_cell_background));
        } else {
            // Rows are recycled, so each non-highlighted row is reset to color 0 (transparent);
            // otherwise a view last bound at position 0 would keep the highlight elsewhere.
            vh.background.setBackgroundColor(0);
        }

        vh.locationDescriptionText.setText(locationDesc);
    }


    /**
     * Looks up the five child views once per inflated row so binding does not search the view
     * hierarchy again.
     */
    private class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView    dateText;
        private TextView    durationText;
        private TextView    locationText;
        private TextView    locationDescriptionText;
        private View        background;

        private SessionViewHolder(View itemView) {
            super(itemView);

            dateText = (TextView)itemView.findViewById(R.id.textViewDate);
            durationText = (TextView)itemView.findViewById(R.id.textViewDuration);
            locationText = (TextView)itemView.findViewById(R.id.textViewLocation);
            locationDescriptionText = (TextView)itemView.findViewById(R.id.textViewLocationDescription);
            background = itemView.findViewById(R.id.background);
        }
    }
}
