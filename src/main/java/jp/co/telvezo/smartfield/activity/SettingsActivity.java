/*
 * Hosts SettingsFragment in fragment_container, and its back arrow behaves like the back key.
 * After a successful logout it reports RESULT_OK to whoever started it and then finishes.
 */
package jp.co.telvezo.smartfield.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.fragment.SettingsFragment;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;
import jp.co.telvezo.smartfield.util.LogUtils;

public class SettingsActivity extends CustomFragmentActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SettingsFragment settingsFragment = new SettingsFragment();
        // The fragment is replaced each time onCreate runs, including when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commit();

        findViewById(R.id.settings_back_arrow_imageButton).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void handleUIEvent(int message, Bundle data) {
    }

    @Override
    public void doOnSuccessfulLogout() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.doOnSuccessfulLogout();

        // The result must be set before finish() so that it is delivered to the caller.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
