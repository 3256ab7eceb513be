/*
 * Runs the tip-line form: the user writes a message, says whether the event is at their own
 * location or names a building or place, flags whether it is happening now or involves video, and
 * attaches up to three images picked from storage or taken with the camera. Every widget listener
 * writes into the shared draft TipSubmission, and submitTip validates that draft, hands it to
 * TipLineUploadService, then starts a fresh draft and clears the form. Permission requests come
 * back through onRequestPermissionsResult under codes 155, 156 and 157, and picker and camera
 * results come back through onActivityResult under 567 and 568. The Otto bus is registered in
 * onResume and unregistered in onPause, so location and submission events arrive only while the
 * screen is in the foreground. Saved instance state and a failed-submission relaunch intent use
 * the same keys to refill the draft.
 */
package com.aldezo.main.activities;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.aldezo.main.dialogs.BuildingAdapter.BuildingSelectedListener;
import com.aldezo.main.dialogs.BuildingSelectionDialog;
import com.aldezo.main.dialogs.SessionManager;
import com.aldezo.main.dialogs.Building;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.filter.TipSubmission;
import com.aldezo.main.services.TipLineUploadService;
import com.aldezo.main.services.events.LastKnownLocationEvent;
import com.aldezo.main.services.events.TipSubmittedEvent;
import com.aldezo.main.services.location.LocationManagerService;
import com.aldezo.ucemergency.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements BuildingSelectedListener so that the BuildingSelectionDialog opened from the building
 * text can report the chosen id back through onBuildingSelected.
 */
public class ActivityTipLine extends AppCompatActivity implements BuildingSelectedListener {

    private TextView buildingNameText;
    private CheckBox nowCheck;
    private CheckBox videoCheck;
    private EditText messageEdit;
    private EditText locationEdit;
    /**
     * The tip being edited. Listeners reach it through this field rather than holding a copy, so
     * after submitTip swaps in a new TipSubmission every later edit, location event and building
     * choice goes to the new draft.
     */
    private TipSubmission draft;
    private TextView attachedCountText;
    private View buildingPanel;
    /**
     * Set in onResume and used in onPause. The activity lifecycle always runs onResume before
     * onPause, so the field is set whenever unregister is called.
     */
    private Bus bus;
    /**
     * The platform medium animation time, used as the start delay for CHANGING layout transitions
     * when the form grows or when an attachment is deleted.
     */
    private int animDuration;
    private LinearLayout attachmentsLayout;
    private ViewGroup thumbnailContainer;
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT. It is written to instance state so
     * that a result with code 568 can still be recorded if the activity was re-created while the
     * camera was open.
     */
    private Uri capturedImageUri;
    private RadioButton noRadio;
    /**
     * Absolute file path of the last temp image created. scanMediaFile builds its file URI from
     * it, and it is saved and restored with the instance state.
     */
    private String imagePath;
    /**
     * The temp file for the current capture, kept so that a cancelled capture can delete it. It is
     * not written to instance state, so after re-creation it is null and the cancel branch skips
     * the delete.
     */
    File photoFile;
    /**
     * The last dialog shown through this field. onPause dismisses it, and showAttachMediaDialog
     * dismisses it before opening a new one. Dialogs that are shown without assigning the field
     * are not tracked.
     */
    private MaterialDialog activeDialog;
    /**
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial. This flag tells those two cases apart in requestLocationPermission. It
     * lives only in memory, so it starts as false again after re-creation.
     */
    private boolean locationPermissionAsked;

