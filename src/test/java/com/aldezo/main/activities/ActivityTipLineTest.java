/*
 * Tests the tip line screen end to end: opening it from the help line, filling in the message with
 * a building or location, attaching picked and camera images, and checking what the local server
 * received and which notifications were posted. setUp grants the storage and camera permissions,
 * registers a camera activity and points external storage at a fixed temp folder. Every screen
 * brought up goes through open() into the static opened list, which tearDown ends before it stops
 * the server. Images are small generated PNG or JPEG byte arrays, written to real files and served
 * to the content resolver by a registered stream supplier, so the uploads can be compared byte for
 * byte with what the server got.
 */
package com.aldezo.main.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldezo.main.TestApp;
import com.aldezo.main.fragments.HelpLineFragmentTest;
import com.aldezo.main.services.TipLineUploadService;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.server.AppServer;
import com.aldezo.ucemergency.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActivityTipLineTest {
    /**
     * One folder for the whole class under the JVM temp directory; nothing here deletes it, so
     * files written by earlier tests stay in it.
     */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "aldezo-tip-line-storage");
    /** Tip screens brought up by the test; they leave the event bus only when they end. */
    private static final List<ActivityController<ActivityTipLine>> opened = new ArrayList<>();
    private AppServer server;

    @Before
    public void setUp() {
        // Comes first: it resets the app's static state and points the app at a new server before
        // the permissions and storage are set up.
        server = TestApp.startServer();
        // The user has allowed storage and the camera; a camera app is installed.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Robolectric's package manager resolves no activity for ACTION_IMAGE_CAPTURE on its own;
        // this entry, with made-up package and class names, is what queries for the capture intent
        // find.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // As on a device, the public Pictures folder lies in external storage (one folder for
        // every test, since FileProvider keeps the roots it has read).
        STORAGE.mkdirs();
        // The root and the public base both point at STORAGE, so
        // getExternalStoragePublicDirectory(DIRECTORY_PICTURES) gives STORAGE/Pictures, the same
        // folder the camera tests write into by hand.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
    }

    @After
    public void tearDown() {
        // Screens the test already destroyed are skipped, and the rest are paused, stopped and
        // destroyed as the system would end them; clearing the static list keeps them from
        // reaching the next test's tearDown.
        for (ActivityController<ActivityTipLine> screen : opened) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        opened.clear();
        TestApp.stopServer();
    }

    /** From the help line screen, taps "Tip line" and brings up the screen it starts. */
    private static ActivityController<ActivityTipLine> openTipLine() {
        // The returned main activity shows the help line; the recorded intents come out of
        // nextStartedActivity one at a time in start order, so the earlier one is drained before
        // the tip screen's.
        Activity main = HelpLineFragmentTest.openHelpLine();
        TestApp.nextStartedActivity(); // the about screen of the first visit
        // A plain performClick does not idle; the tip screen exists only as a recorded intent
        // until open() builds it.
        main.findViewById(R.id.buttonTipLine).performClick();
        return open(TestApp.nextStartedActivity());
    }

    private static ActivityController<ActivityTipLine> open(Intent intent) {
        // TestApp.start resumes the screen and idles; adding it to opened is what lets tearDown
        // end it.
        ActivityController<ActivityTipLine> screen = TestApp.start(intent);
        opened.add(screen);
        return screen;
    }

    /** A small image of one colour in the given format ("png", "jpg"), as its bytes. */
    private static byte[] image(int rgb, String format) throws IOException {
        // An 8 by 6 image filled with one colour; a different colour per call gives different
        // bytes, so byte comparisons can tell the uploads apart.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded with the JDK's ImageIO writers; the test compares only these exact bytes with
        // what was uploaded, so lossy JPEG output does not matter.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Taps attach, chooses "Choose image" and answers the document picker with a PNG. */
    private static void attachPicked(ActivityTipLine tip, String name, byte[] data) throws IOException {
        // The positive action of the attach dialog leads to the picker, started inside a chooser
        // that carries the real picker intent in EXTRA_INTENT.
        tip.findViewById(R.id.buttonAttachMedia).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = TestApp.nextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The Uri comes from the app's FileProvider authority (package name plus .fileprovider),
        // whose roots must cover the Pictures folder, or getUriForFile throws
        // IllegalArgumentException.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        Uri uri = FileProvider.getUriForFile(tip, tip.getPackageName() + ".fileprovider", file);
        write(uri, file, data);
        // The result is delivered against the chooser intent, because that is the intent the
        // screen started; the data Uri points to the picked file.
        shadowOf(tip).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        TestApp.idle();
    }

    /**
     * Writes the image file behind a content Uri. Robolectric cannot close a ParcelFileDescriptor
     * on this JDK, so the Uri's stream is handed to the resolver directly, read from that file.
     */
    private static void write(Uri uri, final File file, byte[] data) throws IOException {
        // mkdirs creates the Pictures folder on first use and returns false when it already
        // exists, which is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The supplier opens a new FileInputStream on each call, so each read of the Uri starts at
        // the file's beginning; the checked exception is wrapped because the supplier cannot throw
        // it.
        shadowOf(TestApp.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static MaterialDialog latestDialog() {
        // Fails unless the latest dialog is still showing; the cast to MaterialDialog gives the
        // tests its action buttons, title, content and custom views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Matches the service intents TestApp recorded since startServer by component class name, so a
     * service counts even after it has been destroyed.
     */
    private static boolean started(Class<?> service) {
        for (Intent intent : TestApp.startedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    @Test
    public void tipWithBuildingAndTwoImagesArrivesWhole() throws Exception {
        ActivityController<ActivityTipLine> controller = openTipLine();
        ActivityTipLine tip = controller.get();
        type(tip, R.id.editTextMessage, "Smoke coming from the basement");

        // Building: the dialog lists the buildings loaded from the server.
        tip.findViewById(R.id.textViewBuilding).performClick();
        // Idling lets the building list load from the server before the dialog's rows are read.
        TestApp.idle();
        ViewGroup rows = latestDialog().getCustomView().findViewById(R.id.recyclerView);
        // Library is the building alice worked alone in, so it heads the list as a frequent one.
        TextView library = rows.getChildAt(1).findViewById(R.id.buttonFrequent);
        assertEquals("Library", library.getText().toString());
        library.performClick();
        // idleFor moves the main looper's clock 200 ms ahead and runs the tasks posted with delays
        // up to that, before the form's building label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Library", ((TextView) tip.findViewById(R.id.textViewBuilding)).getText().toString());
        // Ticks the happening-now box, which the upload must send as isHappeningNow "1".
        tip.findViewById(R.id.checkboxNow).performClick();

        // One image from the document picker, one from the camera.
        byte[] picked = image(0xCC2222, "png");
        attachPicked(tip, "picked.png", picked);
        // The negative action is the camera: its intent carries EXTRA_OUTPUT, the content Uri
        // where the photo is expected.
        tip.findViewById(R.id.buttonAttachMedia).performClick();
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent capture = TestApp.nextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = image(0x22CC22, "jpg");
        // The output Uri's path starts with /tip_line_pictures; removing that prefix and adding
        // Pictures maps, for example, /tip_line_pictures/x.jpg to STORAGE/Pictures/x.jpg, the file
        // behind the Uri.
        write(output, new File(STORAGE, "Pictures" + output.getPath().substring("/tip_line_pictures".length())), photo);
        // A camera result carries no data Intent, so the screen has to take the photo from the Uri
        // it passed out.
        shadowOf(tip).receiveResult(capture, Activity.RESULT_OK, null);
        TestApp.idle();
        assertEquals(2, ((ViewGroup) tip.findViewById(R.id.viewThumbnails)).getChildCount());

        // No idle runs between the submit and the screen's destruction, so the upload service is
        // run by TestApp only in the idle after destroy, once the screen is gone.
        tip.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(tip.getString(R.string.tip_line_submitted_title), latestDialog().getTitleView().getText().toString());
        assertEquals(0, ((ViewGroup) tip.findViewById(R.id.viewThumbnails)).getChildCount()); // the form is new
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick(); // "Finished"
        assertTrue(tip.isFinishing());
        controller.pause().stop().destroy(); // as the system ends a finished activity
        TestApp.idle();

        assertEquals(1, server.getTips().size());
        AppServer.Tip sent = server.getTips().get(0);
        Map<String, String> f = sent.fields;
        assertEquals("alice@example.edu", sent.email);
        assertEquals("Smoke coming from the basement", f.get("message"));
        // Flags are sent as the strings "0" and "1"; the buildingId must be the one of the
        // building chosen from the server's list.
        assertEquals("0", f.get("isAtLocation"));
        assertEquals("12", f.get("buildingId"));
        assertEquals("43.46895", f.get("lat"));
        assertEquals("-80.5422", f.get("lng"));
        assertEquals("1", f.get("isHappeningNow"));
        assertEquals("0", f.get("hasVideo"));
        assertEquals(2, sent.images.size());
        // Images arrive newest first: the camera photo attached second is at index 0 and the
        // picked PNG at index 1, each with the content type of its format.
        assertEquals("image/jpeg", sent.images.get(0).contentType); // newest first
        assertArrayEquals(photo, sent.images.get(0).data);
        assertEquals("image/png", sent.images.get(1).contentType);
        assertArrayEquals(picked, sent.images.get(1).data);

        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric keeps posted notifications by id: one is expected under 55533, on a channel
        // that exists, and none under 45463.
        Notification done = shadowOf(nm).getNotification(55533);
        assertNotNull(nm.getNotificationChannel(done.getChannelId())); // shown from Android 8 on
        assertNull(shadowOf(nm).getNotification(45463));
    }

    @Test
    public void twoTipsSubmittedBeforeTheFirstIsUploadedArriveEachWhole() throws Exception {
        ActivityTipLine tip = openTipLine().get();
        type(tip, R.id.editTextMessage, "Broken window");
        type(tip, R.id.editTextLocationDescription, "Loading dock");
        byte[] picked = image(0xCC2222, "png");
        attachPicked(tip, "window.png", picked);
        // No idle between the two submits, so both uploads are queued before either runs; the
        // second tip has no images, and the first must keep its own.
        tip.findViewById(R.id.buttonSubmit).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); // "New tip", before the upload runs
        type(tip, R.id.editTextMessage, "Spill in the lab");
        type(tip, R.id.editTextLocationDescription, "Room 210");
        tip.findViewById(R.id.buttonSubmit).performClick();
        // One idle runs both queued service starts; the assertions require the tips to arrive in
        // submit order, each with its own fields.
        TestApp.idle();

        List<AppServer.Tip> tips = server.getTips();
        assertEquals(2, tips.size());
        assertEquals("Broken window", tips.get(0).fields.get("message"));
        assertEquals("Loading dock", tips.get(0).fields.get("locationDescription"));
        assertEquals(1, tips.get(0).images.size());
        assertArrayEquals(picked, tips.get(0).images.get(0).data);
        assertEquals("Spill in the lab", tips.get(1).fields.get("message"));
        assertEquals("Room 210", tips.get(1).fields.get("locationDescription"));
        assertEquals(0, tips.get(1).images.size());
    }

    @Test
    public void tipAtMyLocationSendsTheLocationFlag() {
        // Granted before the screen opens, so choosing Yes needs no permission request; the upload
        // must then carry lat and lng but no buildingId.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityTipLine tip = openTipLine().get();
        type(tip, R.id.editTextMessage, "Someone is following me");
        tip.findViewById(R.id.radioButtonYes).performClick();
        assertEquals(View.GONE, tip.findViewById(R.id.buildingView).getVisibility());
        tip.findViewById(R.id.buttonSubmit).performClick();
        TestApp.idle();

        // started() shows the location service was requested through startService, which
        // TestApp.idle then ran.
        assertTrue(started(LocationManagerService.class));
        Map<String, String> f = server.getTips().get(0).fields;
        assertEquals("1", f.get("isAtLocation"));
        assertFalse(f.containsKey("buildingId"));
        assertTrue(f.containsKey("lat") && f.containsKey("lng"));
    }

    @Test
    public void firstYesAsksForLocationAndAGrantStartsTheLocationService() {
        // Without the grant, Yes leads to a runtime request that Robolectric only records, so the
        // test answers it by calling onRequestPermissionsResult with the recorded request code.
        ActivityTipLine tip = openTipLine().get();
        tip.findViewById(R.id.radioButtonYes).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(tip).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertFalse(started(LocationManagerService.class));

        // The grant is also set on the application, because a later checkSelfPermission reads
        // Robolectric's granted set, not the result array.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tip.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.idle();
        // After the grant, Yes must stay checked, the building picker must stay hidden and the
        // location service must start.
        assertTrue(((RadioButton) tip.findViewById(R.id.radioButtonYes)).isChecked());
        assertEquals(View.GONE, tip.findViewById(R.id.buildingView).getVisibility());
        assertTrue(started(LocationManagerService.class));
    }

    @Test
    public void aPhotoDeliveredAfterTheAppWasEndedIsAttached() throws Exception {
        ActivityController<ActivityTipLine> controller = openTipLine();
        ActivityTipLine tip = controller.get();
        tip.findViewById(R.id.buttonAttachMedia).performClick();
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Intent capture = TestApp.nextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(output, new File(STORAGE, "Pictures" + output.getPath().substring("/tip_line_pictures".length())), image(0x2222CC, "jpg"));

        // The system ends the app while the camera is in front, then brings the screen back
        // from its saved state to take the photo.
        Bundle saved = new Bundle();
        // saveInstanceState before destroy captures the bundle the system would keep; the new
        // controller then replays create, start, restore and postCreate with that bundle.
        controller.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<ActivityTipLine> back = Robolectric.buildActivity(ActivityTipLine.class, tip.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The result arrives after restore but before resume, as onActivityResult does for a
        // rebuilt activity, so the screen has to recover the pending photo Uri from its saved
        // state.
        shadowOf(back.get()).receiveResult(capture, Activity.RESULT_OK, null);
        back.resume().visible();
        // Added so tearDown ends the rebuilt screen; the first controller is already destroyed and
        // is skipped there.
        opened.add(back);
        TestApp.idle();
        assertEquals(1, ((ViewGroup) back.get().findViewById(R.id.viewThumbnails)).getChildCount());
    }

    @Test
    public void incompleteTipsAndAFourthImageAreRefusedAndAFailedUploadCanBeRetried() throws Exception {
        ActivityTipLine tip = openTipLine().get();

        // With an empty message the submit must be refused with the message rationale.
        tip.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(tip.getString(R.string.tip_line_message_required_rationale), latestDialog().getContentView().getText().toString());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        type(tip, R.id.editTextMessage, "Door propped open");
        tip.findViewById(R.id.buttonSubmit).performClick();
        // A message alone is still refused with the building description rule; after dismissing it
        // and idling, no upload service may have started.
        assertEquals(tip.getString(R.string.tip_line_building_description_required), latestDialog().getContentView().getText().toString());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.idle();
        assertFalse(started(TipLineUploadService.class));

        // Three different colours, 0x111111, 0x222222 and 0x333333 for i = 0, 1 and 2, so each
        // image has its own bytes.
        for (int i = 0; i < 3; i++) attachPicked(tip, "image" + i + ".png", image(0x111111 * (i + 1), "png"));
        tip.findViewById(R.id.buttonAttachMedia).performClick();
        // The fourth attach must show the rationale formatted with the limit of 3 and start no
        // picker.
        assertEquals(tip.getString(R.string.tip_line_max_media_rationale, 3), latestDialog().getContentView().getText().toString());
        assertNull(TestApp.nextStartedActivity());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        // The session ends on the server, so the upload fails.
        type(tip, R.id.editTextLocationDescription, "Loading dock");
        // expireSessions makes the server refuse the app's session, so this upload must fail and
        // leave no tip on the server.
        server.expireSessions("alice@example.edu");
        tip.findViewById(R.id.buttonSubmit).performClick();
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(server.getTips().isEmpty());

        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification's first action is a retry PendingIntent; getSavedIntents gives
        // its whole intent stack, where the last intent opens the tip screen and the one before it
        // must ask the main screen to show the help line.
        PendingIntent retry = shadowOf(nm).getNotification(55463).actions[0].actionIntent;
        Intent[] stack = shadowOf(retry).getSavedIntents();
        assertTrue(stack[stack.length - 2].getBooleanExtra("key_show_help_line", false));
        // Opening the last intent must restore the message, the location description and all 3
        // images, and must cancel the failure notification.
        ActivityController<ActivityTipLine> retried = open(stack[stack.length - 1]);
        ActivityTipLine again = retried.get();
        assertEquals("Door propped open", ((TextView) again.findViewById(R.id.editTextMessage)).getText().toString());
        assertEquals("Loading dock", ((TextView) again.findViewById(R.id.editTextLocationDescription)).getText().toString());
        assertEquals(3, ((ViewGroup) again.findViewById(R.id.viewThumbnails)).getChildCount());
        assertNull(shadowOf(nm).getNotification(55463));

        // Edits made on the retried form survive a rotation, and the images are shown once.
        type(again, R.id.editTextLocationDescription, "Loading dock B");
        // recreate() rebuilds the retried screen: the edited text must win over the value carried
        // by the retry intent, and re-adding the images would give 6 thumbnails instead of 3.
        again = retried.recreate().get();
        TestApp.idle();
        assertEquals("Loading dock B", ((TextView) again.findViewById(R.id.editTextLocationDescription)).getText().toString());
        assertEquals(3, ((ViewGroup) again.findViewById(R.id.viewThumbnails)).getChildCount());
    }
}
