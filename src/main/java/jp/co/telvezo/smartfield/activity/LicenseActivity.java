/*
 * Displays the text of the license.txt asset in a TextView, with a close button that finishes the
 * activity. readLicense runs from onCreate after the layout is set and _txtLicense is looked up,
 * because it writes straight into that view.
 */
package jp.co.telvezo.smartfield.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;

/***
 * このアプリで利用しているOSSの一覧を表示させます
 */

public class LicenseActivity extends CustomFragmentActivity {
    private static final String TAG = LicenseActivity.class.getSimpleName();

    private TextView _txtLicense = null;
    private Button _btnClose = null;

    @Override
    protected void handleUIEvent(int message, Bundle data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //対応するレイアウトxmlをセット
        setContentView(R.layout.activity_license);

        //ライセンステキストをテキスト表示するテキストビューオブジェクト
        _txtLicense = (TextView) findViewById(R.id.license_text);

        // This call must follow the findViewById above, since readLicense sets text on
        // _txtLicense.
        readLicense();

        _btnClose = findViewById(R.id.btn_close);
        _btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // back
                finish();
            }
        });
    }

    /**
     * Reads the asset line by line and rejoins the lines with "\n", so each line, including the
     * last, ends with a newline. For example "a\r\nb" becomes "a\nb\n". On IOException the error
     * is logged and the view keeps whatever text the layout gave it.
     */
    private void readLicense() {
        InputStream in = null;
        BufferedReader buff = null;
        try {
            in = getAssets().open("license.txt");
            // InputStreamReader with no charset uses the platform default charset.
            buff = new BufferedReader(new InputStreamReader(in));
            StringBuffer strBuff = new StringBuffer();
            String line;
            while ((line = buff.readLine()) != null) {
                strBuff.append(line + "\n");
            }
            //TextViewに表示
            _txtLicense.setText(strBuff.toString());
        } catch (IOException e) {
            Log.e(TAG, "read license file error", e);
        } finally {
            // Close failures are swallowed so they cannot replace the outcome of the read. The
            // reader is closed before the raw stream.
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
