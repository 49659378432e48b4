/*
 * Preference category whose bound row shows the stored user ID and company code, read from
 * PreferenceHelper each time the row is bound.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The row's layout must contain views with the ids user_id and company_code; otherwise
        // findViewById returns null and setText below throws.
        TextView userIdView = (TextView) holder.findViewById(R.id.user_id);
        TextView companyCodeView = (TextView) holder.findViewById(R.id.company_code);

        userIdView.setText(PreferenceHelper.getUserId());
        companyCodeView.setText(PreferenceHelper.getCompanyCode());
    }
}