    /**
     * If the camera permission is already held, this opens the camera at once. Otherwise both
     * branches make the same request under code 156, and onRequestPermissionsResult calls
     * dispatchTakePicture when the permission is granted.
     */
    private void requestCameraPermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        156);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        156);

                Log.i("TipLine", "user has denied camera permission");
            }
        }
        else {
            dispatchTakePicture();
        }
    }

    /**
     * Same pattern as the camera check, but under code 157. A grant leads to
     * showAttachMediaDialog, so storage access is required before the user can choose between
     * picking and taking a photo.
     */
    private void requestStoragePermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        157);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        157);

                Log.i("TipLine", "user has denied storage permission");
            }
        }
        else {
            showAttachMediaDialog();
        }
    }

    /**
     * Creates an empty JPEG in the public Pictures folder, inside a subfolder named after the app
     * name with every character other than A-Z, a-z and 0-9 removed. For example, "My App!"
     * becomes "MyApp". createTempFile adds a unique number after the "IMG_yyyyMMdd_HHmmss_"
     * prefix, so two captures in the same second still get different files. As a side effect it
     * sets imagePath.
     */
    private File createImageFile() throws IOException {
        // A fixed locale keeps the timestamp in ASCII digits whatever the device language is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",                  /* suffix */
                getPicturesDirectory(this.getString(R.string.app_name).replaceAll("[^A-Za-z0-9]","")));      /* directory */

        // Keep the path for the media scanner
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * The camera app writes into the file given as EXTRA_OUTPUT instead of returning image data.
     * If no activity can handle the capture intent, or the file cannot be created, nothing is
     * launched and the user gets no message.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("TipLine" ,"error creating captured image file");
                Log.e("TipLine", ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".fileprovider", so a FileProvider with
                // exactly that authority must be declared for getUriForFile to succeed.
                capturedImageUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                // Code 568 is matched in onActivityResult, both for the OK case and for the cancel
                // case.
                startActivityForResult(takePictureIntent, 568);
            }
        }
    }

    private void scanMediaFile() {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File currentFileUri = new File(imagePath);
        Uri contentUri = Uri.fromFile(currentFileUri);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    /**
     * Switches the draft into at-my-location mode after location access is confirmed. It hides the
     * building panel, clears the building id to the -1 sentinel that submitTip and onCreate treat
     * as "none", and drops the typed description. The null check makes it a no-op if it runs
     * before onCreate has bound the panel.
     */
    private void resetLocationState() {
        if (buildingPanel!=null) {
            buildingPanel.setVisibility(View.GONE);
            draft.setAtLocation(true);
            draft.setBuildingId(-1);
            draft.setLocationDescription(null);
        }
    }

    /**
     * Draws one thumbnail for each restored media URI. addThumbnail adds a path to the list only
     * when it is missing, so looping over the same list here never changes it during the for-each,
     * which would otherwise throw ConcurrentModificationException.
     */
    private void restoreThumbnails() {
        if (draft.getMediaUris().size()>0) {
            for (String tag: draft.getMediaUris()) {
                addThumbnail(tag);
            }
        }
    }

    /**
     * Shows the attachment count through a formatted string resource. For example, two URIs in the
     * draft pass 2 as the format argument.
     */
    private void updateAttachedCount() {
        attachedCountText.setText(getString(R.string.tip_line_uploaded_images, draft.getMediaUris().size()));
    }

    /**
     * On KitKat and later, ACTION_OPEN_DOCUMENT returns a document URI from the system picker.
     * Older versions use ACTION_GET_CONTENT. Either result comes back under code 567.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        startActivityForResult(Intent.createChooser(intent, "Choose Image"), 567);
    }

    /**
     * Positive opens the image picker, negative goes through the camera permission check before
     * capturing, and neutral only closes the dialog. Any earlier tracked dialog is dismissed first
     * so that the new one replaces it.
     */
    private void showAttachMediaDialog() {
        if (activeDialog!=null) {
            activeDialog.dismiss();
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.tip_line_attach_media)
                .content(R.string.tip_line_attach_media_rationale)
                .positiveText(R.string.tip_line_choose_image)
                .negativeText(R.string.tip_line_take_photo)
                .contentColorRes(R.color.primaryText)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .neutralText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        pickImage();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        requestCameraPermission();
                    }
                });
        activeDialog = builder.show();
    }

    /**
     * Runs when Yes is chosen. It has three outcomes when access is missing: a rationale dialog,
     * the first plain system request, or, after a permanent denial, a dialog that points to app
     * settings or location settings. When access is already held, it asks LocationManagerService
     * for the last known location, which arrives later on the bus through
     * onLastKnownLocationReported.
     */
    protected void requestLocationPermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain why the location is needed before asking
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                        .title(R.string.tip_line_location_title)
                        .content(R.string.tip_line_location_rationale)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .contentColorRes(R.color.primaryText)
                        .autoDismiss(true)
                        .canceledOnTouchOutside(false)
                        .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Code 155 is handled in onRequestPermissionsResult, where a grant
                                // fetches the location and a denial switches back to No.
                                ActivityCompat.requestPermissions(ActivityTipLine.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        155);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Declining the explanation returns the choice to No, so the form
                                // keeps asking for a building or a description.
                                noRadio.setChecked(true);
                            }
                        });
                activeDialog = builder.show();

            } else if (!locationPermissionAsked) {
                // Never asked yet, so no rationale is due; the system prompt is shown.
                locationPermissionAsked = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        155);
            } else {
                // When no rationale should be shown after asking, the user is offered app settings
                // or location settings instead, and dismissing the dialog in any way falls back to No.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(R.string.tip_line_location_title)
                        .content(R.string.tip_line_location_rationale_denied)
                        .positiveText(R.string.app_settings)
                        .neutralText(R.string.no_thanks)
                        .negativeText(R.string.location_services)
                        .contentColorRes(R.color.primaryText)
                        .autoDismiss(true)
                        .canceledOnTouchOutside(false)
                        .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .neutralColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Opens this app's system details page, where the user can grant
                                // location access by hand. The radio goes back to No when the
                                // dialog closes, so the user must pick Yes again afterwards.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Opens the device's location settings, for the case where
                                // location services themselves are off.
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                noRadio.setChecked(true);
                            }
                        });
                activeDialog = builder.show();
            }
        }
        else {
            // Permission is already held, so the location is requested and the form switches to
            // at-my-location mode without a prompt.
            LocationManagerService.requestLastKnownLocation(this);
            resetLocationState();
        }
    }

    /**
     * Dispatches on the request code: 567 is a picked image, 568 with OK is a finished capture,
     * and 568 with CANCELED is an aborted capture. A pick whose result has no data URI is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 567 && resultCode == RESULT_OK
                && resultData != null && resultData.getData() != null) {
            // The picked image is delivered as a URI in the result intent
            Uri uri = resultData.getData();
            Log.i("TipLine", "Attaching Image URI: " + uri.toString());
            // This count is set before the new URI is added. addThumbnail then refreshes it with
            // the new total.
            attachedCountText.setText(getString(R.string.tip_line_uploaded_images, draft.getMediaUris().size()));
            addThumbnail(uri.toString());

        } else if (requestCode == 568 && resultCode == RESULT_OK) {
            Log.v("Captured URI", capturedImageUri.toString());
            // The captured URI goes to the front of the list, so the addThumbnail call below finds
            // it already present and does not add it a second time.
            draft.getMediaUris().add(0, capturedImageUri.toString());
            attachedCountText.setText(getString(R.string.tip_line_uploaded_images, draft.getMediaUris().size()));
            addThumbnail(capturedImageUri.toString());
            // Two scan requests are made: one with the content URI and one through scanMediaFile
            // with the file path.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, capturedImageUri));
            scanMediaFile();
        } else if (requestCode == 568 && resultCode == RESULT_CANCELED) {
            // The camera was cancelled after createImageFile had already made an empty file, so
            // that file is removed.
            if (photoFile!=null) {
                if (photoFile.delete()) {
                    Log.i("TipLine", "deleted tmp photo file from capture");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity when no fragments are on the back
        // stack. The explicit finish also closes the activity in the other cases.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. A fresh draft is built, views are bound, the draft is refilled from
        // saved state or from a relaunch intent, and then widgets are set from the draft before
        // their listeners are attached, so that restoring values does not fire prompts or
        // overwrite the draft.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_line);

        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 55463 when the form opens.
        notificationManager.cancel(55463);

        Log.i("TipLine", "on create");

        // A fresh draft. Any restore below overwrites its fields one by one.
        draft = new TipSubmission();

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.re_general_appbar_elevation));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_24dp);
            TextView t = (TextView) findViewById(R.id.toolbarTitle);
            t.setText(getText(R.string.tip_line));
        }

        buildingPanel = findViewById(R.id.buildingView);
        thumbnailContainer = (ViewGroup)findViewById(R.id.viewThumbnails);
        attachmentsLayout = (LinearLayout)findViewById(R.id.parent2);
        // CHANGING transitions are turned on with a delay here, then turned off again in both
        // branches below, so the first show or hide of the building panel does not animate.
        attachmentsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        attachmentsLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, animDuration);


        attachedCountText = (TextView)findViewById(R.id.textViewAttachedMedia);
        RadioButton yesRadio = (RadioButton) this.findViewById(R.id.radioButtonYes);
        noRadio = (RadioButton) this.findViewById(R.id.radioButtonNo);


        if (savedInstanceState != null) {
            draft.setAtLocation(savedInstanceState.getBoolean("key_is_at_location", false));
            // getInt returns 0 when the key is missing. Saved state always writes this key, either
            // as -1 or as a real id.
            draft.setBuildingId(savedInstanceState.getInt("key_building_id"));
            draft.setMessage(savedInstanceState.getString("key_message"));
            draft.setHasVideo(savedInstanceState.getBoolean("key_has_video"));
            draft.setLocationDescription(savedInstanceState.getString("key_location_description"));
            draft.setHappeningNow(savedInstanceState.getBoolean("key_event_us_happening_now"));
            draft.setLatitude(savedInstanceState.getDouble("key_lat"));
            draft.setLongitude(savedInstanceState.getDouble("key_lng"));
            draft.setMediaUris(savedInstanceState.getStringArrayList("key_media_uris"));
            // Restored so that a camera result arriving after the process restarts can still find
            // its URI and file path.
            capturedImageUri = savedInstanceState.getParcelable("key_captured_image_uri");
            imagePath = savedInstanceState.getString("key_image_path");
            restoreThumbnails();
        }
        // A relaunch carrying "key_tip_submission_failed" refills the form from the intent extras
        // using the same keys as the saved state; on re-creation the saved state is used instead,
        // so the thumbnails are not drawn twice.
        if (savedInstanceState == null && getIntent().getExtras()!=null &&
                getIntent().hasExtra("key_tip_submission_failed")) {
            draft.setAtLocation(getIntent().getExtras().getBoolean("key_is_at_location", false));
            draft.setBuildingId(getIntent().getExtras().getInt("key_building_id"));
            draft.setMessage(getIntent().getExtras().getString("key_message"));
            draft.setHasVideo(getIntent().getExtras().getBoolean("key_has_video"));
            draft.setLocationDescription(getIntent().getExtras().getString("key_location_description"));
            draft.setHappeningNow(getIntent().getExtras().getBoolean("key_event_us_happening_now"));
            draft.setLatitude(getIntent().getExtras().getDouble("key_lat"));
            draft.setLongitude(getIntent().getExtras().getDouble("key_lng"));
            draft.setMediaUris(getIntent().getExtras().getStringArrayList("key_media_uris"));
            restoreThumbnails();
        }

        // Ensures the list exists even when neither the bundle nor the intent supplied
        // "key_media_uris". Later size, add and contains calls need a non-null list.
        if(draft.getMediaUris()==null) {
            draft.setMediaUris(new ArrayList<String>());
        }

        for (String s : draft.getMediaUris()) {
            Log.i("TipLine", "Attached Media: " + s);
        }

        attachedCountText.setText(getString(R.string.tip_line_uploaded_images, draft.getMediaUris().size()));

        // isAtLocation holds "the event is at my location"; when true, the building picker is
        // hidden because the device location is used instead.
        if (draft.isAtLocation()) {
            // Set before yesRadio gets its listener, so restoring Yes does not start the location
            // permission flow.
            yesRadio.setChecked(true);
            attachmentsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            buildingPanel.setVisibility(View.GONE);
        } else {
            attachmentsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
            noRadio.setChecked(true);
            buildingPanel.setVisibility(View.VISIBLE);
        }

        // Checking Yes starts the location permission flow. Unchecking it shows the building panel
        // and takes the draft out of at-location mode, leaving the building id and description as
        // they were.
        yesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestLocationPermission();

                } else {
                    buildingPanel.setVisibility(View.VISIBLE);
                    draft.setAtLocation(false);
                }
            }
        });

        ImageButton buttonAttachMedia = (ImageButton)findViewById(R.id.buttonAttachMedia);
        buttonAttachMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No more than three attachments are allowed. With 0 to 2 attached, the storage
                // permission flow runs. With 3, a dialog explains the limit, and that dialog gets
                // the same 3 as its format argument.
                if (draft.getMediaUris().size()<3) {
                    requestStoragePermission();
                } else {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                            .title(R.string.tip_line_max_media_title)
                            .content(getString(R.string.tip_line_max_media_rationale, 3))
                            .positiveText(R.string.ok)
                            .contentColorRes(R.color.primaryText)
                            .autoDismiss(true)
                            .canceledOnTouchOutside(false)
                            .positiveColor(ContextCompat.getColor(ActivityTipLine.this, R.color.colorPrimary));
                    activeDialog = builder.show();
                }
            }
        });

        nowCheck = (CheckBox)findViewById(R.id.checkboxNow);
        // The initial state comes from the draft before the listener is attached, so restoring it
        // does not write back into the draft.
        nowCheck.setChecked(draft.isHappeningNow());
        nowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    draft.setHappeningNow(true);
                } else {
                    draft.setHappeningNow(false);
                }
            }
        });

        videoCheck = (CheckBox)findViewById(R.id.checkboxVideo);

        videoCheck.setChecked(draft.hasVideo());
        // CompoundButton toggles its state before calling the click listener, so isChecked here is
        // the new state. The notice appears only when the box is being ticked. The separate
        // checked-change listener below stores the flag, and it also runs on programmatic changes
        // such as the reset in submitTip.
        videoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCheck.isChecked()) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                            .title(R.string.tip_line_submit_video)
                            .content(R.string.tip_line_submit_video_rationale)
                            .positiveText(R.string.ok)
                            .contentColorRes(R.color.primaryText)
                            .autoDismiss(true)
                            .canceledOnTouchOutside(false)
                            .positiveColor(ContextCompat.getColor(ActivityTipLine.this, R.color.colorPrimary));
                    activeDialog = builder.show();
                }
            }
        });
        videoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    draft.setHasVideo(true);
                } else {
                    draft.setHasVideo(false);
                }
            }
        });

        buildingNameText = (TextView)findViewById(R.id.textViewBuilding);
        buildingNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current building id (-1 when none is chosen) to the dialog. The
                // choice comes back through onBuildingSelected.
                BuildingSelectionDialog.newInstance(draft.getBuildingId()).show(ActivityTipLine.this.getSupportFragmentManager(), null);
            }
        });

        messageEdit = (EditText)findViewById(R.id.editTextMessage);

        messageEdit.setText(draft.getLocationDescription());

        // -1 means no building is chosen. Any other id is looked up in SessionManager to get its
        // display name.
        if (draft.getBuildingId()!=-1) {
            buildingNameText.setText(SessionManager.getInstance().findBuilding(draft.getBuildingId()).getName());
        } else {
            buildingNameText.setText(getString(R.string.select_building));
        }

        locationEdit = (EditText)findViewById(R.id.editTextLocationDescription);

        locationEdit.setText(draft.getLocationDescription());
        // Strip typed newlines and hide the keyboard instead
        locationEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Walks backward from the end, so removing a character never shifts positions
                // still to be checked. For "ab\n" of length 3, index 2 is removed, leaving "ab",
                // and the loop goes on at index 1. Each replace fires this watcher again on the
                // shorter text before the outer loop continues.
                int i = s.length();
                while (i > 0) {

                    // Only the newline is removed. Other characters, including a carriage return,
                    // are kept.
                    if ((s.subSequence(i - 1, i).toString().equals("\n"))) {

                        s.replace(i - 1, i, "");
                        InputMethodManager imm = (InputMethodManager) ActivityTipLine.this
                                .getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(locationEdit
                                .getWindowToken(), 0);
                    }
                    i--;
                }
                // The cleaned location text is stored as the draft's location description.
                draft.setLocationDescription(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Same backward scan as the location field. A pasted "a\nb\n" becomes "ab", and
                // the keyboard is told to hide once for each removed newline.
                int i = s.length();
                while (i > 0) {

                    if ((s.subSequence(i - 1, i).toString().equals("\n"))) {

                        s.replace(i - 1, i, "");
                        InputMethodManager imm = (InputMethodManager) ActivityTipLine.this
                                .getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageEdit
                                .getWindowToken(), 0);
                    }
                    i--;
                }
                // The cleaned message text is stored as the draft's message, which submitTip
                // requires to be non-empty.
                draft.setMessage(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The Submit button always takes the real upload path. Passing true would send the draft
        // to the simulated-failure path instead.
        Button button = (Button)findViewById(R.id.buttonSubmit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTip(false);

            }
        });
        // The texts are set after both watchers are attached, so each setText runs its watcher and
        // copies the text, with newlines removed, back into the draft.
        messageEdit.setText(draft.getMessage());
        locationEdit.setText(draft.getLocationDescription());

        View view = this.findViewById(R.id.debugView);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.GONE);

    }

    /**
     * An Otto subscriber that is called only while the activity is registered, between onResume
     * and onPause. It copies the reported coordinates into whichever draft is current. For a
     * chosen building, submitTip overwrites them with the building's own coordinates.
     */
    @Subscribe
    public void onLastKnownLocationReported(LastKnownLocationEvent event) {
        if (event!=null) {
            Log.i("TipLine", "received last known location");
            draft.setLatitude(event.getLocation().getLatitude());
            draft.setLongitude(event.getLocation().getLongitude());
        }
    }

    /**
     * getIntent is not replaced here, so the extras of a new intent, including a failed-submission
     * relaunch, are not loaded into an instance that already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("TipLine", "on new intent fired");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's close icon acts the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Stops Otto delivery while paused. onResume registers again with the shared bus instance.
        bus.unregister(this);
        // The tracked dialog is closed so that it is not left showing over a paused activity. Its
        // button callbacks use this activity's views.
        if(activeDialog!=null) {
            activeDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case handles the request code sent by one of the request methods. An empty
        // grantResults array (a cancelled request) matches neither branch, so nothing changes.
        switch (requestCode) {
            case 155: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same result as when permission was already held: the location is fetched and
                    // the form switches to at-my-location mode.
                    LocationManagerService.requestLastKnownLocation(this);
                    resetLocationState();
                }
                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A denial sets the form back to No, so a building or a description becomes
                    // required again.
                    noRadio.setChecked(true);
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return;
            }
            case 156: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePicture();
                }
                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // check if we can ask again
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                .title(R.string.tip_line_camera_permission)
                                .content(R.string.tip_line_camera_permission_rationale)
                                .positiveText(R.string.app_settings)
                                .negativeText(R.string.cancel)
                                .contentColorRes(R.color.primaryText)
                                .autoDismiss(true)
                                .canceledOnTouchOutside(false)
                                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                        activeDialog = builder.show();
                    }

                }
                return;
            }
            case 157: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage access was just granted, so the user goes on straight to the
                    // pick-or-capture choice.
                    showAttachMediaDialog();
                }
                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // check if we can ask again
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                .title(R.string.tip_line_media_permission)
                                .content(R.string.tip_line_media_permission_rationale)
                                .positiveText(R.string.app_settings)
                                .negativeText(R.string.cancel)
                                .contentColorRes(R.color.primaryText)
                                .autoDismiss(true)
                                .canceledOnTouchOutside(false)
                                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                        activeDialog = builder.show();
                    }

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // The bus is fetched again on every resume before registering.
        super.onResume();
        bus = BusProvider.getInstance();
        bus.register(this);

        // Location access may have been revoked in settings while the activity was in the
        // background. If it is missing, the form is forced back to No.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            noRadio.setChecked(true);
        }

    }

    /**
     * Writes every draft field under the keys that onCreate reads back. When the draft is in
     * at-location mode, the building id is saved as -1 and the description as "", so for example
     * building 12 with text "lobby" is dropped rather than restored alongside Yes.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_is_at_location", draft.isAtLocation());
        outState.putInt("key_building_id", (draft.isAtLocation() ? -1 : draft.getBuildingId()));
        outState.putString("key_location_description", (draft.isAtLocation() ? "" : draft.getLocationDescription()));
        outState.putString("key_message", draft.getMessage());
        outState.putBoolean("key_has_video", draft.hasVideo());
        outState.putBoolean("key_event_us_happening_now", draft.isHappeningNow());
        outState.putDouble("key_lat", draft.getLatitude());
        outState.putDouble("key_lng", draft.getLongitude());
        outState.putStringArrayList("key_media_uris", draft.getMediaUris());
        // A photo being taken is delivered after the process may have been restarted.
        outState.putParcelable("key_captured_image_uri", capturedImageUri);
        // Needed so that scanMediaFile has a path after a camera result that arrives following
        // re-creation.
        outState.putString("key_image_path", imagePath);
    }

    /**
     * When the bus reports a submitted tip, this cancels the notification with id 55533.
     */
    @Subscribe
    public void onTipSubmissionSuccess(TipSubmittedEvent event) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(55533);
    }

    /**
     * Checks run in this order: a non-empty message, then either at-location mode, a chosen
     * building or a description, then building coordinates. Each failed check shows a dialog that
     * focuses the field to fix, and returns without sending. If all checks pass, the draft goes to
     * the upload service and the form resets.
     */
    private void submitTip(boolean isTest) {
        if (draft.getMessage()==null || draft.getMessage().length()==0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                    .title(R.string.tip_line_complete_required_fields)
                    .content(R.string.tip_line_message_required_rationale)
                    .positiveText(R.string.ok)
                    .contentColorRes(R.color.primaryText)
                    .autoDismiss(true)
                    .canceledOnTouchOutside(false)
                    .positiveColor(ContextCompat.getColor(ActivityTipLine.this, R.color.colorPrimary))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            messageEdit.requestFocus();
                        }
                    });
            activeDialog = builder.show();
            return;
        }

        // Blocks a tip that has no location at all. For example, with No selected, building id -1
        // and an empty description, the dialog appears and locationEdit gets focus.
        if (!draft.isAtLocation()&&
                draft.getBuildingId()== -1 &&
                (draft.getLocationDescription()==null || draft.getLocationDescription().length()==0)) {
            //user has not entered required fields
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                    .title(R.string.tip_line_complete_required_fields)
                    .content(R.string.tip_line_building_description_required)
                    .positiveText(R.string.ok)
                    .contentColorRes(R.color.primaryText)
                    .autoDismiss(true)
                    .canceledOnTouchOutside(false)
                    .positiveColor(ContextCompat.getColor(ActivityTipLine.this, R.color.colorPrimary))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            locationEdit.requestFocus();
                        }
                    });
            activeDialog = builder.show();
            return;
        }

        // Any id of 0 or more counts as a chosen building. In at-location mode the building is
        // ignored even if one is set.
        if (!draft.isAtLocation()&&draft.getBuildingId()>-1) {
            //use selected building to get lat and lng
            Building b = SessionManager.getInstance().findBuilding(draft.getBuildingId());
            // The selected building's getLatitude() value is parsed as the latitude and
            // getLongitude() as the longitude, overwriting any location reported on the bus;
            // either string must parse as a double or this throws NumberFormatException before the
            // tip is sent.
            draft.setLatitude(Double.parseDouble(b.getLatitude()));
            draft.setLongitude(Double.parseDouble(b.getLongitude()));
            Log.v("TipLine", "setting lat/lng manually based on building: " + draft.getLatitude() + "," + draft.getLongitude());
        }

        Log.i("TipLine", "Tip is ready for submission.");
        if (isTest) {
            // true starts the service's simulated-failure path, while the form's own button always
            // passes false.
            TipLineUploadService.startSimulatedFailure(ActivityTipLine.this, draft);
        } else {
            TipLineUploadService.startSubmit(ActivityTipLine.this, draft);
        }
        // After the handoff the activity writes only into this new draft, so later edits do not
        // change the tip that was just sent.
        draft = new TipSubmission();


        // Resetting the widgets fires their listeners and watchers, which copy the cleared values
        // into the new draft.
        locationEdit.setText(null);
        messageEdit.setText(null);
        nowCheck.setChecked(false);
        videoCheck.setChecked(false);
        noRadio.setChecked(true);
        messageEdit.requestFocus();
        // The thumbnails of the sent tip are removed, so the form matches the new draft's media.
        thumbnailContainer.removeAllViews();
        // The new draft's list is empty, so the count shows 0.
        attachedCountText.setText(getString(R.string.tip_line_uploaded_images, draft.getMediaUris().size()));
        // Positive only closes the dialog so another tip can be written. Negative leaves the
        // screen through onBackPressed.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.tip_line_submitted_title)
                .content(R.string.tip_line_submitted_message)
                .positiveText(R.string.tip_line_new_tip)
                .negativeText(R.string.finished)
                .contentColorRes(R.color.primaryText)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        onBackPressed();
                    }
                });
        activeDialog = builder.show();

    }

    /**
     * Puts the path at the front of the draft's media list unless it is already there, then
     * inserts a view at index 0 so that the thumbnails match the list's newest-first order. If
     * Picasso cannot load the image, the view and its URI are removed again. The view also offers
     * a confirmed delete and a tap to open the full image.
     */
    private void addThumbnail(final String path) {
        if(!draft.getMediaUris().contains(path)) {
            draft.getMediaUris().add(0,path);
        }
        // Additions animate with no start delay. The transition listener turns CHANGING off again
        // when a transition ends, so other layout changes do not animate.
        attachmentsLayout = (LinearLayout)findViewById(R.id.parent2);
        attachmentsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        attachmentsLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, 0);
        attachmentsLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                attachmentsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
                attachmentsLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, 0);

            }
        });
        final View item = getLayoutInflater().inflate(R.layout.listitem_tip_line_thumb, null);

        final ImageView thumb = (ImageView) item.findViewById(R.id.imageViewThumb);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The label shows the provider's display name when one is available, and otherwise the URI
        // text, in both cases shortened to its last 25 characters.
        final String displayName = getDisplayName(Uri.parse(path));
        TextView filename = (TextView)item.findViewById(R.id.textViewFilename);
        filename.setText(displayName);

        thumbnailContainer.addView(item, 0);

        // Deferred with post so that the ImageView is attached before Picasso loads into it.
        // resize(0, 400) sets the height to 400 pixels, and the zero width lets Picasso keep the
        // image's aspect ratio.
        thumb.post(new Runnable() {
            @Override
            public void run() {
                RequestCreator request = null;
                request = Picasso.get().load(Uri.parse(path));
                request.resize(0,400);
                request.into(thumb,new Callback() {
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onError(Exception e) {
                        // Drop attachments whose image cannot be loaded
                        thumbnailContainer.removeView(item);
                        // Removing the URI as well as the view keeps the draft, the thumbnails and
                        // the count in step.
                        draft.getMediaUris().remove(path);
                        updateAttachedCount();
                    }
                });

            }
        });
        ImageView delete = (ImageView)item.findViewById(R.id.imageViewDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion asks for confirmation first. The dialog is built and then shown, so
                // that it is kept in activeDialog and closed in onPause.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityTipLine.this)
                        .title(R.string.delete_image)
                        .content(R.string.delete_image_rationale)
                        .positiveText(R.string.delete_image)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                attachmentsLayout = (LinearLayout)findViewById(R.id.parent2);
                                attachmentsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                                // Deletion uses the medium animation delay so that the remaining
                                // thumbnails shift only after the removed one has faded out.
                                attachmentsLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, animDuration);
                                attachmentsLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
                                    @Override
                                    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                                    }

                                    @Override
                                    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                        attachmentsLayout = (LinearLayout)findViewById(R.id.parent2);
                                        attachmentsLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
                                        attachmentsLayout.getLayoutTransition().setStartDelay(LayoutTransition.CHANGING, 0);
                                    }
                                });

                                thumbnailContainer.removeView(item);
                                // Clears the bitmap from the removed view.
                                thumb.setImageBitmap(null);
                                draft.getMediaUris().remove(path);
                                updateAttachedCount();
                            }
                        });

                activeDialog = builder.build();
                activeDialog.show();
            }
        });

        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shared element transition into the image viewer
                ViewCompat.setTransitionName(thumb, "IMAGE");
                Intent intent = new Intent(ActivityTipLine.this, ActivityImageViewer.class);

                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(ActivityTipLine.this, thumb, "IMAGE");

                // The viewer receives the URI as a string under "image_uri". The shared transition
                // name "IMAGE" links the thumbnail to the viewer's image.
                intent.putExtra("image_uri", path);
                ContextCompat.startActivity(ActivityTipLine.this, intent, options.toBundle());
            }
        });
        updateAttachedCount();
    }

    /**
     * Keeps the end of a string, where file names and ids usually sit. With a show limit of 25, a
     * 30-character string becomes "…" followed by its last 25 characters. A 24-character string is
     * returned unchanged, and a string of exactly 25 gets the ellipsis in front of the whole
     * string.
     */
    private String ellipsizeStart(String str) {
        String mod_str;
        int len = str.length() , show = 25;

        if(len < show){

            mod_str = str;

        } else {

            String temp_str = str.substring(len - show,len);
            mod_str = "…" + temp_str;

        }

        return mod_str;
    }

    /**
     * Returns public Pictures/albumName whether or not mkdirs succeeded. mkdirs also returns false
     * when the folder already exists, so the error log appears on every call after the first.
     */
    public File getPicturesDirectory(String albumName)
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs())
        {
            Log.e("TipLine", "Directory not created");
        }
        return file;
    }

    /**
     * Queries the content resolver for the URI and reads the DISPLAY_NAME column from the first
     * row. If there is no cursor or the name is null, it falls back to the whole URI string.
     * Either result goes through ellipsizeStart.
     */
    private String getDisplayName(Uri uri) {
        String displayName = null;
        Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        if (displayName==null) {
            displayName = ellipsizeStart(uri.toString());
        } else {
            displayName = ellipsizeStart(displayName);
        }
        return displayName;
    }

    /**
     * Called by the building dialog. It stores the id and shows that building's name, but it does
     * not change the Yes/No choice. submitTip uses the building only when No is selected.
     */
    @Override
    public void onBuildingSelected(int buildingId) {
        draft.setBuildingId(buildingId);
        buildingNameText.setText(SessionManager.getInstance().findBuilding(buildingId).getName());
    }
}
