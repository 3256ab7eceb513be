/*
 * Builds and runs the agent profile form from the locally stored profile groups, field
 * definitions, labels and saved values, and sends the edited profile to the server.
 * buildFormContainer creates one vertical block per group, and createFieldRow creates each
 * numbered row of label and inputs, registering every input in inputFields and each row's label
 * choice in labelSelections. Date and list inputs open picker dialogs whose results come back
 * through this activity's listener methods, which write into the field held in activeDateField or
 * pendingListField. Saving validates every input, then runs SaveProfileTask, which reads the
 * values and labels back out of the views, posts them and replaces the local copies. The static
 * isFormValid checks the stored values without any views.
 */
package com.aldezo.main.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aldezo.main.alert.FieldDef;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.FontStyle;
import com.aldezo.main.alert.Group;
import com.aldezo.main.alert.Label;
import com.aldezo.main.alert.ListDef;
import com.aldezo.main.alert.ListItem;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.customviews.ValidatedEditText;
import com.aldezo.main.customviews.TypefaceButton;
import com.aldezo.main.customviews.TypefaceEditText;
import com.aldezo.main.customviews.TypefaceTextView;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.dialog.DatePickerFragment;
import com.aldezo.main.dialog.MultiChoiceDialogFragment;
import com.aldezo.main.dialog.MultiChoiceDialogFragment.CheckableItem;
import com.aldezo.main.dialog.SingleChoiceDialogFragment;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.ucemergency.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the picker and choice listeners so dialog results return here; the dialogs only
 * report a value, and the activity decides which field gets it from the field it remembered when
 * opening the dialog.
 */
public class ActivityAgentProfile extends BaseActivity implements DatePickerDialog.OnDateSetListener, DatePickerFragment.DateClearListener, MultiChoiceDialogFragment.MultiChoiceListener, SingleChoiceDialogFragment.SingleChoiceListener {

    /**
     * Receives the built form in onPostCreate.
     */
    private LinearLayout rootLayout;
    /**
     * For each group it holds a vertical layout tagged with the group id, whose child 0 is the
     * group header and whose later children are rows numbered from 1, followed by that group's
     * add-new view unless the group is full.
     */
    private ViewGroup formContainer;
    /**
     * Maps a group id to a list indexed by row number minus one; each entry is the index chosen in
     * that row's label array, where the last index means a custom label.
     */
    SparseArrayCompat<ArrayList<Integer>> labelSelections;
    /**
     * Read from the launching intent; when true, back leads to LogoutTask and a successful save
     * moves on to the next setup screen.
     */
    private boolean userNotLoggedIn = false;
    /**
     * The last date picker shown, kept so the callbacks can ask whether the user cleared the date.
     */
    private DatePickerFragment datePickerFragment;
    /**
     * Every input made by createFieldRow in creation order; rows removed through the delete menu
     * are taken out again, and validation and saving read from this list.
     */
    private ArrayList<ValidatedEditText> inputFields;
    /**
     * The date input that the next onDateSet or onClear writes to; set each time a date picker is
     * opened.
     */
    private TypefaceEditText activeDateField;
    /**
     * The list input whose choice dialog is open; the onConfirm callbacks fill it and then reset
     * this to null.
     */
    private ValidatedEditText pendingListField = null;

    @Override
    public void onBackPressed() {
        // Goes through handleBackOrExit so the back key, the discard action and the home arrow all
        // behave the same.
        handleBackOrExit();
    }

    /**
     * For a user who is not logged in, starts LogoutTask instead of just closing the screen.
     */
    private void handleBackOrExit() {
        if (userNotLoggedIn) {
            new LogoutTask().execute();
        }
        else {
            finish();
        }
    }

    /**
     * Posts the profile to the server and, only if both calls succeed, replaces the local profile
     * values and custom labels; the Boolean result chooses between navigating on and showing an
     * error toast.
     */
    private class SaveProfileTask extends AsyncTask<String, Void, Boolean> {

        MaterialDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled or dismissed by touch and shows an indeterminate
            // spinner, so the form is blocked until onPostExecute dismisses it.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityAgentProfile.this);
            builder.title(R.string.updating_profile);
            builder.content(R.string.please_wait);
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.progress(true, 0);
            progressDialog = builder.show();
        }

