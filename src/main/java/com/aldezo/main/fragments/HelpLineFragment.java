/*
 * Shows two slide-to-unlock call buttons, an FAQ button and a tip line button, and handles the
 * CALL_PHONE runtime permission. Each slider reads its number and caption from the module
 * settings. On unlock it opens the dialer with ACTION_DIAL when the permission is missing, or
 * calls directly with ACTION_CALL when it is granted, then starts a report through
 * HelpLineIntentService. The usingDirectCall flag is shared between the unlock listeners and
 * onResume(), so a direct call leaves the sliders unlocked once when the user comes back. Until
 * the about screen has been viewed, onAnimationEnded() opens it and onActivityResult() then asks
 * for the permission; after that, onStart() asks.
 */
package com.aldezo.main.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.aldezo.main.activities.ActivityAboutHelpLine;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.ActivitySupportPage;
import com.aldezo.main.activities.ActivityTipLine;
import com.aldezo.main.customviews.SlidingButton;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.services.HelpLineIntentService;
import com.aldezo.main.services.WorkAloneService;
import com.aldezo.ucemergency.R;

/**
 * Extends AnimatedFragment to use its onAnimationEnded() hook, which decides whether the about
 * screen must come before any permission prompt.
 */
public class HelpLineFragment extends AnimatedFragment {
    
    /**
     * Both sliders are assigned in onCreateView() and reset in onResume() without a null check, so
     * onResume() relies on the view having been created first.
     */
    SlidingButton primaryUnlockButton;
    SlidingButton secondaryUnlockButton;
    // Permission popups
    MaterialDialog phoneDialog;
    
    /**
     * True only while a call was started with ACTION_CALL. The next onResume() then keeps the sliders
     * unlocked once, and clears the flag.
     */
    private boolean usingDirectCall = false;

