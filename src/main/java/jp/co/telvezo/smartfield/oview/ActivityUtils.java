/*
 * Finds an activity's content view (android.R.id.content) and the root view above it. When either
 * is missing it logs an error and returns null, so callers must check for null.
 */
package jp.co.telvezo.smartfield.oview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class ActivityUtils {
    private static final String TAG = ActivityUtils.class.getSimpleName();

    public static View getRootView(Activity activity) {
        View contentView = getContentView(activity);
        if (contentView == null) {
            return null;
        } else {
            // Returns the topmost view of the hierarchy that holds the content view.
            View rootView = contentView.getRootView();
            if (rootView == null) {
                Log.e(TAG, "getRootView() failed.");
                return null;
            } else {
                return rootView;
            }
        }
    }

    public static View getContentView(Activity activity) {
        // Activity.findViewById returns null when no view with this id exists in the window.
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            Log.e(TAG, "findViewById(android.R.id.content) failed.");
        }
        return content;
    }
}
