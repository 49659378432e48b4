/*
 * Base activity that keeps the navigation bar hidden, watches for the soft keyboard and routes UI
 * events through a handler that can be paused. Subclasses post events with sendUIEvent and receive
 * them in handleUIEvent. Between onPause and onResume, the handler copies incoming messages into a
 * queue and re-sends them in order on resume. A global layout listener compares the visible frame
 * with the decor view height to detect the keyboard, showing the navigation bar while it is up and
 * hiding it again afterwards. Dialog fragments are dismissed by tag through the same event path,
 * and doOnSuccessfulLogout tears down application services and clears cookies.
 */
package jp.co.telvezo.smartfield.gadget;

import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

/**
 * Subclasses must implement handleUIEvent, and the ids they send must not be -1, because
 * WHAT_DISMISS_DLG reserves that value for dialog dismissal.
 */
public abstract class CustomFragmentActivity extends FragmentActivity {

    /* ----------------------------------------------------------------
     * Constants.
     * ---------------------------------------------------------------- */
    private static final String TAG = CustomFragmentActivity.class.getSimpleName();

    /** ダイアログを閉じるためのメッセージID（-1は特別なので他で使わない）. */
    private final static int WHAT_DISMISS_DLG = -1;

    /** メッセージのデータからダイアログのタグを取得するためのキー. */
    private final static String DLG_HANDLE_KEY_TAG = "tag";

    /** Keyboardが表示されているのかどうかを判定する基準の比率 */
    private static final float RATIO_FOR_DETERMINING_KEYBOARD_SHOWN = 0.15f;

    /* ----------------------------------------------------------------
     * Interfaces.
     * ---------------------------------------------------------------- */
    /**
     * 実行する処理のインターフェース.
     */
    protected interface ISTM {
    	/** 実行.
    	 */
    	void execute();
    }

    /**
     * キーボードが表示されているか
     */
    private boolean isKeyboardShowing = false;

    /**
     * Runs after every layout pass of the decor view. The height the visible frame leaves
     * uncovered counts as keyboard once it exceeds 15 % of the decor height: a 2000 px decor with
     * visible bottom at 1400 gives 600 > 300, so the keyboard is treated as shown.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = () -> {
        Rect visibleRect = new Rect();
        this.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        int decordViewHeight = getDecorView().getHeight();
        int keyboardHeight = decordViewHeight - visibleRect.bottom;
        if (keyboardHeight > decordViewHeight * RATIO_FOR_DETERMINING_KEYBOARD_SHOWN) {
            // The flag makes onKeyboardVisibilityChanged fire only on transitions, not on every
            // layout pass.
            if (!isKeyboardShowing) {
                isKeyboardShowing = true;
                onKeyboardVisibilityChanged(true);
            }
        } else {
            if (isKeyboardShowing) {
                isKeyboardShowing = false;
                onKeyboardVisibilityChanged(false);
            }

            // 表示領域の下端が画面の下端に届いていない場合はナビゲーションバーを再度非表示にする
            if (keyboardHeight > 0) {
                // A smaller positive gap, for example 100 of 2000 px, is not treated as a
                // keyboard, so the bar-hiding state is re-applied instead.
                hideNavitgation();
            }
        }
    };

    /** UIHandler. */
    private UIHandler _uiHandler = new UIHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so keyboard detection runs from creation onward.
        getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // UIHandler再開
        _uiHandler.resume();

