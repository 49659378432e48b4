/*
 * Preference screen built from the setting_version resource, whose release, build, SDK and
 * app-mode entries get their summaries from string resources once the view exists.
 */
package jp.co.telvezo.smartfield.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import jp.co.telvezo.smartfield.R;

public class VersionInfoFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.setting_version);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each key must exist in setting_version, since findPreference returns null for a missing
        // key.
        findPreference("release_version").setSummary(getString(R.string.appinfo_release_version));
        findPreference("build_version").setSummary(getString(R.string.appinfo_build_version));
        findPreference("sdk_version").setSummary(getString(R.string.appinfo_sdk_version));
        findPreference("app_mode").setSummary(getString(R.string.appinfo_apk_mode));

    }
}
