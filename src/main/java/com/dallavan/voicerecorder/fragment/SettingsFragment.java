/*
 * Builds the settings screen from XML and copies each changed screen value into the app's own
 * preference store under a "com.dallavan.keys.*" key. The format and language lists are filled
 * from that store when the view is created. The change listener is registered only between
 * onResume and onPause. Clicks on the about and storage entries open a version dialog or a folder
 * chooser. The static showPromotion path fetches a ranked list of promoted apps on a background
 * task and opens the best one's store page, or this app's own page when offline or when none
 * qualifies.
 */
package com.dallavan.voicerecorder.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.activity.FunctionActivity;
import com.dallavan.voicerecorder.core.AppLog;
import com.dallavan.voicerecorder.core.AppUtils;
import com.dallavan.voicerecorder.core.DisplayUtils;
import com.dallavan.voicerecorder.model.Gift;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.json.JSONObject;

/**
 * Settings screen for recording format, notification icon, language, storage folder and the about
 * box. The "dallavan_*" preference keys are copied into "com.dallavan.keys.*" entries in the app
 * preferences.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * App preference store that holds the copied "com.dallavan.keys.*" values. It is set in
     * onCreate, which runs before onViewCreated and before any change callback reads it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Display labels for recording formats. A stored format index selects one of these, so every
     * stored index must be below this array's length.
     */
    private String[] sharedFormats;

    /**
     * Connectivity is checked once, up front. A connection that fails later is handled inside the
     * task, where an IOException also falls back to the app's own store page.
     */
    public static void showPromotion(Context context) {
        if (AppUtils.isNetworkConnected(context)) {
            new GiftLoaderTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            openStorePage(context);
        }
    }

    public static void openStorePage(Context context) {
        AppUtils.openInMarket(context, context.getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_layout);
        setHasOptionsMenu(true);
        this.sharedPreferences = AppUtils.getPreferences(getActivity());
        this.sharedFormats = getResources().getStringArray(R.array.list_file_type);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The format and language values are set before onResume registers the change listener.
        // Their setValueIndex calls therefore do not reach onSharedPreferenceChanged, which for
        // the language key would finish and restart the activity.
        setupToolbar();
        initFormatPreference();
        setClickListeners(this);
        initLanguagePreference();
    }


    private void initFormatPreference() {
        ListPreference listPreferenceFormat = (ListPreference) findPreference("dallavan_format");
        // When nothing is stored yet, index 0, the first format, is used. setValueIndex writes the
        // matching value into the screen's "dallavan_format" entry.
        int index = this.sharedPreferences.getInt("com.dallavan.keys.PREF_FORMAT", 0);
        listPreferenceFormat.setValueIndex(index);
        listPreferenceFormat.setSummary(this.sharedFormats[index]);
    }

    private void setClickListeners(Preference.OnPreferenceClickListener clickListeners) {
        // Only the screen's direct children get the listener. A preference nested inside a
        // category group is not reached by this loop.
        for (int index = 0; index < getPreferenceScreen().getPreferenceCount(); index++) {
            getPreferenceScreen().getPreference(index).setOnPreferenceClickListener(clickListeners);
        }
    }

    private void setupToolbar() {
        // The cast requires the host activity to be a FunctionActivity. Any other host throws
        // ClassCastException here.
        final Toolbar toolbar = ((FunctionActivity) getActivity()).getToolbar();
        toolbar.setTitle(R.string.setting);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // View.setElevation exists only from API 21, so older devices keep a flat toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(DisplayUtils.dpToPx(getActivity(), 4));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only while the screen
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The summary is re-read on every resume, so a path saved by the chooser or elsewhere is
        // shown.
        findPreference("dallavan_store").setSummary(AppUtils.getStorePath(getActivity()));
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys not listed here are ignored.
        switch (preference.getKey()) {
            case "dallavan_about":
                showAboutDialog();
                break;
            case "dallavan_store":
                chooseStoreDirectory(preference);
                break;
        }
        // Returning false leaves the click unconsumed, so default behaviour such as a list
        // preference opening its dialog still runs.
        return false;
    }

    private void showAboutDialog() {
        try {
            // The version comes from the installed package info of this app. If that lookup fails,
            // a toast is shown instead of the dialog.
            String version = getString(R.string.msg_about) + ": "
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            AppUtils.showMessageDialog(getActivity(), R.string.app_name, version);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("NameNotFoundException", e.toString());
            Toast.makeText(getActivity(), R.string.msg_error_about, Toast.LENGTH_LONG).show();
        }
    }

    // Opens the store page of the highest-priority promoted app that is not installed yet.
    private static class GiftLoaderTask extends AsyncTask<Void, Void, Void> {

        /**
         * Used on the background thread to read preferences, query the package manager and open
         * store pages.
         */
        Context context;
        ProgressDialog dialog;

        GiftLoaderTask(Context context) {
            this.context = context;
            // The dialog is shown in onPreExecute and dismissed in onPostExecute, both of which
            // run on the main thread.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(context.getString(R.string.msg_loading));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Each line is one JSON object with "prio", "title" and "id". A line that fails to
                // parse is skipped on its own.
                // The list's address is a setting, so that a run can point it at another server.
                URL url = new URL(AppUtils.getPreferences(context).getString("com.dallavan.keys.GIFT_LIST_URL",
                        "https://downloads.example/gifts.txt"));
                URLConnection connection = url.openConnection();
                List<Gift> gifts = new ArrayList<>();
                // Closing the reader closes the connection's stream, also when a read fails.
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()))) {
                    String s;
                    while ((s = in.readLine()) != null) {
                        AppLog.error(s);
                        try {
                            JSONObject item = new JSONObject(s);
                            Gift gift = new Gift();
                            gift.setPriority(item.getInt("prio"));
                            gift.setTitle(item.getString("title"));
                            gift.setId(item.getString("id"));
                            // Entries naming this app (compared case-insensitively) or an app
                            // already installed on the device are dropped.
                            if (!gift.getId().equalsIgnoreCase(context.getPackageName()) && !AppUtils.isPackageInstalled(gift.getId(), context.getPackageManager())) {
                                gifts.add(gift);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Sorts by descending priority. For example, priorities 5 and 2 give compare(5, 2)
                // = 2 - 5 = -3, so 5 comes first. Collections.sort is stable, so entries with
                // equal priority keep their order in the file.
                Collections.sort(gifts, new Comparator<Gift>() {
                    @Override
                    public int compare(Gift lhs, Gift rhs) {
                        return rhs.getPriority() - lhs.getPriority();
                    }
                });
                // After sorting, index 0 holds the highest-priority remaining entry. An empty list
                // falls back to this app's page.
                if (!gifts.isEmpty()) {
                    AppLog.error(gifts.get(0).getId());
                    AppUtils.openInMarket(context, gifts.get(0).getId());
                } else {
                    openStorePage(context);
                }
            } catch (IOException ex) {
                // Without the list, this app's own store page opens, as when nothing qualifies.
                ex.printStackTrace();
                openStorePage(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // onPostExecute runs after every path through this method, so the dialog is always
            // dismissed.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }
    }

    private void chooseStoreDirectory(final Preference preference) {
        // The chooser suggests a new folder named "VoiceRecorder", which the user may rename
        // before creating it.
        final DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(
                DirectoryChooserConfig.builder()
                        .newDirectoryName("VoiceRecorder").allowNewDirectoryNameModification(true).build());

        chooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
            @Override
            public void onSelectDirectory(@NonNull String dir) {
                // The path is written straight to the app store, and the summary is set by hand.
                // onResume later re-reads it through AppUtils.getStorePath.
                AppUtils.getPreferences(getActivity()).edit().putString("com.dallavan.keys.PREF_STORE_PATH", dir).apply();
                preference.setSummary(dir);
                chooser.dismiss();
            }

            @Override
            public void onCancelChooser() {
                chooser.dismiss();
            }
        });
        chooser.show(getFragmentManager(), null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Any key not listed is ignored. This runs only while the listener is registered, that is,
        // between onResume and onPause.
        switch (key) {
            case "dallavan_format":
                ListPreference format = (ListPreference) findPreference(key);
                // Entry values must be numeric index strings into sharedFormats. For example,
                // value "1" gives index 1, the summary sharedFormats[1], and a stored PREF_FORMAT
                // of 1.
                int formatIndex = Integer.parseInt(format.getValue());
                format.setSummary(this.sharedFormats[formatIndex]);
                this.sharedPreferences.edit().putInt("com.dallavan.keys.PREF_FORMAT", formatIndex).apply();
                break;
            case "dallavan_enable_notify":
                CheckBoxPreference showNotificationIcon = (CheckBoxPreference) findPreference(key);
                // The box's checked state is copied unchanged into the app store.
                this.sharedPreferences.edit().putBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", showNotificationIcon.isChecked()).apply();
                break;
            case "dallavan_language":
                String languageToLoad = pref.getString(key, null);
                Log.d("tag", "languageToLoad: " + languageToLoad);
                if (languageToLoad != null) {
                    this.sharedPreferences.edit().putString("com.dallavan.keys.LANG", languageToLoad).apply();
                    // The code is lowercased before use, so "EN" becomes the locale "en".
                    Locale locale = new Locale(languageToLoad.toLowerCase());

                    // Both the default locale and the resources configuration are changed, so
                    // later string lookups resolve in the chosen language.
                    Locale.setDefault(locale);
                    Resources resources = getResources();
                    Configuration config = resources.getConfiguration();
                    config.locale = locale;
                    resources.updateConfiguration(config, resources.getDisplayMetrics());
                }
                // Restarting with the same intent reloads the UI in the new language. This runs
                // even when the value was null.
                getActivity().finish();
                getActivity().startActivity(getActivity().getIntent());
                break;
        }
    }

    private void initLanguagePreference() {
        try {

            // Null until a language has been chosen once.
            String lang = sharedPreferences.getString("com.dallavan.keys.LANG", null);
            String[] langCodes = getResources().getStringArray(R.array.entries_list_language);
            String[] langs = new String[langCodes.length];
            // Each code is labelled with its language name in the current default locale. For
            // example, "fr" reads "French" under an English default.
            for (int i = 0; i < langCodes.length; i++) {
                Locale loc = new Locale(langCodes[i]);
                langs[i] = loc.getDisplayLanguage();
            }
            ListPreference listPref = (ListPreference) findPreference("dallavan_language");
            listPref.setEntries(langs);
            listPref.setEntryValues(langCodes);
            // With no saved choice, the device language is looked up instead. If it is not in the
            // list, for example "de" when only "en" and "fr" exist, -1 becomes index 0, the first
            // code.
            int index = listPref.findIndexOfValue(lang == null ? Locale.getDefault().getLanguage() : lang);
            if (index == -1) index = 0;
            Locale loc = new Locale(langCodes[index]);
            listPref.setValueIndex(index);
            listPref.setSummary(loc.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