        // Activity復帰時に隠す
        hideNavitgation();
    }

    /**
     * The handler is paused before the superclass's onPause, so events arriving from here on are
     * queued instead of delivered.
     */
    @Override
    protected void onPause() {
        // UIHandler一時停止
        _uiHandler.pause();

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-applies the hidden-navigation state.
        if (hasFocus) {
            hideNavitgation();
        }
    }

    /** UIイベント送出.
     * @param what ID.
     */
    protected void sendUIEvent(final int what) {
        // Goes through the handler rather than calling handleUIEvent directly, so the event is
        // delivered on the handler's thread and is held while paused.
        Message msg = _uiHandler.obtainMessage(what);
        _uiHandler.sendMessage(msg);
    }

    /** UIイベント送出.
     * @param what ID.
     * @param data 追加データ.
     */
    protected void sendUIEvent(final int what, final Bundle data) {
        Message msg = _uiHandler.obtainMessage(what);
        // If handleMessage has to queue this message, it copies it, and the copy keeps this data.
        msg.setData(data);
        _uiHandler.sendMessage(msg);
    }

    /** UIイベント受信.
     * @param what ID.
     * @param data 追加データ.
     */
    abstract protected void handleUIEvent(int what, Bundle data);

    /** DialogFragment表示されているか.
     * @param tag タグ.
     * @return true→表示されている.
     */
    protected boolean isDlgFragmentShowing(String tag) {
        // Returns true only when a fragment with this tag exists and its dialog is currently
        // showing; a fragment with this tag that is not a DialogFragment would fail the cast
        // below.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            final DialogFragment dlg = (DialogFragment)fragment;
            final Dialog dialog = dlg.getDialog();
            if (dialog != null && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** DialogFragment閉じる.
     * @param tag タグ.
     */
    protected void dismissDlgFragment(final String tag) {
        // Dismissal is posted as an event rather than done directly, so while the activity is
        // paused it waits until onResume.
        Bundle data = new Bundle();
        data.putString(DLG_HANDLE_KEY_TAG, tag);
        sendUIEvent(WHAT_DISMISS_DLG, data);
    }

    /**
     * ナビゲーションバーを非表示にする
     */
    public void hideNavitgation() {
        // On API 30+ the insets controller hides the bar, and a swipe shows it only transiently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController == null) {
                return;
            }
            windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsets.Type.navigationBars());

            // Root window insets are only available once the decor view is attached, so the margin
            // adjustment is skipped before that.
            if (getDecorView().isAttachedToWindow()) {
                WindowInsets rootWindowInsets = getDecorView().getRootWindowInsets();
                // getInsetsIgnoringVisibility gives the status bar height even while the bar is
                // hidden.
                Insets insets = rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());

                // The content frame's top margin leaves room for the status bar unless the
                // layout's root view fits system windows itself, in which case the margin is 0.
                // This needs setContentView to have given the content frame a child.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getContentView().getLayoutParams();
                if (getRootView().getFitsSystemWindows()) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = insets.top;
                }
                getContentView().setLayoutParams(params);

                // Decor fitting follows the same root-view flag, so it stays consistent with the
                // margin chosen above.
                getWindow().setDecorFitsSystemWindows(getRootView().getFitsSystemWindows());
            }

        } else {
            // Older releases use system UI flags; IMMERSIVE_STICKY lets a swipe reveal the bar
            // briefly before it hides again.
            int visibilitySettings = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // The light navigation bar flag exists from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibilitySettings = visibilitySettings | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getDecorView().setSystemUiVisibility(visibilitySettings);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getContentView().getLayoutParams();
            if (getRootView().getFitsSystemWindows()) {
                params.topMargin = 0;
            } else {
                // Here the status bar height is read from the top edge of the visible display
                // frame.
                params.topMargin = getStatusBarHeight();
            }

            getContentView().setLayoutParams(params);
        }

    }

    /**
     * Tear-down order: location service, cache uploads, in-flight HTTP requests, stored login
     * state, cookies, then the push service.
     */
    protected void doOnSuccessfulLogout() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        final SmartFieldApplication application = (SmartFieldApplication)getApplication();
        application.unbindLocationService();
        application.getCacheUploadServiceClient().shutdownUploading();

        OkHttpManager.cancelAllRequest();
        PreferenceHelper.logout();

        removeAllCookies();

        application.stopPushService();
    }

    private void removeAllCookies() {
        // On API 21+ the cookies are removed asynchronously with no callback, and flush writes the
        // store to disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // Older releases wrap the removal in a CookieSyncManager session. A posted Runnable
            // runs its callback directly and bypasses handleMessage, so it is not held while the
            // handler is paused.
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(CustomFragmentActivity.this.getApplicationContext());
                    cookieSyncManager.startSync();

                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();

                    cookieSyncManager.stopSync();
                    cookieSyncManager.sync();
                }
            });
        }
    }

    private int getStatusBarHeight() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Returns the visible frame's top edge, which is the space the status bar occupies above
        // the app window.
        return rect.top;
    }

    /**
     * Called from the layout listener only on keyboard transitions: the navigation bar is shown
     * while the keyboard is up and hidden when it goes away.
     */
    void onKeyboardVisibilityChanged(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController == null) {
                return;
            }

            if (visible) {
                windowInsetsController.show(WindowInsets.Type.navigationBars());
            } else {
                windowInsetsController.hide(WindowInsets.Type.navigationBars());
            }
        } else {
            // Before API 30 only the HIDE_NAVIGATION bit is toggled, so the other flags set by
            // hideNavitgation stay in place, and a layout is requested to apply the change.
            int systemUiVisibility = getDecorView().getSystemUiVisibility();
            if (visible) {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            getDecorView().setSystemUiVisibility(systemUiVisibility);
            getDecorView().requestLayout();
        }
    }

    /**
     * Activityが持つ一番大きなViewを取得する
     */
    public View getDecorView(){
        return this.getWindow().getDecorView();
    }

    public View getContentView(){
        // The framework's content frame, which holds the layout set with setContentView.
        return getDecorView().findViewById(android.R.id.content);
    }

    public View getRootView(){
        ViewGroup contentView = (ViewGroup)getContentView();
        // First child of the content frame, the root of the layout passed to setContentView; null
        // if none has been set.
        return contentView.getChildAt(0);
    }

    /* **********************************************************************
     * 内部クラス.
     * ********************************************************************** */
    /** UIイベントを処理するためのハンドラ. */
    private static class UIHandler extends Handler {

        /** 親. */
        private final WeakReference<CustomFragmentActivity> _parent;

        /** キュー. */
        private final List<Message> _queue = Collections.synchronizedList(new ArrayList<Message>());

        /** １時停止中か. */
        protected boolean _isPaused;

        /** コンストラクタ.
         * @param parent 親.
         */
        public UIHandler(final CustomFragmentActivity parent) {
            // The no-argument Handler constructor binds to the creating thread's Looper, here the
            // thread that constructs the activity.
            super();

            _parent = new WeakReference<CustomFragmentActivity>(parent);
        }

        /** 再開する. */
        public final void resume() {
            // _isPaused is cleared first so the re-sent messages are delivered instead of queued
            // again.
            _isPaused = false;

            // キューに貯まったイベントを処理（順番通りに）
            while (_queue.size() > 0) {
                // Removing from the head re-sends queued events in the order they arrived.
                final Message message = _queue.remove(0);
                sendMessage(message);
            }
        }

        /** 一時停止する. */
        public final void pause() {
            _isPaused = true;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (_isPaused) {
                // 一時停止中はイベントをキューに貯める
                final Message msgCopy = new Message();
                // The Looper recycles the original message once handleMessage returns, so a copy
                // with its own data bundle is queued instead.
                msgCopy.copyFrom(msg);
                _queue.add(msgCopy);
                return;
            }

            // ダイアログ閉じる
            if (msg.what == WHAT_DISMISS_DLG) {
                // The dismiss event closes the tagged dialog fragment and then falls through, so
                // handleUIEvent also receives what = -1.
                Bundle data = msg.getData();
                String tag = data.getString(DLG_HANDLE_KEY_TAG);
                Fragment fragment = _parent.get().getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    DialogFragment dlg = (DialogFragment)fragment;
                    Dialog dialog = dlg.getDialog();
                    if (dialog != null) {
                        // Hands the live dialog to the fragment's onDismiss; nothing happens if
                        // the fragment or its dialog is gone.
                        dlg.onDismiss(dialog);
                    }
                }
            }

            // UIイベントとして親にそのまま処理してもらう.
            _parent.get().handleUIEvent(msg.what, msg.getData());
        }
    }
}
