package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference that shows the entry of its current value as its summary.
 */
public class ValueReadableListPreference extends ListPreference {

    public ValueReadableListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ValueReadableListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ValueReadableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The dialog and the initial value also come through here, so the summary always follows the
     * value. A summary provider set in XML takes its place.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        if (getSummaryProvider() == null) {
            setSummary(getEntry());
        }
    }
}
