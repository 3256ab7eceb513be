/*
 * Shared base for the sign-in and account screens. It keeps one dialog slot used by both the
 * progress and the message dialogs, and a snackbar helper anchored to rootView. It also defines
 * Callable tasks that call ApiClient off the main thread, each filling a SynchronizedIntList with
 * error codes. TaskResult-returning tasks can be chained with the two Continuation handlers, each
 * of which first checks shouldStop and passes an earlier failure through untouched. Successful
 * sign-in and activation store the session id, agent id, terms flag and any device settings in
 * AppPreferences, and navigateAfterLogin then picks the next screen from stored values.
 */
package com.aldezo.main.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.aldezo.main.activities.ActivityAgentProfile;
import com.aldezo.main.activities.ActivityDisclaimer;
import com.aldezo.main.activities.ActivityMain;
import com.aldezo.main.activities.BaseActivity;
import com.aldezo.main.alert.Dataset;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.GroupConfig;
import com.aldezo.main.alert.Label;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.device.DeviceInfo;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.util.EmailValidator;
import com.aldezo.main.module.ModuleTile;
import com.aldezo.main.prefs.AppPreferences;
import com.aldezo.main.settings.SettingsStore;
import com.aldezo.ucemergency.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseFragment extends Fragment {

    /**
     * Holds whichever dialog was shown last, from either showProgressDialog or showMessageDialog;
     * showing a new one replaces the reference without closing the previous one.
     */
    private MaterialDialog progressDialog;
    /**
     * Subclasses assign this in onCreateView before calling showSnackbar, since the snackbar is
     * anchored to it.
     */
    protected View rootView;

    /**
     * Override the onPause method to ensure that the progress dialog
     * is dismissed when the fragment is changed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // A null slot means no dialog has been shown yet; otherwise an open dialog is closed so it
        // does not stay over a paused screen.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Override this method to ensure that the progress dialog
     * is dismissed when the fragment is changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Closes any dialog still referenced when the fragment comes back, so a non-cancelable
        // dialog cannot stay over the screen.
        dismissDialog();
    }

    protected void showProgressDialog(String title, String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);
        builder.content(message);
        // Indeterminate, and neither back nor an outside tap closes it, so only dismissDialog or
        // onPause removes it.
        builder.progress(true, 0);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);

        progressDialog = builder.show();
    }

    protected void showSnackbar(String message) {
        // LENGTH_INDEFINITE keeps the message up until the OK action is tapped or another snackbar
        // replaces it; tapping the action dismisses the snackbar even though its click handler
        // does nothing.
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        
            }
        });
        snackbar.show();
    }

    protected void showMessageDialog(String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(message);
        // Same indeterminate, non-cancelable settings as the progress dialog, but with no title.
        builder.progress(true, 0);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);

        progressDialog = builder.show();
    }

    protected void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Outcome of a task chain: an empty error list means success so far, and codes added by
     * ApiClient calls or by the handlers below mark a failure.
     */
    class TaskResult {

        private SynchronizedIntList error;

        TaskResult() {
            error = new SynchronizedIntList();
        }

        void clearErrors() {
            getError().clear();
        }

        int getErrorCode() {
            // Returns the first recorded code, or 0 when the list is empty; for codes [6001, 2] it
            // returns 6001.
            return error.isNotEmpty() ? error.getOrDefault(0, 0) : 0;
        }

        SynchronizedIntList getError() {
            return error;
        }

        boolean hasError() {
            return error.isNotEmpty();
        }

        boolean shouldStop(Task<TaskResult> task) {
            // True when the task threw or completed with error codes; the handlers use it to pass
            // an earlier failure on unchanged.
            return !task.isSuccessful() || (task.isSuccessful() && task.getResult().hasError());
        }
    }

    protected class ActivateUserTask implements Callable<TaskResult> {

        private String email;
        private String activationCode;
        private String password;

        ActivateUserTask(String email, String activationCode, String password) {
            this.email = email;
            this.activationCode = activationCode;
            this.password = password;
        }

        /**
         * Runs on a background executor. Session data is cleared before the request, and the
         * result's error list is handed to ApiClient to fill. Returns the result with no errors on
         * success, the result with its codes when the server refused, and null when there was
         * neither a response nor an error code.
         */
        @Override
        public TaskResult call() throws JSONException {
            TaskResult result = new TaskResult();
            JSONObject response;
            ((BaseActivity) getActivity()).clearSessionData();

            DeviceInfo deviceInfo = new DeviceInfo(getActivity());
            response = ApiClient.getInstance(getActivity()).activateUser(email, activationCode, password, deviceInfo, result.getError());
            if (response != null && !result.hasError()) {
                // getString throws JSONException when session_id is missing, which fails the whole
                // task; agent_id and show_terms fall back to 0 and false instead.
                AppPreferences.putString(getActivity(), "session_id", response.getString("session_id"));
                AppPreferences.putInt(getActivity(), "agent_id", response.optInt("agent_id", 0));
                AppPreferences.putBoolean(getActivity(), "show_app_terms", response.optBoolean("show_terms", false));

                // The settings block is optional, and a parse error in it is only logged, so the
                // activation still counts as successful.
                if (response.has("settings") && !response.isNull("settings")) {
                    try {
                        JSONObject settingsJson = response.getJSONObject("settings");
                        SettingsStore settings = new SettingsStore();
                        SettingsStore.loadJson(settings, settingsJson, null, null);
                        AppPreferences.saveDeviceSettings(getActivity(), settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }
            if (result.hasError()) {
                return result;
            }
            return null;
        }
    }

    /**
     * Same flow as ActivateUserTask but activates a team; with a null team id the call that takes no id
     * is used.
     */
    protected class ActivateTeamTask implements Callable<TaskResult> {

        private String teamId;
        private String email;
        private String password;
        private String activationCode;

        ActivateTeamTask(String email, String activationCode, String password, String teamId) {
            this.email = email;
            this.password = password;
            this.activationCode = activationCode;
            this.teamId = teamId;
        }

        /**
         * Session data is cleared before either request, as in ActivateUserTask.
         */
        @Override
        public TaskResult call() throws JSONException {
            TaskResult result = new TaskResult();
            JSONObject response;
            ((BaseActivity) getActivity()).clearSessionData();

            DeviceInfo deviceInfo = new DeviceInfo(getActivity());
            if (teamId != null) {
                response = ApiClient.getInstance(getActivity()).activateTeam(email, activationCode, password, deviceInfo, teamId, result.getError());
            } else {
                response = ApiClient.getInstance(getActivity()).activateTeamWithoutId(email, activationCode, password, deviceInfo, result.getError());
            }
            // From here the response handling matches ActivateUserTask: session values, then
            // optional settings, and the same three kinds of return value.
            if (response != null && !result.hasError()) {
                AppPreferences.putString(getActivity(), "session_id", response.getString("session_id"));
                AppPreferences.putInt(getActivity(), "agent_id", response.optInt("agent_id", 0));
                AppPreferences.putBoolean(getActivity(), "show_app_terms", response.optBoolean("show_terms", false));

                if (response.has("settings") && !response.isNull("settings")) {
                    try {
                        JSONObject settingsJson = response.getJSONObject("settings");
                        SettingsStore settings = new SettingsStore();
                        SettingsStore.loadJson(settings, settingsJson, null, null);
                        AppPreferences.saveDeviceSettings(getActivity(), settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            }
            if (result.hasError()) {
                return result;
            }
            return null;
        }
    }

    /**
     * Signs in one of three ways: isCasLogin takes priority over isAadLogin, and only the
     * password path sends the password.
     */
    protected class SessionTask implements Callable<TaskResult> {

        private String identifier;
        private String password;
        private boolean isAadLogin;
        private boolean isCasLogin;

        SessionTask(String identifier, String password, boolean isCasLogin, boolean isAadLogin) {
            this.isCasLogin = isCasLogin;
            this.isAadLogin = isAadLogin;
            this.identifier = identifier;
            this.password = password;
        }

        /**
         * After whichever login call runs, the handling matches ActivateUserTask: stored session
         * values and optional settings on success, the result with its codes on refusal, and null
         * otherwise.
         */
        @Override
        public TaskResult call() throws JSONException {
            TaskResult result = new TaskResult();

            JSONObject response;

            ((BaseActivity) getActivity()).clearSessionData();

            DeviceInfo deviceInfo = new DeviceInfo(getActivity());

            if (isCasLogin) {
                response = ApiClient.getInstance(getActivity()).loginWithCas(identifier, deviceInfo, result.getError());
            } else {
                if (isAadLogin) {
                    response = ApiClient.getInstance(getActivity()).loginWithAad(identifier, deviceInfo, result.getError());
                } else {
                    ApiClient apiClient = ApiClient.getInstance(getActivity());
                    EmailValidator.validatePassword(password);
                    response = apiClient.login(identifier, password, deviceInfo, result.getError());
                }
            }

            if (response != null && !result.hasError()) {
                AppPreferences.putString(getActivity(), "session_id", response.getString("session_id"));
                AppPreferences.putInt(getActivity(), "agent_id", response.optInt("agent_id", 0));
                AppPreferences.putBoolean(getActivity(), "show_app_terms", response.optBoolean("show_terms", false));

                if (response.has("settings") && !response.isNull("settings")) {
                    try {
                        JSONObject settingsJson = response.getJSONObject("settings");
                        SettingsStore settings = new SettingsStore();
                        SettingsStore.loadJson(settings, settingsJson, null, null);
                        AppPreferences.saveDeviceSettings(getActivity(), settings);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return result;
            } else {
                if (result.hasError()) {
                    return result;
                }
            }

            return null;
        }
    }

    /**
     * Sends the profile fields to requestAccess; a response, or a refusal with its error codes,
     * counts as a result.
     */
    protected class RequestAccessTask implements Callable<TaskResult> {

        private String email;
        private String lastName;
        private String firstName;
        private String phone;

        RequestAccessTask(String email, String lastName, String firstName, String phone) {
            this.email = email;
            this.lastName = lastName;
            this.firstName = firstName;
            this.phone = phone;
        }

        @Override
        public TaskResult call() {
            TaskResult result = new TaskResult();
            JSONObject response;
            // The email goes as its own argument, and the other three fields go in the map under
            // the keys lastname, firstname and phone.
            HashMap<String, String> params = new HashMap<>();
            params.put("lastname", lastName);
            params.put("firstname", firstName);
            params.put("phone", phone);

            response = ApiClient.getInstance(getActivity()).requestAccess(email, params, result.getError());
            // Unlike the sign-in tasks, nothing is stored from the response; null is returned only
            // when there is no response and no error code.
            if (response != null || result.hasError()) {
                return result;
            }

            return null;
        }
    }

    /**
     * Checks a team activation code with the server and returns true only when a response came
     * back and no error code was recorded; the codes go to a local list and are not returned.
     */
    protected class VerifyTeamCodeTask implements Callable<Boolean> {

        private String activationCode;

        VerifyTeamCodeTask(String activationCode) {
            this.activationCode = activationCode;
        }

        @Override
        public Boolean call() {
            JSONObject response;
            SynchronizedIntList errorCode = new SynchronizedIntList();

            response = ApiClient.getInstance(getActivity()).verifyTeamActivationCode(activationCode, errorCode);
            if (response != null && !errorCode.isNotEmpty()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Same check as VerifyTeamCodeTask, but for a user code, which the server call pairs with the
     * email.
     */
    protected class VerifyUserCodeTask implements Callable<Boolean> {

        private String activationCode;
        private String email;

        VerifyUserCodeTask(String activationCode, String email) {
            this.activationCode = activationCode;
            this.email = email;
        }

        @Override
        public Boolean call() {
            JSONObject response;
            SynchronizedIntList errorCode = new SynchronizedIntList();

            response = ApiClient.getInstance(getActivity()).verifyUserActivationCode(email, activationCode, errorCode);
            if (response != null && !errorCode.isNotEmpty()) {
                return true;
            }

            return false;
        }
    }
    
    public class ResetPasswordWithCodeTask implements Callable<Boolean> {

        private String email;
        private String resetCode;
        private String password;

        /**
         * The constructor takes password before resetCode, while the API call below takes
         * resetCode before password, so callers follow the constructor order.
         */
        ResetPasswordWithCodeTask(String email, String password, String resetCode) {
            this.email = email;
            this.password = password;
            this.resetCode = resetCode;
        }

        @Override
        public Boolean call() {
            JSONObject response;
            SynchronizedIntList errorCode = new SynchronizedIntList();

            response = ApiClient.getInstance(getActivity()).resetPasswordWithCode(email, resetCode, password, errorCode);
            if (response != null && !errorCode.isNotEmpty()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Asks the server to send the activation again; a response or recorded error codes yield the
     * result, and null means neither.
     */
    public class ResendActivationTask implements Callable<TaskResult> {

        private String email;
        private String password;

        ResendActivationTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public TaskResult call() {
            TaskResult result = new TaskResult();
            JSONObject response;

            response = ApiClient.getInstance(getActivity()).sendActivation(email, password, result.getError());
            if (response != null || result.hasError()) {
                return result;
            }

            return null;
        }
    }

    /**
     * Starts a password reset for the email; its return value follows the same rule as
     * ResendActivationTask.
     */
    public class RequestResetCodeTask implements Callable<TaskResult> {

        private String email;

        RequestResetCodeTask(String email) {
            this.email = email;
        }

        @Override
        public TaskResult call() {
            TaskResult result = new TaskResult();
            JSONObject response;

            response = ApiClient.getInstance(getActivity()).resetPassword(email, result.getError());
            if (response != null || result.hasError()) {
                return result;
            }

            return null;
        }
    }

    /**
     * Continuation that, after a successful sign-in or activation step, downloads the agent's
     * field groups, custom labels and field values and saves them together as one Dataset.
     */
    public class LoadAgentDataHandler implements Continuation<TaskResult, TaskResult> {

        @Override
        public TaskResult then(Task<TaskResult> task) {
            // An earlier failure or error code is returned unchanged, and no profile requests are
            // made.
            if (task.getResult().shouldStop(task)) {
                return task.getResult();
            }
            JSONObject fieldGroups;
            ArrayList<FieldValue> fieldValues;
            ArrayList<Label> customLabels;

            // All three requests run even if an earlier one records an error, and all append to
            // the same error list.
            fieldGroups = ApiClient.getInstance(getActivity()).getAgentFieldGroups(task.getResult().getError());
            GroupConfig config = GroupConfig.fromJson(fieldGroups);

            customLabels = Label.parseLabels(ApiClient.getInstance(getActivity()).getAgentFieldGroupCustomLabels(task.getResult().getError()));
            fieldValues = FieldValue.parseFieldValues(ApiClient.getInstance(getActivity()).getAgentFieldValues(task.getResult().getError()));

            // Data is saved only when all three parsed to non-null; otherwise code 2 is appended
            // so a later shouldStop check halts the chain. For example, labels that fail to parse
            // while config and values succeed give errors [2].
            if (config != null && customLabels != null && fieldValues != null) {
                Dataset dataset = new Dataset();
                dataset.setProfileReady(true);
                dataset.setConfig(config);
                dataset.setCustomLabels(customLabels);
                dataset.setFieldValues(fieldValues);
                ContentDatabaseHelper.getInstance(getActivity()).saveSyncData(dataset);
            } else {
                task.getResult().getError().add(2);
            }
            return task.getResult();
        }
    }

    /**
     * Continuation that fetches the active modules and stores the settings built from them.
     */
    public class ApplySettingsHandler implements Continuation<TaskResult, TaskResult> {

        @Override
        public TaskResult then(Task<TaskResult> task) throws JSONException {
            if (task.getResult().shouldStop(task)) {
                return task.getResult();
            }
            JSONObject response = ApiClient.getInstance(getActivity()).getActiveModules(task.getResult().getError());
            // Saves only when a response came back and no error code was recorded, including codes
            // left by this same call.
            if (response != null && !task.getResult().getError().isNotEmpty()) {
                SettingsStore settings = ModuleTile.fromJson(getActivity(), response);
                AppPreferences.saveModuleSettings(getActivity(), settings);
            } else {
                // When 6001 is the first code, every code is cleared, not just that one, so the
                // chain continues as a success. For example [6001] and [6001, 2] both become
                // empty, and no module settings are saved.
                if (task.getResult().getErrorCode() == 6001) {
                    task.getResult().clearErrors();
                }
            }
            return task.getResult();
        }
    }

    /**
     * Chooses the screen to show after a successful sign-in from stored values, and finishes the
     * current activity in every branch.
     */
    protected void navigateAfterLogin() {
        try {
            // Records the installed version code first; if the package lookup fails, the code is
            // not saved and navigation still goes ahead.
            int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            AppPreferences.setLastVersionCode(getActivity(), versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With a valid profile, the server disclaimer setting wins over the app terms flag; only
        // when neither applies is the agent marked active and the main screen opened.
        if (ActivityAgentProfile.isFormValid(getActivity())) {
            AppPreferences.putBoolean(getActivity(), "has_profile", true);
            boolean showDisclaimer = AppPreferences.getServerSettings(getActivity()).getBoolean("disclaimer.show", false);
            if (showDisclaimer) {
                Intent intent = new Intent(getActivity(), ActivityDisclaimer.class);
                getActivity().startActivity(intent);
            } else {
                boolean shouldShowTerms = AppPreferences.shouldShowAppTerms(getActivity());
                if (shouldShowTerms) {
                    Intent intent = new Intent(getActivity(), ActivityDisclaimer.class);
                    // The same disclaimer screen serves for the terms, told apart by this extra.
                    intent.putExtra("key_setup_for_terms", true);

                    getActivity().startActivity(intent);
                } else {
                    AppPreferences.putBoolean(getActivity(), "agent_active", true);

                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    getActivity().startActivity(intent);
                }
            }
            getActivity().finish();
        } else {
            // An incomplete profile sends the user to the profile form, flagged as not logged in.
            Intent intent = new Intent(getActivity(), ActivityAgentProfile.class);
            intent.putExtra("user_not_logged_in", true);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }
}