    /**
     * Asks for CALL_PHONE only when it is not yet granted. If Android says a rationale should be
     * shown, meaning the user denied it before without blocking further prompts, a dialog explains
     * why and only its positive button makes the system request. Otherwise the system request is
     * made at once. Both paths use request code 555, which onRequestPermissionsResult() matches.
     * When the permission is already granted it only logs.
     */
    private void requestCallPermission() {

        int permissionCheck =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(R.string.phone_call_permission);
                builder.content(R.string.phone_call_permission_rationale);
                builder.positiveText(R.string.ok);
                builder.negativeText(R.string.cancel);
                builder.contentColorRes(R.color.primaryText);
                // The dialog closes after either button but not on an outside tap, so the user
                // must choose; cancel skips the request until the next onStart().
                builder.autoDismiss(true);
                builder.canceledOnTouchOutside(false);
                builder.positiveColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                builder.negativeColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // The fragment's own requestPermissions is called so the result reaches
                        // this fragment's onRequestPermissionsResult() rather than the activity's.
                        HelpLineFragment.this.requestPermissions(
                                new String[] {Manifest.permission.CALL_PHONE}, 555);
                    }
                });
                // The builder's show() shows the dialog; it is kept so onPause() can dismiss
                // it. Without that it would outlive the fragment's pause.
                phoneDialog = builder.show();

            } else {
                // Reached both on the first request and when the system will no longer show a
                // rationale; in both cases the system prompt is requested directly.
                Log.i("HelpLineFragment", "user has denied ACTION_CALL permission");
                requestPermissions(
                        new String[] {Manifest.permission.CALL_PHONE}, 555);
            }
        } else {
            Log.i("HelpLineFragment", "Permission ACTION_DIAL granted.");
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only the rationale dialog is closed here; a system permission prompt is not affected.
        if (phoneDialog != null) {
            phoneDialog.dismiss();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // reset the sliders
        if (Build.VERSION.SDK_INT < 23) {
            primaryUnlockButton.setUnlocked(false);
            secondaryUnlockButton.setUnlocked(false);
        } else {
            // Example: the user unlocks the primary slider with CALL_PHONE granted, so
            // usingDirectCall becomes true. The call screen pauses this fragment, and on return
            // this branch clears the flag and leaves the slider unlocked. The next resume resets
            // both sliders.
            if (usingDirectCall) {
                usingDirectCall = false;
            } else {
                primaryUnlockButton.setUnlocked(false);
                secondaryUnlockButton.setUnlocked(false);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // On first run the about screen has not been viewed, so no prompt appears here and the
        // request comes from onActivityResult() instead.
        if (AppPreferences.hasViewedAboutHelpLine(getActivity())) {
            requestCallPermission();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no such item, so the item is hidden only if
        // present.
        MenuItem menuItem = menu.findItem(R.id.action_modules);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getActivity() may be null when detached, so the cast result is checked. The title view is only
        // looked up when getSupportActionBar() returns non-null.
        ActivityMain mActivity = (ActivityMain)getActivity();
        if (mActivity != null) {
            if (mActivity.getSupportActionBar() != null){
                TextView titleTV = mActivity.findViewById(R.id.toolbarTitle);
                titleTV.setText(getText(R.string.help_line));
            }
        }
        // Called on each onCreate(), before the view exists.
        WorkAloneService.requestBuildingLocations(getActivity());
    }
    
    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // Opens the about screen with request code 7897; whatever it returns, onActivityResult()
        // follows with the permission request.
        if (!AppPreferences.hasViewedAboutHelpLine(getActivity())) {
            Intent aboutActivityIntent = new Intent(getActivity(), ActivityAboutHelpLine.class);
            startActivityForResult(aboutActivityIntent, 7897);
        }
    }
    
    /**
     * Returns true only when the audio mode is MODE_IN_CALL; other modes such as MODE_RINGTONE or
     * MODE_IN_COMMUNICATION count as not in a call.
     */
    private boolean isInCall(Context context) {
        boolean isInCall = false;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = manager.getMode();
        if (mode == AudioManager.MODE_IN_CALL) {
            isInCall = true;
        } else  {
            isInCall = false;
        }

        return isInCall;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, including a cancelled about screen, so returning
        // from it always leads to the permission check.
        requestCallPermission();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_help_line, container, false);
        
        // Captions fall back to string resources when the settings have no label key.
        primaryUnlockButton = rootView.findViewById(R.id.unlock1);
        String primaryPhoneLabel = AppPreferences.getModuleSettings(getActivity()).
                getString("helpline.primary_phone_label",
                        getString(R.string.help_line_button_primary_text_default));
        primaryUnlockButton.setCaption(primaryPhoneLabel);
        primaryUnlockButton.setOnUnlockListener(new SlidingButton.OnUnlockListener() {
            @Override
            public void onUnlock() {
                // While a call is active, the slider is kept in its unlocked position, a toast is
                // shown and nothing is dialled or reported.
                if (isInCall(getActivity())) {
                    primaryUnlockButton.setUnlocked(true);
                    Toast.makeText(getActivity(), getString(R.string.phone_already_active),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String primaryPhoneNumber = AppPreferences.getModuleSettings(getActivity()).
                        getString("helpline.primary_phone_number", "0");
                // "0" is the default for a missing key and is treated as not configured, as for
                // the support page below. No call is placed and no report is sent.
                if (primaryPhoneNumber.equals("0")) {
                    Toast.makeText(getActivity(), "Phone number not setup correctly, or undefined",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Checked on each unlock instead of cached, since the user can revoke it in
                // settings at any time. Without it ACTION_DIAL opens the dialer with the number
                // filled in for the user to confirm; with it ACTION_CALL places the call at once.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // Cleared so that returning from the dialer resets the sliders in onResume().
                    usingDirectCall = false;
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + primaryPhoneNumber));
                        startActivity(intent);
                        // The report starts only after startActivity() returns; if starting the
                        // activity throws, no report is sent and the exception message is toasted.
                        HelpLineIntentService.startReport911(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Set before startActivity(), so the flag is already true when this fragment
                    // is paused and resumed around the call.
                    usingDirectCall = true;
                    try {
                        Intent intent =
                                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + primaryPhoneNumber));
                        startActivity(intent);
                        HelpLineIntentService.startReport911(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        secondaryUnlockButton = rootView.findViewById(R.id.unlock2);
        String secondaryPhoneLabel = AppPreferences.getModuleSettings(getActivity()).
                getString("helpline.secondary_phone_label",
                        getString(R.string.help_line_button_secondary_text_default));
        secondaryUnlockButton.setCaption(secondaryPhoneLabel);
        // Mirrors the primary slider, except that it reads the secondary number and starts
        // startReportCampusSecurity() instead of startReport911().
        secondaryUnlockButton.setOnUnlockListener(new SlidingButton.OnUnlockListener() {
            @Override
            public void onUnlock() {
                if (isInCall(getActivity())) {
                    secondaryUnlockButton.setUnlocked(true);
                    Toast.makeText(getActivity(), getString(R.string.phone_already_active),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String secondaryPhoneNumber = AppPreferences.getModuleSettings(getActivity()).
                        getString("helpline.secondary_phone_number", "0");
                // Same check as the primary button.
                if (secondaryPhoneNumber.equals("0")) {
                    Toast.makeText(getActivity(), "Phone number not setup correctly, or undefined",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    usingDirectCall = false;
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + secondaryPhoneNumber));
                        startActivity(intent);
                        HelpLineIntentService.startReportCampusSecurity(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    usingDirectCall = true;
                    try {
                        Intent intent =
                                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + secondaryPhoneNumber));
                        startActivity(intent);
                        HelpLineIntentService.startReportCampusSecurity(getActivity());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        
        Button showFAQButton = rootView.findViewById(R.id.buttonFAQ);
        showFAQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is the default for a missing key and means not configured; a set id is passed
                // with the FAQ title and a page type to ActivitySupportPage.
                int supportPageId = AppPreferences.getModuleSettings(getActivity())
                        .getInt("helpline.support_page_id", 0);
                if (supportPageId == 0) {
                    Toast.makeText(getActivity(),
                            "Support page / FAQ not setup correctly, or undefined",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent faqIntent = new Intent(getActivity(), ActivitySupportPage.class);
                faqIntent.putExtra("key_page_title", getString(R.string.faq));
                faqIntent.putExtra("key_page_id", supportPageId);
                faqIntent.putExtra("key_page_type", "key_help_page");
                startActivity(faqIntent);
            }
        });

        Button showTipLineButton = rootView.findViewById(R.id.buttonTipLine);
        showTipLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip line screen is opened with no extras.
                Intent tipLineIntent = new Intent(getActivity(), ActivityTipLine.class);
                startActivity(tipLineIntent);
            }
        });
        
        return rootView;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 555 from requestCallPermission() is examined; any other code goes
        // straight to the superclass.
        switch (requestCode) {
            case 555:
                // The condition holds only when at least one result came back and the first one is
                // PERMISSION_DENIED; an empty array, as Android delivers when a request is
                // interrupted, skips it.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
                }
                break;
            default:
                break;
        }
        // The superclass is called after the switch for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.help_line, menu);
        // The help_line menu is inflated here, and onPrepareOptionsMenu() then hides
        // action_modules if it is present.
        super.onCreateOptionsMenu(menu, inflater);
    }
}
