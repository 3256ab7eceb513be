/*
 * Robolectric tests of the agent profile form and the settings screen, each against a fresh local
 * server. Most tests sign in the account without a profile, which opens the form in first-time
 * setup, then drive it as a user would. Fields are found by hint and row, pickers are opened with
 * raw touch events, and dialogs and popups are searched from the newest window down. Checks cover
 * input types and validity marks, date and list pickers, repeated row groups with labels and a row
 * limit, saving and reloading, leaving without saving, and required-field checks. They also cover
 * the alert sound setting behind a storage permission. Server state is read back as JSON field and
 * label values, keyed by id and order.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aldezo.main.TestApp;
import com.aldezo.main.customviews.ValidatedEditText;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the agent profile form and the settings screen, from sign-in, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private AppServer server;

    @Before
    public void setUp() {
        // A fresh server for each test, since saving, sign-out and required flags change its
        // accounts and fields.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void formHasAnInputOfEachFieldTypeWithItsMark() {
        Activity profile = signInToProfile();
        // Each section header must be found on a view that is shown.
        for (String header : new String[]{"Personal", "Emergency contact", "Work"}) assertNotNull(findText(root(profile), header));
        // The phone field uses the bare number class, compared whole. The email field's text class
        // and email variation bit are checked separately.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(profile, "Mobile phone", 1).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, field(profile, "Work email", 1).getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue((field(profile, "Work email", 1).getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0);
        ValidatedEditText first = field(profile, "First name", 1);
        assertEquals(InputType.TYPE_CLASS_TEXT, first.getInputType() & InputType.TYPE_MASK_CLASS);
        // Index 2 of the compound drawables is the end drawable, which holds the mark. Valid text
        // swaps it for a different drawable.
        Drawable error = first.getCompoundDrawables()[2];
        assertNotNull(error);
        first.setText("Frank");
        assertNotSame(error, first.getCompoundDrawables()[2]);
        // An appended emoji, a surrogate pair, is refused, so the text stays Frank.
        first.append("\uD83D\uDE00");
        assertEquals("Frank", first.getText().toString());

        ValidatedEditText start = field(profile, "Start date", 1);
        // The month is 0-based as in DatePicker, so 2021, 2, 9 is shown as the month-name form of
        // 2021-03-09.
        pickDate(start, 2021, 2, 9);
        assertEquals(DateFormatter.toMonthNameDate("2021-03-09"), start.getText().toString());
        // Reopening the picker shows the stored date. Its negative button clears the field rather
        // than just closing the dialog.
        tap(start);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2021, picker.getDatePicker().getYear());
        assertEquals(9, picker.getDatePicker().getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertEquals("", start.getText().toString());
        tap(field(profile, "Date of birth", 1));
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // An empty birth date opens the picker eighteen years before the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, picker.getDatePicker().getYear());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        ValidatedEditText department = field(profile, "Department", 1);
        tap(department);
        // The department list shows a search box. Typing Lib filters it, Library is picked and
        // Done confirms.
        assertEquals(View.VISIBLE, topWindow().findViewById(R.id.layout_search).getVisibility());
        ((EditText) topWindow().findViewById(R.id.editTextFilter)).setText("Lib");
        tapText("Library");
        tapText("Done");
        assertEquals("Library", department.getText().toString());
        tap(field(profile, "Relationship", 1));
        // The relationship list has no search box; it is dismissed with Cancel.
        assertEquals(View.GONE, topWindow().findViewById(R.id.layout_search).getVisibility());
        tapText("Cancel");
        ValidatedEditText languages = field(profile, "Languages", 1);
        tap(languages);
        // Languages is a multi-choice list with select all. Each language is filtered by its first
        // three letters and ticked, and the field joins the choices with a comma and a space.
        assertEquals(View.VISIBLE, topWindow().findViewById(R.id.buttonSelectAll).getVisibility());
        for (String language : new String[]{"French", "Spanish"}) {
            ((EditText) topWindow().findViewById(R.id.editTextFilter)).setText(language.substring(0, 3));
            tapText(language);
        }
        tapText("Done");
        assertEquals("French, Spanish", languages.getText().toString());
    }

    @Test
    public void rowLabelsArePickedOrTypedAndRowsAddedToTheLimitAndDeleted() {
        Activity profile = signInToProfile();
        ViewGroup contacts = group(profile, "Emergency contact");
        // Child 0 of the group is its header, so child 1 is the first contact row, whose default
        // label is Parent.
        TextView label = contacts.getChildAt(1).findViewById(R.id.textViewLabel);
        assertEquals("Parent", label.getText().toString());
        // Tapping the label's parent opens the label choice.
        tapView((View) label.getParent());
        tapText("PARTNER");
        assertEquals("PARTNER", label.getText().toString());
        tapView((View) label.getParent());
        // Choosing custom opens a text field, and the typed label replaces the chosen one.
        tapText(profile.getString(R.string.custom));
        ((EditText) topWindow().findViewById(R.id.editTextCustomLabel)).setText("Neighbour");
        tapText(profile.getString(R.string.done));
        assertEquals("Neighbour", label.getText().toString());

        View addNew = profile.findViewById(R.id.typefaceTextViewAddNew);
        // Two adds plus the first row make three rows, four children with the header. The last
        // added row shows a delete icon.
        tapView(addNew);
        tapView(addNew);
        assertEquals(4, contacts.getChildCount());
        assertEquals(View.VISIBLE, contacts.getChildAt(3).findViewById(R.id.imageViewDelete).getVisibility());
        // A fourth row is refused with a toast naming the maximum of 3, and the child count stays
        // at four.
        tapView(addNew);
        assertEquals(profile.getString(R.string.maximum_items_allowed_is) + " 3", ShadowToast.getTextOfLatestToast());
        assertEquals(4, contacts.getChildCount());

        // Deleting child 2 twice removes the second row and then the one that moved into its
        // place, each confirmed in a dialog. The sole remaining row's delete icon is then
        // INVISIBLE.
        tapView(contacts.getChildAt(2).findViewById(R.id.imageViewDelete));
        tapText(profile.getString(R.string.delete));
        tapView(contacts.getChildAt(2).findViewById(R.id.imageViewDelete));
        tapText(profile.getString(R.string.delete));
        assertEquals(2, contacts.getChildCount());
        assertEquals(View.INVISIBLE, contacts.getChildAt(1).findViewById(R.id.imageViewDelete).getVisibility());
    }

    @Test
    public void savedProfileIsSentStoredAndReturnedAtTheNextSignIn() throws Exception {
        Activity profile = signInToProfile();
        fillRequired(profile);
        pickDate(field(profile, "Start date", 1), 2021, 2, 9);
        // Submitting in first-time setup starts the main screen and finishes the form.
        profile.findViewById(R.id.btnSubmit).performClick();
        TestApp.idle();
        Intent main = TestApp.nextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertTrue(AppPreferences.hasProfile(TestApp.app()));
        // The server holds the picked date as 2021-03-09 under field 21, row 1.
        assertEquals("2021-03-09", value(server.getAccount("frank@example.edu"), 21, 1));

        // A later sign-in (after signing out) gets the profile back from the server.
        openDrawer(TestApp.start(main).get());
        // Signing out from the drawer and signing in again now leads to main, because the account
        // has a profile.
        tapText("LOGOUT");
        TestApp.launch();
        assertEquals(ActivityMain.class.getName(), TestApp.signIn("frank@example.edu", "Frank#2024").getComponent().getClassName());
        // The form opened after that sign-in shows the values fetched back from the server.
        profile = TestApp.start(new Intent(TestApp.app(), ActivityAgentProfile.class)).get();
        assertEquals("Frank", field(profile, "First name", 1).getText().toString());
        assertEquals(DateFormatter.toMonthNameDate("2021-03-09"), field(profile, "Start date", 1).getText().toString());
    }

    @Test
    public void leavingWithoutSavingSignsOutInFirstTimeSetupOrElseJustCloses() throws Exception {
        Activity profile = signInToProfile();
        fillRequired(profile);
        // Back during first-time setup signs out on the server and returns to start, even with the
        // fields filled.
        profile.onBackPressed();
        TestApp.idle();
        assertEquals(ActivityStart.class.getName(), TestApp.nextStartedActivity().getComponent().getClassName());
        assertTrue(server.getCalls().contains("agent_logout"));

        TestApp.launch();
        Intent aliceMain = TestApp.signIn("alice@example.edu", "Alice#2024");
        openDrawer(TestApp.start(aliceMain).get());
        tapText("PROFILE");
        Intent open = TestApp.nextStartedActivity();
        // Outside setup, both the discard action and the home button close the form. Each pass
        // restarts the same intent with an edited first name.
        for (int item : new int[]{R.id.action_discard, android.R.id.home}) {
            profile = TestApp.start(open).get();
            field(profile, "First name", 1).setText("Alicia");
            shadowOf(profile).clickMenuItem(item);
            TestApp.idle();
            assertTrue(profile.isFinishing());
        }
        // No field values were sent in either pass, and the form still shows the original first
        // name.
        assertFalse(server.getCalls().contains("set_agent_field_values"));
        profile = TestApp.start(open).get();
        assertEquals("Alice", field(profile, "First name", 1).getText().toString());
    }

    @Test
    public void settingsSendTheChosenAlertSoundAfterTheStoragePermission() throws Exception {
        TestApp.launch();
        openDrawer(TestApp.start(TestApp.signIn("alice@example.edu", "Alice#2024")).get());
        tapText("SETTINGS");
        Intent intent = TestApp.nextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivitySettings> controller = TestApp.start(intent);
        ActivitySettings settings = controller.get();
        TextView value = settings.findViewById(R.id.textViewSettingValue);

        // Opening the alert sound setting first requests storage permission with request code 55.
        tapView(settings.findViewById(R.id.infoAlertSettingView));
        assertEquals(55, shadowOf(settings).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow and the result delivered by hand. Pause and
        // resume then let the screen carry on to the sound list.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(55, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        tapText("Vibrate Only");
        tapText("Done");
        assertEquals("Vibrate Only", value.getText().toString());
        // Vibrate Only is sent as silent.mp3 to the server. It is also stored locally under
        // device_settings.info_alert_sound in the prefs file.
        assertEquals("silent.mp3", server.getAccount("alice@example.edu").getJSONObject("settings").getString("info_alert_sound"));
        assertEquals("silent.mp3", TestApp.app().getSharedPreferences("prefs", 0).getString("device_settings.info_alert_sound", null));
    }

    @Test
    public void requiredFieldsAndFieldTypesAreCheckedBeforeAnythingIsSent() {
        // Two more fields, ids 20 and 4, are made required on top of the form's usual required
        // fields.
        server.setFieldRequired(20, true);
        server.setFieldRequired(4, true);
        Activity profile = signInToProfile();
        // Submitting the empty form shows the required-fields message within the form.
        profile.findViewById(R.id.btnSubmit).performClick();
        TestApp.idle();
        assertNotNull(findText(root(profile), profile.getString(R.string.complete_required_fields_message)));

        fillRequired(profile);
        ValidatedEditText email = field(profile, "Work email", 1);
        // frank@ has no domain part and fails validation.
        email.setText("frank@");
        assertFalse(email.isValid());
        email.setText("frank@work.example.edu");
        assertTrue(email.isValid());
        ValidatedEditText birth = field(profile, "Date of birth", 1);
        // Both partial typed text and a date in the next year fail the birth date check.
        birth.setText("19");
        assertFalse(birth.isValid());
        pickDate(birth, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertFalse(birth.isValid());
        // The invalid birth date blocks the save: a toast shows and nothing is sent.
        shadowOf(profile).clickMenuItem(R.id.action_save);
        TestApp.idle();
        assertEquals(profile.getString(R.string.complete_required_fields_message), ShadowToast.getTextOfLatestToast());
        assertFalse(server.getCalls().contains("set_agent_field_values"));

        // A past date makes the field valid, and the save then reaches set_agent_field_values.
        pickDate(birth, 1990, 3, 12);
        assertTrue(birth.isValid());
        shadowOf(profile).clickMenuItem(R.id.action_save);
        TestApp.idle();
        assertTrue(server.getCalls().contains("set_agent_field_values"));
    }

    @Test
    public void rowLabelsAndOrdersKeepTogetherThroughADeleteAndASave() throws Exception {
        // Contact name is field 5, which is checked by id in the server's values below.
        server.setFieldRequired(5, true);
        Activity profile = signInToProfile();
        fillRequired(profile);
        View addNew = profile.findViewById(R.id.typefaceTextViewAddNew);
        tapView(addNew);
        tapView(addNew);
        String[] names = {"Ann", "", "Cy"};
        // Rows 1 to 3 get Ann, an empty name and Cy. Child 2 of the group is the empty second row,
        // deleted next.
        for (int row = 1; row <= 3; row++) field(profile, "Contact name", row).setText(names[row - 1]);
        ViewGroup contacts = group(profile, "Emergency contact");
        tapView(contacts.getChildAt(2).findViewById(R.id.imageViewDelete));
        tapText(profile.getString(R.string.delete));
        shadowOf(profile).clickMenuItem(R.id.action_save);
        TestApp.idle();

        JSONObject account = server.getAccount("frank@example.edu");
        // After the delete, Cy moves up to order 2 and order 3 no longer exists. Group 2's labels
        // follow their rows: Parent for Ann, Other for Cy.
        assertEquals("Ann", value(account, 5, 1));
        assertEquals("Cy", value(account, 5, 2));
        assertNull(value(account, 5, 3));
        assertEquals("Parent", label(account, 2, 1));
        assertEquals("Other", label(account, 2, 2));
        // The reloaded form shows Cy in row 2 with the Other label, and the add button is still
        // there.
        profile = TestApp.start(new Intent(TestApp.app(), ActivityAgentProfile.class)).get();
        assertEquals("Cy", field(profile, "Contact name", 2).getText().toString());
        assertNotNull(profile.findViewById(R.id.typefaceTextViewAddNew));
        assertEquals("Other", ((TextView) group(profile, "Emergency contact").getChildAt(2).findViewById(R.id.textViewLabel)).getText().toString());
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Signs frank (no profile yet) in; sign-in opens the profile in first-time setup. */
    private static Activity signInToProfile() {
        // Sign-in returns the profile intent with user_not_logged_in set, which marks first-time
        // setup.
        TestApp.launch();
        Intent next = TestApp.signIn("frank@example.edu", "Frank#2024");
        assertEquals(ActivityAgentProfile.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("user_not_logged_in", false));
        return TestApp.start(next).get();
    }

    private static void fillRequired(Activity profile) {
        // Fills row 1 of the five fields these tests treat as needed before a save can go through.
        field(profile, "First name", 1).setText("Frank");
        field(profile, "Last name", 1).setText("Fisher");
        field(profile, "Country code", 1).setText("1");
        field(profile, "Area code", 1).setText("519");
        field(profile, "Mobile phone", 1).setText("5550177");
    }

    /**
     * Opens the field's date dialog with a touch, sets the date with a 0-based month, confirms,
     * and idles.
     */
    private static void pickDate(View field, int year, int month, int day) {
        tap(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** The value the server holds for a field and row, or null. */
    private static String value(JSONObject account, int fieldId, int order) throws Exception {
        // Linear search by field id and 1-based order; returns null when the server holds no such
        // value.
        JSONArray values = account.getJSONArray("field_values");
        for (int i = 0; i < values.length(); i++) {
            JSONObject v = values.getJSONObject(i);
            if (v.getInt("field_id") == fieldId && v.getInt("order") == order) return v.getString("value");
        }
        return null;
    }

    /**
     * Same search over label_values, keyed by group id and order.
     */
    private static String label(JSONObject account, int groupId, int order) throws Exception {
        JSONArray labels = account.getJSONArray("label_values");
        for (int i = 0; i < labels.length(); i++) {
            JSONObject l = labels.getJSONObject(i);
            if (l.getInt("group_id") == groupId && l.getInt("order") == order) return l.getString("value");
        }
        return null;
    }

    private static View root(Activity activity) {
        // The decor view covers the activity window only, not dialogs or popups.
        return activity.getWindow().getDecorView();
    }

    /** The input with this hint in the given row (1-based) of its group. */
    private static ValidatedEditText field(Activity activity, String hint, int row) {
        // Collects every ValidatedEditText with this exact hint in tree order, so row n is the nth
        // match. Asking for a row past the last throws IndexOutOfBoundsException.
        List<ValidatedEditText> found = new ArrayList<ValidatedEditText>();
        collect(root(activity), hint, found);
        return found.get(row - 1);
    }

    private static void collect(View view, String hint, List<ValidatedEditText> found) {
        // String.valueOf turns a null hint into the text null, so a field without a hint matches
        // no real hint.
        if (view instanceof ValidatedEditText && hint.equals(String.valueOf(((TextView) view).getHint()))) found.add((ValidatedEditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), hint, found);
        }
    }

    /** The layout of the group with this header: the header, then one child per row. */
    private static ViewGroup group(Activity activity, String header) {
        // The header's parent is the group layout, so child 0 is the header and the rows follow.
        return (ViewGroup) findText(root(activity), header).getParent();
    }

    private static View findText(View view, String text) {
        // Matches the full text only on a view that is shown; the first match in depth-first order
        // wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The newest window (dialog or popup) on screen. */
    private static View topWindow() {
        // The last root name is taken as the newest window.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** Taps the text shown in the newest window that shows it, as a finger would. */
    private static void tapText(String text) {
        // Idles first, so a window opened by the previous step is attached before the search.
        TestApp.idle();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // Searches windows from newest to oldest, so a dialog's text wins over the same text
        // behind it.
        for (int i = names.length - 1; i >= 0; i--) {
            View found = findText(WindowManagerGlobal.getInstance().getRootView(names[i]), text);
            if (found != null) {
                tapView(found);
                return;
            }
        }
        fail("nothing on screen reads " + text);
    }

    /** Clicks the view, or the clickable view or list row that holds it, then lets animations end. */
    private static void tapView(View view) {
        // Climbs from the view toward the root and clicks the first clickable view. If a list row
        // is reached first, it clicks it as a list item with its position and id instead. Nothing
        // is clicked if neither is found.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        // 300 ms of looper time lets dialog and popup animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestApp.idle();
    }

    /** Opens the drawer, as its toolbar button does (without the slide). */
    private static void openDrawer(Activity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opens without the slide, then idles so the drawer rows are laid out.
        TestApp.idle();
    }

    /** A touch on a field that opens a picker on touch. */
    private static void tap(View view) {
        // Sends raw down and up events at 0,0 with zero times instead of performClick, so the
        // field's touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestApp.idle();
    }
}
