/*
 * Shows a terms page in a WebView loaded from the eula_url string resource, with caching and
 * JavaScript off and the page fitted to the screen width, plus a close button that finishes the
 * activity. When the DeviceUtils device check returns true, left and right D-pad presses that the
 * WebView leaves unhandled are re-sent as up and down so they scroll the page.
 */
package jp.co.telvezo.smartfield.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;
import jp.co.telvezo.smartfield.util.DeviceUtils;

/**
 * 
 * 規約表示
 *
 */
public class EulaActivity extends CustomFragmentActivity {
	
	private static final String TAG = EulaActivity.class.getSimpleName();
	
	private WebView _webView;
	private Button _btnClose;

	@Override
	protected void handleUIEvent(int message, Bundle data) {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        _webView = (WebView) findViewById(R.id.eula_webview);
        
        // LOAD_NO_CACHE makes each opening of this screen fetch the page again instead of using a
        // cached copy.
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _webView.getSettings().setJavaScriptEnabled(false);
        // Wide viewport together with overview mode zooms out so the page's full layout width fits
        // the screen.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        
        // スクロールバー
        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        _webView.setVerticalScrollbarOverlay(true);

		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				// This callback only sees keys the WebView did not consume.
				super.onUnhandledKeyEvent(view, event);
				int keyCode = event.getKeyCode();
				int action = event.getAction();
				if (DeviceUtils.isVuzixM300()) {
					// Only ACTION_DOWN is remapped, so each press produces one synthetic down
					// event. Key-ups are not forwarded, and the new event goes to the activity
					// through dispatchKeyEvent.
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && action == KeyEvent.ACTION_DOWN) {
						// UP
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
						
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && action == KeyEvent.ACTION_DOWN) {
						// DOWN
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
						
					}
				}
			}
		});
		
        _btnClose = (Button) findViewById(R.id.btn_close);

        _btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// back
				finish();
			}
		});
        
        Log.d(TAG, "URL: " + getString(R.string.eula_url));
        // The URL is read from the same resource that was just logged.
        _webView.loadUrl(getString(R.string.eula_url));
        
    }
}
