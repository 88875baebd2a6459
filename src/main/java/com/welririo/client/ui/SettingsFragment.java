package com.welririo.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.welririo.client.settings.SettingsValidator;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

/**
 * This class implements the Preference Fragment which displays client settings.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Constants.
     */
    public  static final int RESULT_NOT_HANDLED = 0;
    public  static final int RESULT_HANDLED = 1;
    public  static final int RESULT_DISABLE_KIOSK_MODE = 2;
    public  static final int RESULT_DISABLE_RESTRICTIONS = 3;
    private static final String TAG = "SettingsFragment";
    private static final int MODE_CHANGE_CLICKS = 10;
    private static final int CLICK_TIMEOUT = 500;

    /**
     * Private members.
     */
    private Preference mShowLogsPreference;
    private int mDebugModeClickCounter;
    private long mDebugModePreviousClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArmLogger.verbose(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Defaults are written before the screen is built, so every ListPreference has a value
        // when updateView parses it. Passing false keeps values already stored.
        PreferenceManager.setDefaultValues(this.getActivity(), R.xml.client_preferences, false);
        addPreferencesFromResource(R.xml.client_preferences);

        PreferenceScreen screen = getPreferenceScreen();

        // The new value arrives as a String and must parse as an integer. Returning false rejects
        // it, and the stored value is kept.
        Preference queryIntervalPreference = screen.findPreference("query_interval_minutes");
        queryIntervalPreference.setOnPreferenceChangeListener((preference, newValue) ->
            isValidIntervalValue(preference, newValue));

        Preference inventoryIntervalPreference = screen.findPreference("inventory_interval_minutes");
        inventoryIntervalPreference.setOnPreferenceChangeListener((preference, newValue) ->
            isValidIntervalValue(preference, newValue));

        // The screen is refreshed here and again in onResume, because changes made while paused
        // are not seen by the listener.
        updateView(screen);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preferences, container, false);
        return view;
    }

    @Override
    public void onResume() {
        ArmLogger.verbose(TAG, "onResume()");
        super.onResume();

        // This is paired with the unregister call in onPause, so summaries are only updated while
        // the fragment is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Update view.
        PreferenceScreen screen = getPreferenceScreen();
        updateView(screen);
    }

    @Override
    public void onPause() {
        ArmLogger.verbose(TAG, "onPause()");
        super.onPause();

        // Unregister preferences listener.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 10 and 20 must match the ones passed to startActivityForResult in
        // onPreferenceTreeClick. Result codes other than RESULT_OK and -2, such as
        // RESULT_CANCELED, do nothing.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 10:
                        ArmLogger.debug(TAG, "Security dialog closed with successful authentication for disabling kiosk mode");
                        try {
                            SafeManager.kioskMode().disableKioskMode();

                            // Update kiosk mode status on activity finish.
                            updateKioskModePreference(getPreferenceScreen().findPreference("disable_kiosk_mode"));

                            Toast.makeText(getActivity(), getString(R.string.toast_kiosk_mode_disabled), Toast.LENGTH_LONG).show();
                        } catch (com.welririo.client.samsung.ServiceException se) {
                            // Something failed while trying to disable kiosk mode, log error.
                            ArmLogger.warn(TAG, se, "Failed to disable kiosk mode or restrictions");
                        } catch (ServiceException e) {
                            // SAFE not supported, do nothing.
                        }
                        break;
                    case 20:
                        // The non-short-circuit | makes both clear calls run even when the SAFE
                        // one succeeds. The preference is refreshed and the toast shown if either
                        // call succeeded.
                        ArmLogger.debug(TAG, "Security dialog closed with successful authentication for disabling restrictions");

                        // Clear restrictions
                        if ((clearSAFERestrictions()) | (clearAFWRestrictions())) {
                            // Update restrictions status.
                            updateRestrictionsPreference(getPreferenceManager().findPreference("disable_restrictions"));

                            Toast.makeText(getActivity(), getString(R.string.toast_restrictions_cleared), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
                break;
            case -2:
                // Security dialog reported failed authentication.
                Toast.makeText(getActivity(), getString(R.string.toast_invalid_security_code), Toast.LENGTH_LONG).show();
                ArmLogger.debug(TAG, "Security dialog closed without successful authentication");
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update preference summary.
        Preference preference = getPreferenceScreen().findPreference(key);
        // findPreference returns null for keys that have no preference on this screen, and those
        // changes are ignored.
        if (preference != null) {
            updatePreferenceSummary(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The security code dialog is started only for the two disable results. Everything else is
        // either already handled or passed on by returning false.
        switch (handlePreferenceTreeClick(preference)) {
            case RESULT_HANDLED:
                return true;
            case RESULT_DISABLE_KIOSK_MODE:
                // Disable kiosk mode by asking user for correct security code.
                Intent disableKioskModeIntent = new Intent(getActivity(), SecurityCodeDialogActivity.class);
                disableKioskModeIntent.putExtra("title", getString(R.string.dialog_security_code_kiosk_mode_policy_title));
                startActivityForResult(disableKioskModeIntent, 10);
                return true;
            case RESULT_DISABLE_RESTRICTIONS:
                // Disable restrictions by asking user for correct security code.
                Intent disableRestrictionsIntent = new Intent(getActivity(), SecurityCodeDialogActivity.class);
                disableRestrictionsIntent.putExtra("title", getString(R.string.dialog_security_code_restrictions_policy_title));
                startActivityForResult(disableRestrictionsIntent, 20);
                return true;
            default:
                return false;
        }
    }

    /**
     * Handle preference tree click.
     * @param preference preference clicked by user.
     * @return result based on user input:
     * <br/>RESULT_DISABLE_KIOSK_MODE - user has clicked on kiosk mode option, will require security code to disable,
     * <br/>RESULT_DISABLE_RESTRICTIONS - user has clicked on restrictions option, will require security code to disable,
     * <br/>RESULT_HANDLED - preference clicked and handled,
     * <br/>RESULT_NOT_HANDLED - preference not handled.
     */
    public int handlePreferenceTreeClick(Preference preference) {
        if ("view_logs".equals(preference.getKey())) {
            // The viewer opens the log path with ".0" appended, not the base path.
            String currentLogFilePath = ArmLogger.logFilePath() + ".0";
            if (isLogFileAccessible(currentLogFilePath)) {
                Intent viewLogsIntent = new Intent(getActivity(), LogViewerActivity.class);
                viewLogsIntent.putExtra("extra_log_file", currentLogFilePath);
                startActivity(viewLogsIntent);
            } else {
                Toast.makeText(getActivity(), R.string.toast_log_file_not_available, Toast.LENGTH_LONG).show();
            }

            // This returns RESULT_HANDLED even when the file is unavailable, so the click is never
            // passed on.
            return RESULT_HANDLED;
        } else if ("send_logs".equals(preference.getKey())) {
            showSendLogsDialog();

            return RESULT_HANDLED;
        } else if ("disable_kiosk_mode".equals(preference.getKey())) {
            return RESULT_DISABLE_KIOSK_MODE;
        } else if ("disable_restrictions".equals(preference.getKey())) {
            return RESULT_DISABLE_RESTRICTIONS;
        }

        return RESULT_NOT_HANDLED;
    }

    /**
     * Returns true only if the new value parses as an integer and passes validation.
     */
    private static boolean isValidIntervalValue(Preference preference, Object newValue) {
        try {
            return SettingsValidator.isValidLongSetting(preference.getKey(), Integer.parseInt((String) newValue));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true only if disable() returns without an exception. A SafeException is logged; a
     * ServiceException is silently treated as failure.
     */
    private boolean clearSAFERestrictions() {
        try {
            SafeManager.restrictionPolicy().resetSettings();
            return true;
        } catch (com.welririo.client.samsung.ServiceException se) {
            // Something failed while trying to disable restrictions, log error.
            ArmLogger.warn(TAG, se, "Failed to disable kiosk mode or restrictions");
        } catch (ServiceException e) {
            // SAFE not supported, do nothing.
        }
        return false;
    }

    /**
     * Returns true only if the certificate manager's disable() completes. Both exception types are
     * swallowed and give false.
     */
    private boolean clearAFWRestrictions() {
        try {
            ServiceLocator.getRestrictionService().clearRestrictions();
            return true;
        } catch (ServiceException e) {
            // AFW not supported, do nothing.
        } catch (PolicyException pe) {
            // Could not clear AFW restrictions.
        }
        return false;
    }

    /**
     * Show email log dialog and send logs provided by user input.
     */
    private void showSendLogsDialog() {
        // Prepare builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_send_logs_title);

        // Prepare view.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_problem_description, null);
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_send_logs_button, (dialog, id) -> {
            EditText messageEditText = view.findViewById(R.id.et_message);
            String message = messageEditText.getText().toString();

            EditText emailEditText = view.findViewById(R.id.et_email);
            String email = emailEditText.getText().toString();

            // The field values are read when the button is clicked, not when the dialog is built.
            ServiceLocator.getLogSender().sendLogs(message, email, null);
        });

        // Show dialog.
        final AlertDialog alertDialog = builder.show();

        // getButton returns null until the dialog is shown, so the button can only be disabled
        // after show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        final EditText messageEditText = view.findViewById(R.id.et_message);
        final EditText emailEditText = view.findViewById(R.id.et_email);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Send is enabled only while both fields are non-empty. Whitespace counts as
                // content, and no email format is checked.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(messageEditText.getText().length() > 0 && emailEditText.getText().length() > 0);
            }
        };

        messageEditText.addTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Check if log file exists and can be accessed in order to avoid trying to
     * open an invalid file.
     *
     * @param currentLogFilePath log file path to check
     * @return <i>true</i> if file exists, is in fact a file and is readable, <i>false</i> otherwise
     */
    private boolean isLogFileAccessible(String currentLogFilePath) {
        FileStorage logFileStorage = ServiceLocator.getFileStore();
        boolean isLogFileAccessible = false;

        // The checks run in order and the first failure is logged. A missing path is reported
        // before the directory and read checks.
        if (!logFileStorage.exists(currentLogFilePath)) {
            ArmLogger.warn(TAG, "Log file does not exist");
        } else if (!logFileStorage.isFile(currentLogFilePath)) {
            ArmLogger.warn(TAG, "Target is a directory, not a log file");
        } else if (!logFileStorage.canRead(currentLogFilePath)) {
            ArmLogger.warn(TAG, "Cannot read log file");
        } else {
            isLogFileAccessible = true;
        }

        return isLogFileAccessible;
    }

    /**
     * Update view.
     *
     * @param preferenceScreen preference screen containing all preferences
     */
    public void updateView(PreferenceScreen preferenceScreen) {
        // Loop through preferences.
        loopPreferences(preferenceScreen);
    }

    /**
     * Loop through preferences.
     *
     * @param preferenceGroup preference group containing all preferences to loop through
     */
    private void loopPreferences(PreferenceGroup preferenceGroup) {
        // Loop through preference elements.
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            // Get preference element.
            Preference preference = preferenceGroup.getPreference(i);

            // Check if a preference group is reached.
            if (preference instanceof PreferenceGroup) {
                // Loop through that preference group.
                loopPreferences((PreferenceGroup) preference);
            } else {
                // Set preference summary.
                updatePreferenceSummary(preference);
            }
        }
    }

    /**
     * Update preference summary.
     *
     * @param preference preference to update summary on
     */
    private void updatePreferenceSummary(Preference preference) {
        // Check type of preference.
        if (preference instanceof EditTextPreference) {
            // Update EditTextPreference.
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            String text = editTextPreference.getText();
            // Null or empty text is shown as value_unknown instead of a blank summary.
            editTextPreference.setSummary(TextUtils.isEmpty(text) ? getString(R.string.value_unknown) : text);
        } else if (preference instanceof ListPreference) {
            // Update ListPreference.
            ListPreference listPreference = (ListPreference) preference;
            // The stored value is used as an index into the entries. For example, value "2" shows
            // the third entry. The value must be a decimal string from 0 to entries.length - 1;
            // otherwise parsing or indexing throws.
            listPreference.setSummary(listPreference.getEntries()[Integer.parseInt(listPreference.getValue())]);
        } else if (preference instanceof CheckBoxPreference) {
            // Do not update summary for check box preference.
        } else {
            // Check if the preference is a non standard Preference element.
            if (preference.getClass().getName().equals(Preference.class.getName())) {
                // Update item.
                updateNonStandardPreference(preference, PreferenceManager.getDefaultSharedPreferences(getActivity()));
            } else {
                ArmLogger.error(TAG, "Unknown preference type, class=" + preference.getClass().getName() + ", key=" + preference.getKey());
            }
        }
    }

    /**
     * Update a non-standard preference.
     *
     * @param preference preference to update
     * @param sharedPreferences shared preferences containing all preferences
     */
    private void updateNonStandardPreference(Preference preference, SharedPreferences sharedPreferences) {
        String key = preference.getKey();

        if ("client_guid".equals(key) || "server_guid".equals(key)) {
            String defaultValue = getString(R.string.value_unknown);
            // The GUIDs are read straight from shared preferences, and value_unknown is shown when
            // the key is absent.
            preference.setSummary(sharedPreferences.getString(key, defaultValue));
        } else if ("disable_kiosk_mode".equals(key)) {
            updateKioskModePreference(preference);
        } else if ("disable_restrictions".equals(key)) {
            updateRestrictionsPreference(preference);
        } else if (("view_logs".equals(key) || "send_logs".equals(key))){
            // Just ignore.
        } else {
            // Any other plain Preference is disabled and its summary cleared.
            preference.setEnabled(false);
            preference.setSummary(null);
        }
    }

    /**
     * Update kiosk mode preference.
     *
     * @param preference preference to update with information about kiosk mode status
     */
    private void updateKioskModePreference(Preference preference) {
        try {
            // The preference is enabled only while kiosk mode is active, so a click can only lead
            // to disabling it. On a SafeException, the summary and enabled state are left
            // unchanged.
            boolean isEnabled = SafeManager.kioskMode().isKioskModeEnabled();
            preference.setSummary(isEnabled ? getString(R.string.pref_summary_current_state_enabled) : getString(R.string.pref_summary_current_state_disabled));
            preference.setEnabled(isEnabled);
        } catch (com.welririo.client.samsung.ServiceException se) {
            ArmLogger.warn(TAG, se, "Failed to check kiosk mode status");
        } catch (ServiceException e) {
            preference.setSummary(getString(R.string.pref_summary_kiosk_mode_not_supported));
            preference.setEnabled(false);
        }
    }

    /**
     * SAFE is checked first, and the certificate manager is checked only when SAFE did not report
     * enabled. For example: SAFE throws a ServiceException and AFW returns false, so the summary
     * reads disabled. If both throw, it reads not supported. A SafeException also counts as not
     * supported unless AFW answers.
     */
    private void updateRestrictionsPreference(Preference preference) {
        boolean safeNotSupported = false;
        boolean restrictionsState = false;

        try {
            restrictionsState = SafeManager.restrictionPolicy().isSettingsSupported();
        } catch (com.welririo.client.samsung.ServiceException se) {
            ArmLogger.warn(TAG, "Failed to check SAFE restrictions status: " + se.getType().getDescription());
            safeNotSupported = true;
        } catch (ServiceException e) {
            safeNotSupported = true;
        }

        if (!restrictionsState) {
            // AFW check counts as supported if it succeeds; otherwise the SAFE result stands.
            try {
                restrictionsState = ServiceLocator.getRestrictionService().areRestrictionsApplied();
                // A successful AFW check overrides any SAFE failure, so the option counts as
                // supported.
                safeNotSupported = false;
            } catch (ServiceException e) {
                // AFW not supported, keep SAFE result.
            } catch (PolicyException pe) {
                // AFW status unavailable, keep SAFE result.
            }
        }

        if (safeNotSupported) {
            preference.setSummary(getString(R.string.pref_summary_restrictions_not_supported));
            preference.setEnabled(false);
        } else {
            preference.setSummary(restrictionsState ? getString(R.string.pref_summary_current_state_enabled) : getString(R.string.pref_summary_current_state_disabled));
            preference.setEnabled(restrictionsState);
        }
    }
}