        @Override
        protected Boolean doInBackground(String... postData) {

            // The writable database is opened here so the local replacement below runs inside one
            // transaction on it.
            ContentDatabaseHelper db = ContentDatabaseHelper.getInstance(ActivityAgentProfile.this);
            SQLiteDatabase database = db.getWritableDatabase();
            try {
                // call api to save
                SynchronizedIntList errors = new SynchronizedIntList();
                // The values and labels are read from the form views; collectFieldValues leaves
                // out hidden and empty inputs, so only filled fields are sent.
                FieldValue[] values = collectFieldValues();
                ArrayList<Label> labels = collectLabelSelections();

                // The finally block ends this transaction on every path, including the early false
                // return and exceptions.
                database.beginTransaction();
                // api calls to save field values and label selection
                JSONObject result = ApiClient.getInstance(ActivityAgentProfile.this).setFieldValues(values, errors);
                // Both calls add to the same errors list, so an error from either one fails the
                // whole save.
                JSONObject response = ApiClient.getInstance(ActivityAgentProfile.this).setFieldGroupCustomLabels(labels.toArray(new Label[labels.size()]), errors);

                // Success needs a response from both calls and no collected errors; otherwise
                // nothing local is changed and the method returns false.
                if (result != null && response != null && !errors.isNotEmpty()) {

                    // delete values and custom labels locally
                    ContentDatabaseHelper.getInstance(ActivityAgentProfile.this).deleteProfileValues();
                    // Deleting all stored values and labels first means the local copy ends up as
                    // exactly the set just sent, with removed rows gone too.
                    ContentDatabaseHelper.getInstance(ActivityAgentProfile.this).deleteCustomLabels();

                    // save custom labels locally
                    for (Label label : labels) {
                        ContentDatabaseHelper.getInstance(ActivityAgentProfile.this).saveProfileCustomLabel(label);
                    }

                    // save values locally
                    for (FieldValue value : values) {
                        ContentDatabaseHelper.getInstance(ActivityAgentProfile.this).saveProfileValue(value);
                    }

                    // Only this branch marks the transaction successful; the false return and any
                    // exception end it unmarked.
                    database.setTransactionSuccessful();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs after the return value is chosen, so the transaction is closed before
                // onPostExecute runs.
                database.endTransaction();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before any navigation or toast.
            if (progressDialog != null)
                progressDialog.dismiss();

            // doInBackground returns true or false on every path, so unboxing here does not meet a
            // null.
            if (result) {
                // Records that a profile was saved, whichever branch follows.
                AppPreferences.putBoolean(ActivityAgentProfile.this, "has_profile", true);

                // go to main or disclaimer
                if (userNotLoggedIn) {
                    Intent intent = null;

                    // The server's disclaimer setting is checked before the app terms, and only
                    // when neither applies is the agent marked active and sent to the main screen.
                    if (AppPreferences.getServerSettings(ActivityAgentProfile.this).getBoolean("disclaimer.show", false)) {
                        intent = new Intent(ActivityAgentProfile.this, ActivityDisclaimer.class);
                    } else if (AppPreferences.shouldShowAppTerms(ActivityAgentProfile.this)) {
                        intent = new Intent(ActivityAgentProfile.this, ActivityDisclaimer.class);
                        intent.putExtra("key_setup_for_terms", true);
                    } else {
                        AppPreferences.putBoolean(ActivityAgentProfile.this, "agent_active", true);
                        intent = new Intent(ActivityAgentProfile.this, ActivityMain.class);
                    }
                    startActivity(intent);
                    // Closing the form means back on the next screen does not return to it.
                    finish();
                } else {
                    // userNotLoggedIn is false in this branch, so handleBackOrExit simply finishes
                    // the activity.
                    onBackPressed(); // finish
                }
            } else
                Toast.makeText(ActivityAgentProfile.this, getString(R.string.save_profile_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the whole form: for each stored group, a header, the stored rows, and an add-new
     * button unless the group's row limit is reached. The container starts hidden and is shown and
     * attached in onPostCreate.
     */
    private ViewGroup buildFormContainer() {
        final ViewGroup container = new LinearLayout(this);
        ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
        container.setVisibility(View.GONE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(p);

        // Groups are laid out in the order this call returns them.
        List<Group> groups = ContentDatabaseHelper.getInstance(this).getProfileGroups();
        for (final Group group : groups) {
            final LinearLayout groupLayout = new LinearLayout(this);
            groupLayout.setOrientation(LinearLayout.VERTICAL);
            // The tag lets the add-new click find this block again among the container's children.
            groupLayout.setTag(group.getGroupId()); // tag group
            View headerView = getLayoutInflater().inflate(R.layout.profile_group_header, null);
            TextView groupHeader = (TextView) headerView.findViewById(R.id.textViewHeader);
            groupHeader.setText(group.getName());
            groupLayout.addView(headerView);

            // Created empty before the rows, because each createFieldRow call inserts that row's
            // label index into this list.
            labelSelections.put(group.getGroupId(), new ArrayList<Integer>());

            // The do-while always makes row 1, even when nothing is stored; it then keeps adding
            // rows while the next order number has stored values, leaving i one past the last row
            // built.
            int i = 1;
            do {
                View itemView = createFieldRow(i, group, container);
                groupLayout.addView(itemView);
                i++;
            } while (ContentDatabaseHelper.getInstance(this).countProfileValues(group.getGroupId(), i) != 0); // loops through values

            container.addView(groupLayout);

            // A limit of 0 puts no cap here. With limit 2 and two stored rows, i is 3 and 2 < 3 is
            // true, so no add-new button is added for that group.
            if (group.getLimit() != 0 && group.getLimit() < i) {
                continue;
            }

            // The add-new view goes into the form container after the group block, not inside it.
            View addNewView = getLayoutInflater().inflate(R.layout.profile_add_new, null);
            final Button addNewButton = (TypefaceButton) addNewView.findViewById(R.id.typefaceTextViewAddNew);
            addNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get group
                    int groupNumber = (Integer) groupLayout.getTag();
                    // Scans the form for the LinearLayout whose tag equals this group's id, which
                    // is the groupLayout made above.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        final View childView = container.getChildAt(i);
                        if (childView instanceof LinearLayout) {
                            if ((Integer) childView.getTag() == groupNumber) {

                                final LinearLayout groupView = (LinearLayout) childView;
                                // The child count includes the header, so with limit 3 a header
                                // plus three rows gives 4 > 3 and only the toast appears.
                                if (group.getLimit() != 0 && groupView.getChildCount() > group.getLimit()) {
                                    Toast.makeText(ActivityAgentProfile.this, getString(R.string.maximum_items_allowed_is) + " " + group.getLimit(), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The new row is assumed to be as tall as the group's first
                                    // row, and the block grows by that much.
                                    int initialHeight = groupView.getChildAt(1).getHeight();
                                    // create new fields
                                    final View newRow = createFieldRow(groupView.getChildCount(), group, container);
                                    newRow.setAnimation(AnimationUtils.loadAnimation(ActivityAgentProfile.this, android.R.anim.fade_in));
                                    // The row is added only when the expand animation ends, and
                                    // its fade-in animation is set just before.
                                    animateExpandAndAddView(groupView, initialHeight, newRow);
                                }
                            }
                        }
                    }
                }
            });

            // Reached only when the group has no limit or has room left.
            container.addView(addNewView);
        }

        // Runs once all groups exist, so each group's delete button reflects its starting row
        // count.
        updateDeleteButtons(container);

        return container;
    }

    /**
     * Builds row number (1-based) for a group: a label header with delete and edit icons, then one
     * input per field definition separated by dividers, each input filled from the stored value
     * for that field and row. Every input is added to inputFields, and the row's label index is
     * inserted into labelSelections at number minus one. viewGroup is the form container later
     * passed to updateDeleteButtons.
     */
    private View createFieldRow(int number, Group group, final ViewGroup viewGroup) {
        float paddingVerticalPx = getResources().getDimension(R.dimen.re_input_layout_container_profile_vertical);
        float paddingHorizontalPx = getResources().getDimension(R.dimen.re_input_layout_container_margin_horizontal);

        LinearLayout rowContainer = new LinearLayout(this);
        rowContainer.setPadding((int) paddingHorizontalPx, (int) paddingVerticalPx, (int) paddingHorizontalPx, (int) paddingVerticalPx);

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rowLayout.setBackgroundResource(R.drawable.re_input_background);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        rowContainer.addView(rowLayout);

        // outer container adds padding, inner layout draws the border around all items

        // fetch labels
        final List<Label> labels = ContentDatabaseHelper.getInstance(this).getProfileLabels(group.getGroupId());
        // add label item
        View labelView = getLayoutInflater().inflate(R.layout.profile_header, null);
        // The tag marks this view as the row's label, which is how collectLabelSelections finds it
        // and reads its group id.
        labelView.setTag(group.getGroupId()); // tag with the group number

        final ImageButton deleteButton = (ImageButton) labelView.findViewById(R.id.imageViewDelete);
        final ImageView editButton = (ImageView) labelView.findViewById(R.id.imageViewEdit);
        // The listener holds the padded outer row, which is the view removed on delete.
        deleteButton.setOnClickListener(new ItemMenuClickListener(this, deleteButton, rowContainer, viewGroup));

        final TypefaceTextView headerLabel = (TypefaceTextView) labelView.findViewById(R.id.textViewLabel);

        // get a custom label that is stored locally
        Label customLabel = ContentDatabaseHelper.getInstance(this).getCustomLabel(group.getGroupId(), number);
        // A locally stored custom label wins; without one, the label falls back by position.
        if (customLabel == null) {
            // if no labels and limit is set to 1, hide labels

            if (labels.isEmpty() && group.getLimit() == 1) {
                labelView.setVisibility(View.GONE);
            }

            // A row past the end of the label list uses the last label: with labels Home and Work,
            // row 3 shows Work, and row 2 uses index number - 1 to show Work as well. With no
            // labels at all the Other text is used.
            if (labels.size() < number) {
                // use last one
                if (labels.size() > 0) {
                    headerLabel.setText(labels.get(labels.size() - 1).getValue());
                } else {
                    headerLabel.setText(getString(R.string.other));
                }
            }
            else if (labels.size() > 0) {
                // use current
                headerLabel.setText(labels.get(number - 1).getValue());
            } else {
                headerLabel.setText(getString(R.string.other));
            }
        }
        else {
            // if empty label, get last one
            if (customLabel.getValue().equalsIgnoreCase("")) {

                // A stored custom label with empty text falls back to the last defined label, or
                // to Other.
                if (labels.size() > 0) {
                    headerLabel.setText(labels.get(labels.size() - 1).getValue());
                } else {
                    headerLabel.setText(getString(R.string.other));
                }
            }
            else {
                // set label
                headerLabel.setText(customLabel.getValue());
            }
        }

        // Groups limited to one row never show a label header.
        if (group.getLimit() == 1) {
            labelView.setVisibility(View.GONE);
        }

        // refers to array index to set labels
        String[] labelArr = new String[labels.size() + 1]; // plus custom
        // Label names go in uppercase, and one extra slot at the end holds the Custom entry.
        boolean labelFound = false;
        for (int i = 0; i < labels.size(); i++) {
            labelArr[i] = labels.get(i).getValue().toUpperCase();
            if (labels.get(i).getValue().equalsIgnoreCase(headerLabel.getText().toString())) {
                // The match ignores case, so a stored uppercase label still maps to its index;
                // this inserts at number - 1, so it expects the list to hold number - 1 entries
                // already.
                labelSelections.get(group.getGroupId()).add(number - 1, i);
                labelFound = true;
            }
        }

        // manually add custom label
        labelArr[labelArr.length - 1] = getString(R.string.custom);

        if (!labelFound) {
            // A label that matches none of the defined names is recorded as the Custom index: with
            // labels Home and Work, a header reading Cottage stores index 2.
            labelSelections.get(group.getGroupId()).add(number - 1, labelArr.length - 1);
        }

        // labelId is the row's position in labelSelections, one less than the row number.
        final int labelId = number - 1;
        final int groupId = group.getGroupId();
        final TypefaceTextView labelTextView = headerLabel;

        // only allow if labels and pencil are visible
        if (labelTextView.getVisibility() == View.VISIBLE && editButton.getVisibility() == View.VISIBLE) {
            // The picker is attached only when the inflated layout shows both the label text and
            // the edit pencil.
            labelView.setOnClickListener(new LabelPickerClickListener(this, labelArr,  groupId, labelId, labelTextView)); // labels
        }

        rowLayout.addView(labelView);

        // add fields
        final List<FieldDef> fields = ContentDatabaseHelper.getInstance(this).getProfileFields(group.getGroupId());
        int index = 0;
        for (FieldDef def : fields) {
            // new layout params for each field
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(6, 6, 6, 6);
            // Each case builds a ValidatedEditText for the field definition and gives it the row
            // number as its order, which collectFieldValues sends with the value.
            switch (def.getType()) {
                case STRING:
                    final ValidatedEditText fText = new ValidatedEditText(this, def);
                    // Plain text input with sentence capitals and no suggestions.
                    fText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    fText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.re_input_field_text_size));
                    fText.setCustomTypeface(FontStyle.NORMAL);
                    fText.setLayoutParams(layoutParams);
                    fText.setFocusable(true);

                    // set order
                    fText.setOrder(number);
                    // Registered before the value is set, so the input is validated and saved even
                    // if it stays empty.
                    inputFields.add(fText);

                    // The stored value for this field and row, or null when none is stored.
                    String value = ContentDatabaseHelper.getInstance(this).getProfileValue(def.getFieldId(), number);
                    // A list id of 0 marks a plain text field; any other id turns the input into a
                    // picker over that list's items.
                    if (!(def.getListId() == 0)) {
                        // set as list
                        final ListDef list = ContentDatabaseHelper.getInstance(this).getProfileList(def.getListId());
                        final ArrayList<ListItem> listItems = ContentDatabaseHelper.getInstance(this).getProfileListItems(list.getListId());

                        List<String> selectedIds = new ArrayList<>();
                        if (value != null) {
                            // A stored value such as "3,7" marks the items with ids 3 and 7 as
                            // checked, and the field shows their labels joined by a comma and a
                            // space.
                            selectedIds = Arrays.asList(value.split(","));
                        }

                        ArrayList<String> selectedLabels = new ArrayList<>();
                        for (ListItem listItem : listItems) {
                            if (selectedIds.contains(Integer.toString(listItem.getItemId()))) {
                                listItem.setChecked(true);
                                selectedLabels.add(listItem.getLabel());
                            }
                        }

                        // set text
                        fText.setText(TextUtils.join(", ", selectedLabels));
                        // set list items
                        fText.setListItems(listItems);
                        // Getting focus by any route opens the single or multiple choice dialog
                        // for this list.
                        fText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {

                                if (hasFocus) {
                                    // The list's selection mode picks the dialog: single choice
                                    // gets item names and the current text, anything else gets a
                                    // multi-choice list.
                                    if (list.getSelection() == ListDef.Selection.valueOf("single")) {
                                        ArrayList<String> items = new ArrayList<>();
                                        for (ListItem item : fText.getListItems()) {
                                            items.add(item.getName());
                                        }
                                        SingleChoiceDialogFragment df = SingleChoiceDialogFragment.newInstance(fText.getText().toString(), items, list.getName());
                                        df.show(getSupportFragmentManager(), null);
                                    } else {
                                        ArrayList<CheckableItem> items = new ArrayList<>();
                                        for (ListItem item : fText.getListItems()) {
                                            try {
                                                // The dialog works on clones, so the field's own
                                                // items change only when onConfirm hands the edited
                                                // copies back.
                                                items.add((ListItem)item.clone());
                                            } catch (CloneNotSupportedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        MultiChoiceDialogFragment df = MultiChoiceDialogFragment.newInstance(items, list.getName());
                                        df.show(getSupportFragmentManager(), null);
                                    }

                                    // Remembered after the dialog is shown; the choice arrives
                                    // later through one of the onConfirm methods, which clear it
                                    // again.
                                    pendingListField = fText;
                                }
                            }

                        });

                        // Tapping opens the same dialog as gaining focus.
                        fText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {

                                    if (list.getSelection() == ListDef.Selection.valueOf("single")) {
                                        ArrayList<String> items = new ArrayList<>();
                                        for (ListItem item : fText.getListItems()) {
                                            items.add(item.getName());
                                        }
                                        SingleChoiceDialogFragment df = SingleChoiceDialogFragment.newInstance(fText.getText().toString(), items, list.getName());
                                        df.show(getSupportFragmentManager(), null);
                                    } else {
                                        ArrayList<CheckableItem> items = new ArrayList<>();
                                        for (ListItem item : fText.getListItems()) {
                                            try {
                                                items.add((ListItem)item.clone());
                                            } catch (CloneNotSupportedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        MultiChoiceDialogFragment df = MultiChoiceDialogFragment.newInstance(items, list.getName());
                                        df.show(getSupportFragmentManager(), null);
                                    }

                                    pendingListField = fText;
                                }
                                // Returning true consumes every touch, so the EditText's own touch
                                // handling, such as placing the cursor, does not run on this
                                // field.
                                return true;
                            }
                        });
                    } else {
                        // set text
                        fText.setText(value);
                    }
                    rowLayout.addView(fText);
                    break;
                case EMAIL:
                    // Email input with the email keyboard variation; a missing stored value leaves
                    // it empty.
                    ValidatedEditText fEmail = new ValidatedEditText(this, def);
                    fEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    fEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.re_input_field_text_size));
                    fEmail.setCustomTypeface(FontStyle.NORMAL);
                    fEmail.setLayoutParams(layoutParams);
                    fEmail.setOrder(number);
                    inputFields.add(fEmail);
                    try {
                        fEmail.setText(ContentDatabaseHelper.getInstance(this).getProfileValue(def.getFieldId(), number));
                    } catch (NullPointerException e) {
                        fEmail.setText("");
                    }
                    rowLayout.addView(fEmail);
                    break;
                case INTEGER:
                    // Numeric keyboard; this input is added to the row before its size and layout
                    // settings are applied.
                    ValidatedEditText fNumber = new ValidatedEditText(this, def);
                    fNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                    rowLayout.addView(fNumber);
                    fNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.re_input_field_text_size));
                    fNumber.setCustomTypeface(FontStyle.NORMAL);
                    fNumber.setLayoutParams(layoutParams);
                    fNumber.setOrder(number);
                    inputFields.add(fNumber);
                    try {
                        fNumber.setText(ContentDatabaseHelper.getInstance(this).getProfileValue(def.getFieldId(), number));
                    } catch (NullPointerException e) {
                        fNumber.setText("");
                    }
                    break;
                case DATE:
                    // Date input shown in month-name form and edited only through the date picker.
                    final ValidatedEditText fDate = new ValidatedEditText(this, def);
                    fDate.setInputType(InputType.TYPE_CLASS_DATETIME);
                    fDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.re_input_field_text_size));
                    fDate.setCustomTypeface(FontStyle.NORMAL);
                    fDate.setLayoutParams(layoutParams);

                    // set order
                    fDate.setOrder(number);
                    inputFields.add(fDate);

                    String dateText = ContentDatabaseHelper.getInstance(this).getProfileValue(def.getFieldId(), number);

                    // A stored date is converted from its stored form into the displayed
                    // month-name form; no stored date leaves the field empty.
                    if (dateText != null && dateText.length() > 0) {
                        try {
                            fDate.setText(DateFormatter.toMonthNameDate(dateText));
                        } catch (NullPointerException e) {
                            fDate.setText("");
                        }
                    }
                    else {
                        fDate.setText("");
                    }

                    // On focus, this input becomes the target of the picker result, and the picker
                    // opens on the shown date or on today.
                    fDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {

                                // set active field
                                activeDateField = fDate;

                                // show date picker
                                Calendar c;

                                try {
                                    // The displayed text is parsed with the yyyy-MMM-dd format it
                                    // is shown in. If that fails, the picker opens on today's date.
                                    java.util.Date date = DateFormatter.monthNameDateFormat.parse(fDate.getText().toString());
                                    c = Calendar.getInstance();
                                    c.setTime(date);
                                } catch (Exception e) {
                                    c = Calendar.getInstance();
                                }

                                // The picker is kept in datePickerFragment so onDateSet and
                                // onClear can ask whether it was cleared.
                                DatePickerFragment df = DatePickerFragment.newInstance(c);
                                datePickerFragment = df;
                                // Not cancellable, so the picker closes only through its own set
                                // or clear actions.
                                df.setCancelable(false);
                                df.setListener(ActivityAgentProfile.this);
                                df.show(getSupportFragmentManager(), null);
                            }
                        }
                    });

                    // A finished tap opens the same picker as gaining focus; returning true
                    // consumes the touch.
                    fDate.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {

                                // set active field
                                activeDateField = fDate;

                                // show date picker
                                Calendar c;

                                try {
                                    java.util.Date date = DateFormatter.monthNameDateFormat.parse(fDate.getText().toString());
                                    c = Calendar.getInstance();
                                    c.setTime(date);
                                } catch (Exception e) {
                                    c = Calendar.getInstance();
                                }

                                DatePickerFragment df = DatePickerFragment.newInstance(c);
                                datePickerFragment = df;
                                df.setCancelable(false);
                                df.setListener(ActivityAgentProfile.this);
                                df.show(getSupportFragmentManager(), null);
                            }

                            return true;
                        }
                    });

                    rowLayout.addView(fDate);
                    break;
                case DATE_OF_BIRTH:
                    // Birth date input; it works like the date case except for the picker's
                    // starting date.
                    final ValidatedEditText fDate_Birth = new ValidatedEditText(this, def);
                    fDate_Birth.setInputType(InputType.TYPE_CLASS_DATETIME);
                    fDate_Birth.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.re_input_field_text_size));
                    fDate_Birth.setCustomTypeface(FontStyle.NORMAL);
                    fDate_Birth.setLayoutParams(layoutParams);

                    // set order
                    fDate_Birth.setOrder(number);
                    inputFields.add(fDate_Birth);

                    String dateTextBirth = ContentDatabaseHelper.getInstance(this).getProfileValue(def.getFieldId(), number);
                    if (dateTextBirth != null && dateTextBirth.length() > 0) {
                        try {
                            fDate_Birth.setText(DateFormatter.toMonthNameDate(dateTextBirth));
                        } catch (NullPointerException e) {
                            fDate_Birth.setText("");
                        }
                    }
                    else {
                        fDate_Birth.setText("");
                    }

                    // deal with birth date
                    fDate_Birth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {

                                activeDateField = fDate_Birth;
                                // set default date 18 years ago
                                Calendar c = Calendar.getInstance();

                                // An existing birth date is converted to ISO form and split on
                                // dashes, and the month minus one is set because Calendar months
                                // start at 0, so "03" becomes MONTH 2. If parsing fails, the
                                // picker opens on today.
                                if (fDate_Birth.getText().length() > 0) {
                                    try {
                                        String dateIso = DateFormatter.toIsoDate(fDate_Birth.getText().toString());
                                        String[] splitDate = dateIso.split("-");
                                        int yr = Integer.parseInt(splitDate[0]);
                                        int mnth = Integer.parseInt(splitDate[1]);
                                        int dy = Integer.parseInt(splitDate[2]);
                                        c.set(Calendar.DAY_OF_MONTH, dy);
                                        c.set(Calendar.MONTH, mnth - 1);
                                        c.set(Calendar.YEAR, yr);
                                    } catch (Exception e) {
                                        c = Calendar.getInstance();
                                    }
                                }
                                else {
                                    // An empty birth date opens the picker 18 years before today.
                                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 18);
                                }

                                DatePickerFragment df = DatePickerFragment.newInstance(c);
                                datePickerFragment = df; // assign fragment
                                df.setCancelable(false);
                                df.setListener(ActivityAgentProfile.this);
                                df.show(getSupportFragmentManager(), null);
                            }
                        }
                    });

                    fDate_Birth.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A null event is not consumed and opens nothing.
                            if (event == null) {
                                return false;
                            }
                            else if (event.getAction() == MotionEvent.ACTION_UP) {

                                activeDateField = fDate_Birth;
                                Calendar c = Calendar.getInstance();

                                // set default date 18 years ago
                                if (fDate_Birth.getText().length() > 0) {
                                    try {
                                        String dateIso = DateFormatter.toIsoDate(fDate_Birth.getText().toString());
                                        String[] splitDate = dateIso.split("-");
                                        int yr = Integer.parseInt(splitDate[0]);
                                        int mnth = Integer.parseInt(splitDate[1]);
                                        int dy = Integer.parseInt(splitDate[2]);
                                        c.set(Calendar.DAY_OF_MONTH, dy);
                                        c.set(Calendar.MONTH, mnth - 1);
                                        c.set(Calendar.YEAR, yr);
                                    }
                                    catch (Exception e) {
                                        c = Calendar.getInstance();
                                    }
                                } else
                                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 18);

                                DatePickerFragment df = DatePickerFragment.newInstance(c);
                                datePickerFragment = df;
                                df.setListener(ActivityAgentProfile.this);
                                df.setCancelable(false);
                                df.show(getSupportFragmentManager(), null);
                            }
                            return true;
                        }
                    });

                    rowLayout.addView(fDate_Birth);
                    break;
                // DOUBLE fields get no input view, though the divider step below still runs for
                // them.
                case DOUBLE:

                    break;
            }

            // Dividers go between fields only, so none follows the last field; a DOUBLE field can
            // still leave a divider behind it.
            if (index < fields.size() - 1) {
                final ImageView divider = new ImageView(this); // add divider
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A one-pixel line in the borders colour.
                dividerParams.height = 1;
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.borders_and_lines));
                rowLayout.addView(divider);
            }
            index++;
        }

        return rowContainer;
    }

    /**
     * Opens the popup menu with the delete action for a field row.
     */
    class ItemMenuClickListener implements View.OnClickListener{
        /**
         * ItemMenuClickListener keeps the activity, the icon that anchors the popup, the padded
         * row to delete, and the form container.
         */
        final ActivityAgentProfile activity;
        final ImageButton deleteButton;
        final LinearLayout fieldLayout;
        final ViewGroup container;

        ItemMenuClickListener(ActivityAgentProfile activity, ImageButton deleteButton, LinearLayout fieldLayout, ViewGroup container){
            this.activity = activity;
            this.deleteButton = deleteButton;
            this.fieldLayout = fieldLayout;
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            final PopupMenu popupMenu = new PopupMenu(activity, deleteButton);
            popupMenu.getMenuInflater().inflate(R.menu.profile_group_item, popupMenu.getMenu());
            // The delete item is handled by DeleteMenuItemListener, which collapses and removes
            // this row.
            popupMenu.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
            popupMenu.show();
        }
    }

    /**
     * Collapses and removes the field row when the delete menu item is chosen.
     */
    class DeleteMenuItemListener implements PopupMenu.OnMenuItemClickListener{
        final ItemMenuClickListener itemListener;

        DeleteMenuItemListener(ItemMenuClickListener itemListener){
            this.itemListener = itemListener;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.delete : {
                    // shrink the parent by the height of the removed row
                    final ViewGroup parentView = (ViewGroup) itemListener.fieldLayout.getParent();

                    // The parent is the group block; if it is 600 px tall and the row is 200 px,
                    // the block animates from 600 to 400 px.
                    int initialHeight = parentView.getHeight();
                    int finalHeight = initialHeight - itemListener.fieldLayout.getHeight();
                    final ValueAnimator heightAnimator = itemListener.activity.createHeightAnimator(parentView, initialHeight, finalHeight);
                    // setFrameDelay is static, so this sets the frame delay for every
                    // ValueAnimator, not just this one.
                    ValueAnimator.setFrameDelay(0);
                    heightAnimator.setDuration(200);
                    heightAnimator.setInterpolator(new DecelerateInterpolator());
                    // The row is removed and the inputs renumbered when the animation starts.
                    heightAnimator.addListener(new RemoveViewAnimatorListener(this, parentView));
                    heightAnimator.start();
                    break;
                }
            }
            // Other menu items fall through and nothing happens.
            return false;
        }
    }

    /**
     * Removes the field row once the collapse animation starts.
     */
    class RemoveViewAnimatorListener extends AnimatorListenerAdapter{
        /**
         * RemoveViewAnimatorListener keeps the delete listener, which leads back to the row, and
         * the group block the row sits in.
         */
        final DeleteMenuItemListener deleteListener;
        final ViewGroup parent;

        RemoveViewAnimatorListener(DeleteMenuItemListener deleteListener, ViewGroup parent){
            this.deleteListener = deleteListener;
            this.parent = parent;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // The row leaves the block as soon as the collapse starts, so the shrinking height
            // plays over the remaining rows.
            this.parent.removeView(deleteListener.itemListener.fieldLayout);
            // The removed row's inputs leave the form, and the rows below it take the order of
            // their new place, as their labels do in collectLabelSelections.
            for (int n = inputFields.size() - 1; n >= 0; n--) {
                // An input's parent is the bordered inner layout and its grandparent is the padded
                // row. The loop runs backwards so removing an entry does not skip the next one.
                // With rows 1 to 3 and row 2 deleted, the old row 3 now sits at index 2 and its
                // inputs get order 2.
                View row = (View) inputFields.get(n).getParent().getParent();
                if (row == deleteListener.itemListener.fieldLayout) inputFields.remove(n);
                else if (row.getParent() == parent) inputFields.get(n).setOrder(parent.indexOfChild(row));
            }
            // The group may now hold a single row, so its delete button visibility is recomputed.
            updateDeleteButtons(deleteListener.itemListener.container);
        }
    }

    /**
     * Shows the delete button in any group block with more than two children, meaning the header
     * plus at least two rows; otherwise it is hidden. findViewById returns the first match in the
     * block, so the button changed is the one in the block's first row.
     */
    private static void updateDeleteButtons(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof LinearLayout) {
                // get delete button
                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.imageViewDelete);
                // show only if more than one found
                if (((LinearLayout) view).getChildCount() > 2) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE keeps the icon's space, so the header layout does not shift.
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Shows the list of labels to choose from for a field row.
     */
    class LabelPickerClickListener implements View.OnClickListener{
        /**
         * LabelPickerClickListener keeps the activity, the uppercase label names with Custom last,
         * the group id, the row's index in labelSelections, and the text view showing the label.
         */
        final ActivityAgentProfile activity;
        final String[] labels;
        final int groupId;
        final int position;
        final TypefaceTextView labelView;

        LabelPickerClickListener(ActivityAgentProfile activity, String[] labels,  int groupId, int position, TypefaceTextView labelView){
            this.activity = activity;
            this.labels = labels;
            this.groupId = groupId;
            this.position = position;
            this.labelView = labelView;
        }

        @Override
        public void onClick(View v) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.labels);
            // The label array is copied into a list for the dialog's items.
            ArrayList<String> labelList = new ArrayList<>(Arrays.asList(labels));
            builder.items(labelList);
            builder.itemsColorRes(R.color.primaryText);
            builder.alwaysCallSingleChoiceCallback();
            // The current selection is read from labelSelections each time the dialog opens, so it
            // shows the latest choice. alwaysCallSingleChoiceCallback makes a tap on an item call
            // back at once instead of waiting for a button.
            builder.itemsCallbackSingleChoice(activity.labelSelections.get(groupId).get(position), new LabelSelectedCallback(this));
            // The only button is labelled cancel and just closes the dialog.
            builder.positiveText(R.string.cancel);
            builder.show();
        }
    }

    /**
     * Applies the chosen label, or asks for a custom one when the last entry is picked.
     */
    class LabelSelectedCallback implements MaterialDialog.ListCallbackSingleChoice{
        final LabelPickerClickListener pickerListener;

        LabelSelectedCallback(LabelPickerClickListener pickerListener){
            this.pickerListener = pickerListener;
        }

        @Override
        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            // The label list is closed before a custom label dialog may open.
            dialog.dismiss();

            // deal with custom label
            if (which == pickerListener.labels.length - 1) {
                // The last entry is Custom and opens a text dialog instead of setting a label
                // directly; the cancel and done buttons are handled by the two callbacks below.
                final View dialogView = pickerListener.activity.getLayoutInflater().inflate(R.layout.profile_custom_label, null);
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(pickerListener.activity);
                dialogBuilder.title(R.string.custom_label);
                dialogBuilder.negativeText(pickerListener.activity.getString(R.string.cancel));
                dialogBuilder.positiveText(pickerListener.activity.getString(R.string.done));
                // The custom dialog closes on either button, whatever the callbacks do.
                dialogBuilder.autoDismiss(true);
                dialogBuilder.customView(dialogView, false);
                dialogBuilder.onNegative(new CustomLabelCancelCallback(this, dialogView));
                dialogBuilder.onPositive(new CustomLabelInputCallback(this, dialogView));

                MaterialDialog customDialog = dialogBuilder.build();
                customDialog.show();
            } else {
                // set label
                pickerListener.labelView.setText(pickerListener.labels[which]);
                // update selected label
                ArrayList<Integer> l = pickerListener.activity.labelSelections.get(pickerListener.groupId);
                // set, not add, because the entry for this row was already inserted by
                // createFieldRow.
                l.set(pickerListener.position, which);
            }

            return true;
        }
    }

    /**
     * Hides the keyboard when the custom label dialog is cancelled.
     */
    class CustomLabelCancelCallback implements MaterialDialog.SingleButtonCallback{
        final LabelSelectedCallback selectedCallback;
        final View customView;

        CustomLabelCancelCallback(LabelSelectedCallback selectedCallback, View customView){
            this.selectedCallback = selectedCallback;
            this.customView = customView;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // hide keyboard
            EditText editText = (EditText) customView.findViewById(R.id.editTextCustomLabel);
            // The soft keyboard may still be open from the text field, so it is hidden from that
            // field's window.
            InputMethodManager keyboard = (InputMethodManager) selectedCallback.pickerListener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Applies the entered custom label.
     */
    class CustomLabelInputCallback implements MaterialDialog.SingleButtonCallback{
        final LabelSelectedCallback selectedCallback;
        final View customView;

        CustomLabelInputCallback(LabelSelectedCallback selectedCallback, View customView){
            this.selectedCallback = selectedCallback;
            this.customView = customView;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            EditText editText = (EditText) customView.findViewById(R.id.editTextCustomLabel);
            // Empty input changes nothing and the previous label stays, though the dialog still
            // closes.
            if (editText != null && editText.getText().length() != 0) {
                selectedCallback.pickerListener.labelView.setText(editText.getText().toString());
                // update selected label
                ArrayList<Integer> labels = selectedCallback.pickerListener.activity.labelSelections.get(selectedCallback.pickerListener.groupId);
                // A custom label is recorded as the last index, matching how createFieldRow
                // records unmatched labels.
                labels.set(selectedCallback.pickerListener.position, selectedCallback.pickerListener.labels.length - 1); // selected index

                // hide keyboard
                InputMethodManager keyboard = (InputMethodManager) selectedCallback.pickerListener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }
    }

    // compile label info
    private ArrayList<Label> collectLabelSelections() {
        // Walks the view tree rather than labelSelections, so the text sent is whatever each row
        // header shows, including uppercase picks and custom text. Within each group block, the
        // padded row's LinearLayout child is the bordered layout whose children are the label
        // view, the inputs and the dividers.
        ArrayList<Label> labels = new ArrayList<>();

        // go through each field, and read labels
        for (int i = 0; i < formContainer.getChildCount(); i++) {
            // Children that are not LinearLayouts are skipped.
            View child = formContainer.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                for (int j = 0; j < layout.getChildCount(); j++) {
                    // j is the position in the group block; with the header at index 0, rows start
                    // at 1.
                    View rowLayout = ((ViewGroup) child).getChildAt(j);
                    if (rowLayout instanceof LinearLayout) {
                        for (int k = 0; k < ((LinearLayout) rowLayout).getChildCount(); k++) {
                            View fieldLayout = ((ViewGroup) rowLayout).getChildAt(k);
                            if (fieldLayout instanceof LinearLayout) {
                                for (int z = 0; z < ((LinearLayout) fieldLayout).getChildCount(); z++) {
                                    View v = ((ViewGroup) fieldLayout).getChildAt(z);
                                    // Inputs are skipped, and of the other children only the label
                                    // view carries a tag, which is its group id; the dividers have
                                    // none.
                                    if (!(v instanceof ValidatedEditText)) {
                                        if (v.getTag() != null) {
                                            Label label = new Label();
                                            label.setGroupId((int) v.getTag());
                                            // The sort order is the row's current position, so
                                            // after a delete the rows below move up, as their
                                            // inputs' orders do.
                                            label.setSortOrder(j);

                                            // Hidden label views are still read, so a group
                                            // limited to one row still sends its label.
                                            TextView textView = (TextView) v.findViewById(R.id.textViewLabel);
                                            label.setValue(textView.getText().toString());
                                            labels.add(label);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return labels;
    }

    // compile field info
    private FieldValue[] collectFieldValues() {
        // Builds one FieldValue per shown, non-empty input in inputFields, carrying the field id,
        // the row order and the text to send.
        ArrayList<FieldValue> values = new ArrayList<>();

        for (ValidatedEditText editText : inputFields) {
            try {
                // isShown is false if the input or any parent is not visible, or if it is not
                // attached to a window.
                if (editText.isShown()) {
                    FieldValue value = new FieldValue();
                    // Each input's tag is expected to be its FieldDef.
                    value.setFieldId(((FieldDef) editText.getTag()).getFieldId());
                    value.setOrder(editText.getOrder());

                    // check if list field
                    if (editText.hasListItems()) {
                        ArrayList<String> selectedIds = new ArrayList<>();
                        for (ListItem item : editText.getListItems()) {
                            if (item.isChecked()) {
                                selectedIds.add(String.valueOf(item.getItemId()));
                            }
                        }

                        // List fields send checked item ids joined by commas, for example "3,7"; a
                        // list with nothing checked is skipped.
                        value.setValue(TextUtils.join(",", selectedIds));
                        if (selectedIds.isEmpty())
                            continue;
                    } else {
                        if (TextUtils.isEmpty(editText.getText()))
                            continue;

                        if (editText.getValidationType() == FieldDef.FieldType.DATE || editText.getValidationType() == FieldDef.FieldType.DATE_OF_BIRTH) {
                            // Dates are sent in the ISO form produced by DateFormatter.toIsoDate,
                            // not as displayed.
                            value.setValue(DateFormatter.toIsoDate(editText.getText().toString()));
                        } else {
                            value.setValue(editText.getText().toString());
                        }
                    }
                    values.add(value);
                }
            } catch (Exception e) {
                // A failing input is printed and left out, and the rest are still collected.
                e.printStackTrace();
            }
        }

        return values.toArray(new FieldValue[values.size()]);
    }

    /**
     * Stops at the first input whose own check fails, reading the views through inputFields.
     */
    private boolean allFieldsValid() {
        boolean isValid = true;
        for (ValidatedEditText field : inputFields) {
            if (!field.isValid()) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // When the inherited ready flag is false, the screen closes before any form is built.
        if (!ready) {
            finish();
            return;
        }

        // The result is set to OK here, so the caller gets RESULT_OK whenever this screen
        // finishes.
        setResult(RESULT_OK);

        // customize toolbar and app bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewCompat.setElevation(findViewById(R.id.appbarLayout), getResources().getDimension(R.dimen.re_general_appbar_elevation));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        if (getSupportActionBar() != null)  //if supportBar instance is not null
        {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.profile));
        }
        setOrientationLocked(true);

        // init
        labelSelections = new SparseArrayCompat<>();


        if (getIntent() != null) {
            // Without the extra, the user is treated as logged in.
            userNotLoggedIn = getIntent().getBooleanExtra("user_not_logged_in", false);
        }

        rootLayout = (LinearLayout) findViewById(R.id.profile_root_layout);
        Button submitButton = (Button) findViewById(R.id.btnSubmit);

        // The submit button and the save menu action run the same validation and save; this one
        // reports failure with a snackbar.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allFieldsValid()) {
                    new SaveProfileTask().execute();
                }
                else {
                    showSnackbar(formContainer, getString(R.string.complete_required_fields_message));
                }
            }
        });

        // inputFields and labelSelections must both exist before buildFormContainer, since
        // building each row writes to them.
        inputFields = new ArrayList<ValidatedEditText>();
        formContainer = buildFormContainer();
    }

    /**
     * Checks the stored profile rather than the views: in each group it counts stored rows as
     * consecutive order numbers from 1, then checks each field in those rows. An empty value fails
     * only a required field, and a non-empty value must suit the field's type. Returns false once
     * any check fails.
     */
    public static boolean isFormValid(Context context) {
        // make sure all required fields are filled out
        boolean valid = true;
        List<Group> groups = ContentDatabaseHelper.getInstance(context).getProfileGroups();

        for (Group group : groups) {
            // count the filled rows
            int row = 0;
            // Counting stops at the first order number with no stored values, so rows after a gap
            // are not checked.
            while (ContentDatabaseHelper.getInstance(context).countProfileValues(group.getGroupId(), row + 1) > 0) {
                row++;
            }

            // check that fields pass if they have a value or are marked as required
            List<FieldDef> defs = ContentDatabaseHelper.getInstance(context).getProfileFields(group.getGroupId());
            for (FieldDef def : defs) {
                // A group with no stored rows fails if any of its fields is required.
                if (row < 1 && def.getRequired() == 1) {
                    valid = false;
                    // This break leaves only the field loop; the next group is still walked, but
                    // valid stays false.
                    break;
                }

                // Row numbers run from 1 to the counted row count, the same numbering the form
                // uses.
                for (int i = 1; i <= row; i++) {
                    String value = ContentDatabaseHelper.getInstance(context).getProfileValue(def.getFieldId(), i);
                    if (value == null)
                        value = "";

                    // Whitespace-only values count as empty.
                    value = value.trim();
                    if (value.length() == 0) {
                        if (def.getRequired() == 1) {
                            valid = false;
                            break;
                        }
                    }
                    else {
                        // make sure data is the right format
                        switch (def.getType()) {
                            case EMAIL:
                                // A non-empty email must pass EmailValidator.
                                if (!EmailValidator.isValidEmail(value)) {
                                    valid = false;
                                }
                                break;
                            case DATE:
                                try {
                                    // A date must split on dashes into three integer parts;
                                    // missing parts or non-numbers fail, and Calendar.set itself
                                    // does not reject out-of-range numbers.
                                    String[] splitDate = value.split("-");
                                    int yr = Integer.parseInt(splitDate[0]);
                                    int mnth = Integer.parseInt(splitDate[1]);
                                    int dy = Integer.parseInt(splitDate[2]);

                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.DAY_OF_MONTH, dy);
                                    c.set(Calendar.MONTH, mnth - 1);
                                    c.set(Calendar.YEAR, yr);
                                } catch (Exception e) {
                                    valid = false;
                                }
                                break;
                            case DATE_OF_BIRTH:
                                try {
                                    Calendar c = Calendar.getInstance();

                                    String[] splitDate = value.split("-");
                                    int yr = Integer.parseInt(splitDate[0]);
                                    int mnth = Integer.parseInt(splitDate[1]);
                                    int dy = Integer.parseInt(splitDate[2]);

                                    Calendar c_birth = Calendar.getInstance();
                                    c_birth.set(Calendar.DAY_OF_MONTH, dy);
                                    c_birth.set(Calendar.MONTH, mnth - 1);
                                    c_birth.set(Calendar.YEAR, yr);
                                    // A birth date must also come before the moment of the check.
                                    if (!c_birth.before(c)) {
                                        valid = false;
                                    }
                                } catch (Exception e) {
                                    valid = false;
                                }
                                break;
                            case INTEGER:
                                try {
                                    // Integers must parse as a long, and DOUBLE values below must
                                    // parse as a double; STRING values get no format check.
                                    long number = Long.parseLong(value);
                                } catch (NumberFormatException e) {
                                    valid = false;
                                }
                                break;
                            case DOUBLE:
                                try {
                                    double number = Double.parseDouble(value);
                                } catch (NumberFormatException e) {
                                    valid = false;
                                }
                                break;
                        }
                    }
                }
            }
        }

        return valid;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The form built in onCreate is made visible and attached here, after the activity's own
        // creation finishes.
        formContainer.setVisibility(View.VISIBLE);
        rootLayout.addView(formContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar shows the profile menu's save and discard actions.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // If the picker reports it was cleared, the field is emptied instead of set.
        if (datePickerFragment != null && datePickerFragment.isCleared()) {
            activeDateField.setText("");
        }
        else {
            Calendar c = Calendar.getInstance();
            // The month is zero-based as the picker gives it, so 0 is January; the time of day
            // stays at the current time and the format does not show it.
            c.set(year, month, day);
            // The date is shown as yyyy-MMM-dd in the locale DateFormatter.toIsoDate reads back. A
            // cleared picker empties the field instead.
            String showDate = new SimpleDateFormat("yyyy-MMM-dd", java.util.Locale.CANADA).format(c.getTime());
            activeDateField.setText(showDate);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save validates like the submit button but reports failure with a toast; discard and home
        // both go through handleBackOrExit.
        switch (item.getItemId()) {
            case R.id.action_save:
                if (allFieldsValid()) {
                    new SaveProfileTask().execute();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.complete_required_fields_message), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_discard:
                handleBackOrExit();
                break;

            case android.R.id.home:
                handleBackOrExit();
                break;
        }

        // The menu item is still passed to the superclass after it is handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClear() {
        // Clearing the picker empties the active date field, as onDateSet does for a cleared
        // picker.
        if (datePickerFragment != null && datePickerFragment.isCleared()) {
            activeDateField.setText("");
        }
    }

    @Override
    public void onConfirm(String choice) {
        // Only acts when a list field is waiting and has items.
        if (pendingListField != null && !pendingListField.getListItems().isEmpty()) {
            List<ListItem> listItems = pendingListField.getListItems();
            for (ListItem item : listItems) {
                // Names match without regard to case; the match is checked and given the name as
                // its text, and every other item is unchecked. If nothing matches, all items end
                // up unchecked and the text stays as it was.
                if (item.getName().equalsIgnoreCase(choice)) {
                    item.setChecked(true);
                    pendingListField.setText(choice);
                }
                else {
                    item.setChecked(false);
                }
            }

            // Reset so a later dialog result is not applied to this field.
            pendingListField = null;
        }
    }

    @Override
    public void onConfirm(ArrayList<CheckableItem> items) {
        // The returned items replace the field's list entirely; each is cast back to ListItem, as
        // the clones passed in were.
        if (pendingListField != null && !pendingListField.getListItems().isEmpty()) {
            ArrayList<ListItem> listItems = new ArrayList<>();
            for (CheckableItem item : items) {
                listItems.add((ListItem) item);
            }

            pendingListField.setListItems(listItems);

            // update field value
            ArrayList<String> selectedLabels = new ArrayList<>();
            for (ListItem item : pendingListField.getListItems()) {
                if (item.isChecked()) {
                    selectedLabels.add(item.getLabel());
                }
            }

            // The shown text lists the labels of the checked items, in the same form as when the
            // row was built.
            pendingListField.setText(TextUtils.join(", ", selectedLabels));
            pendingListField = null;
        }
    }

    /**
     * Single-choice item taps need no handling here; only confirmation is used.
     */
    @Override
    public void onItemSelected(String item) {
    }

    /**
     * Returns an animator that sets the view's layout height to each value between the two
     * heights; the caller sets duration, interpolator and listeners, and starts it.
     */
    public ValueAnimator createHeightAnimator(final View view, int fromHeight, int toHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        // setFrameDelay is static and affects every ValueAnimator in the process.
        ValueAnimator.setFrameDelay(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The layout params are set back on the view so the new height takes effect on the
                // next layout pass.
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Grows viewGroup by toHeight pixels over 200 ms and adds v only when the growth ends, then
     * refreshes the delete buttons.
     */
    public void animateExpandAndAddView(final ViewGroup viewGroup, int toHeight, final View v) {
        viewGroup.setVisibility(View.VISIBLE);
        int initialHeight = viewGroup.getHeight();
        // If the group block is 400 px tall and the first row is 200 px, the block animates from
        // 400 to 600 px.
        int finalHeight = initialHeight + toHeight;
        final ValueAnimator heightAnimator = createHeightAnimator(viewGroup, initialHeight, finalHeight);
        heightAnimator.setDuration(200);
        heightAnimator.setInterpolator(new AccelerateInterpolator());
        ValueAnimator.setFrameDelay(0);
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The new row is added after the space for it has opened; its fade-in was set
                // before this call.
                viewGroup.addView(v);
                // With one more row in the group, its delete button may now be shown.
                updateDeleteButtons(formContainer);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        heightAnimator.start();
    }
}
