package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Preference that holds a string value and shows it as its summary.
 */
public class ValueReadablePreference extends Preference {

    public ValueReadablePreference(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ValueReadablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ValueReadablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the value under the preference's key and shows it.
     */
    public void setValue(String value) {
        persistString(value);
        setSummary(value);
    }
}
