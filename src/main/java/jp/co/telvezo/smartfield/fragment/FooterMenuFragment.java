/*
 * Builds the footer button bar from the fragment_footer layout, forwards button clicks to an
 * IFooterMenuEvent callback, and keeps the D-pad focus order in step with which buttons are
 * enabled. The button fields are filled by initViews during onCreateView and nulled by
 * finalizeViews during onDestroyView, so public methods that touch them must run only while the
 * view exists. The callback comes from setInterface and is cleared in onDestroy. While it is null,
 * onClick ignores presses. The torch button's selected state is saved to the Bundle and restored
 * in onActivityCreated. Any change to torch, camera-switch or comment-position enabling should be
 * followed by updateForcusSettings.
 */
package jp.co.telvezo.smartfield.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.MainActivity;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.ToastUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;

/**
 * フッタメニューフラグメント
 *
 */
public class FooterMenuFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "FooterMenuFragment"; //ログ用タグ

    //インターフェース変数
    private IFooterMenuEvent _interface;

    // フッタ部ボタン変数
    ImageButton _fbClose;
    /**
     * Each ImageButton here is paired with a TextView label that is looked up next to it in
     * initViews and cleared in finalizeViews; this class does not otherwise change the labels.
     */
    TextView _fbTxtTorch;
    ImageButton _fbTorch;
    TextView _fbTxtCameraChange;
    ImageButton _fbCameraChange;
    TextView _fbTxtBlackboardChange;
    ImageButton _fbBlackboardChange;
    TextView _fbTxtBlackboardInput;
    ImageButton _fbBlackboardInput;
    TextView _fbTxtBlackboardPosition;
    ImageButton _fbBlackboardPosition;
    TextView _fbTxtBlackboardPosition2;
    ImageButton _fbBlackboardPosition2;

    /**
     * Inflated layout, held from onCreateView until onDestroyView; updateTransButtons and the
     * portrait/landscape setup methods call findViewById on it, so they need the view to exist.
     */
    private View _rootView;

    /**
     * Bundle keys for saved state; STATE_KEY_FOOTER_LIGHT carries the torch button's selected flag
     * from onSaveInstanceState to onActivityCreated.
     */
    private static final String STATE_KEY_FOOTER_PREVIEW = "footer_preview_status";
    private static final String STATE_KEY_FOOTER_FULLSCREEN = "footer_fullscreen_status";
    private static final String STATE_KEY_FOOTER_DISPLAYOFF = "footer_display_off_status";
    private static final String STATE_KEY_FOOTER_VIDEO = "footer_video_status";
    private static final String STATE_KEY_FOOTER_MIC = "footer_mic_status";
    private static final String STATE_KEY_FOOTER_LIGHT = "footer_light_status";
    private static final String STATE_KEY_FOOTER_SUPPORT = "footer_support_status";


    public static final int CAMERA_PREVIEW_UNKNOWN = -1; // 不定
    public static final int CAMERA_PREVIEW_NONE = 0; // 表示なし
    public static final int CAMERA_PREVIEW_WIPE = 1; // ワイプ
    public static final int CAMERA_PREVIEW_FULLSCREEN = 2; // フルスクリーン

    /**
     * フッタメニューFragmentインターフェイス
     */
    public interface IFooterMenuEvent {
        /**
         * 閉じるボタンが押下された時の処理を記述する
         */
        void onCloseFooterButton();

        /**
         * ライトボタンが押下された時の処理を記述する
         * @param enabled ライトボタンの選択状態
         */
        void onTorchButton(boolean enabled);

        /**
         * カメラ切り替えボタンが押下された時の処理を記述する
         * @param onPause カメラ切り替えボタンからは常にtrue
         */
        void onChangeButton(boolean onPause);

        /**
         * 黒板表示オンオフボタン(小黒板)が押下された時の処理を記述する
         */
        void onOnOffKokubanClicked();

        /**
         * 黒板入力ボタン(大黒板)が押下された時の処理を記述する
         */
        void onInputKokubanClicked();

        /**
         * コメント表示位置切り替えボタンが押下された時の処理を記述する
         */
        void onSwitchCommentPositionClicked();

        /**
         * 表示するボタンのビューIDを取得する
         * @return 表示するボタン
         */
        int[] getShowTransitionButtonList();
    }


    public FooterMenuFragment() {
    }

    /**
     * Stores the receiver for all click events and for getShowTransitionButtonList in
     * updateTransButtons; onDestroy sets it back to null.
     */
    public void setInterface(final IFooterMenuEvent callBack) {
        _interface = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onDestroy is not called on
        // rotation and _interface and other non-view state survive while the view is destroyed and
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(final Context context) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        _rootView = inflater.inflate(R.layout.fragment_footer, container, false);
        initViews();
        // If the host activity implements the interface, its transition buttons are shown even
        // before setInterface has been called; updateTransButtons repeats the same loop through
        // _interface if one is already set, as on a retained instance after rotation. Every
        // returned ID must exist in this layout, or findViewById returns null.
        if (getActivity() instanceof IFooterMenuEvent) {
            for (final int id : ((IFooterMenuEvent)getActivity()).getShowTransitionButtonList())
                _rootView.findViewById(id).setVisibility(View.VISIBLE);
        }
        updateTransButtons();
        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (savedInstanceState != null) {
            // The torch selection defaults to false when the key is absent; the torch's enabled
            // state itself is not restored here and stays as initViews left it.
            final boolean isLightSelected = savedInstanceState.getBoolean(STATE_KEY_FOOTER_LIGHT, false);
            _fbTorch.setSelected(isLightSelected);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // カメラ許可が取れているかどうかでカメラ切り替えボタンを有効化/無効化する
        boolean enableCamera = UserPermissionUtils.hasCameraPermission(getActivity());
        // Enabling follows the camera permission first; the camera-count check below can only
        // disable it further, so the order of these two steps matters.
        _fbCameraChange.setEnabled(enableCamera);

        // 端末情報からカメラの数で判断して、1個の場合は切り替えボタンを押せないようにする
        if (CameraUtils.numberOfCamera() <= 1) {
            _fbCameraChange.setEnabled(false);
        }

        // The torch or camera-switch enabled states may have just changed, so the focus links are
        // rebuilt for the current orientation.
        updateForcusSettings(getResources().getConfiguration().orientation);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_FOOTER_LIGHT, _fbTorch.isSelected());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _rootView = null;
        // finalizeViews dereferences every button field, so it depends on initViews having run for
        // this view.
        finalizeViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, onClick's null check makes any late clicks do nothing.
        _interface = null;
    }

    private void initViews() {
        /* 閉じるボタン */
        _fbClose = _rootView.findViewById(R.id.fb_close);
        _fbClose.setOnClickListener(this);
        /* ライトボタン */
        _fbTorch = _rootView.findViewById(R.id.fb_torch);
        _fbTxtTorch = _rootView.findViewById(R.id.fb_txt_torch);
        _fbTorch.setOnClickListener(this);
        // The torch starts disabled until setFlashLightEnable(true) is called; the two
        // comment-position buttons below likewise start disabled until
        // setCommentButtonEnabled(true).
        _fbTorch.setEnabled(false);
        /* カメラ切り替えボタン */
        _fbCameraChange = _rootView.findViewById(R.id.fb_camera_change);
        _fbTxtCameraChange = _rootView.findViewById(R.id.fb_txt_camera_change);
        _fbCameraChange.setOnClickListener(this);
        /* 黒板表示オンオフボタン(小黒板) */
        _fbBlackboardChange = _rootView.findViewById(R.id.fb_blackboard_change);
        _fbTxtBlackboardChange = _rootView.findViewById(R.id.fb_txt_blackboard_change);
        _fbBlackboardChange.setOnClickListener(this);
        _fbBlackboardChange.setEnabled(true);
        /* 黒板入力ボタン(大黒板) */
        _fbBlackboardInput = _rootView.findViewById(R.id.fb_blackboard_input);
        _fbTxtBlackboardInput = _rootView.findViewById(R.id.fb_txt_blackboard_input);
        _fbBlackboardInput.setOnClickListener(this);
        _fbBlackboardInput.setEnabled(true);
        /* 黒板コメントポジション変更ボタン(ランドスケープ) */
        _fbBlackboardPosition = _rootView.findViewById(R.id.fb_blackboard_position);
        _fbTxtBlackboardPosition = _rootView.findViewById(R.id.fb_txt_blackboard_position);
        _fbBlackboardPosition.setOnClickListener(this);
        _fbBlackboardPosition.setEnabled(false);
        /* 黒板コメントポジション変更ボタン(ポートレート) */
        _fbBlackboardPosition2 = _rootView.findViewById(R.id.fb_blackboard_position_second);
        _fbTxtBlackboardPosition2 = _rootView.findViewById(R.id.fb_txt_blackboard_position_second);
        _fbBlackboardPosition2.setOnClickListener(this);
        _fbBlackboardPosition2.setEnabled(false);
    }

    private void finalizeViews() {
        //閉じるボタン
        _fbClose.setOnClickListener(null);
        _fbClose = null;
        //ライトボタン
        _fbTorch.setOnClickListener(null);
        _fbTorch = null;
        _fbTxtTorch = null;
        //カメラ切り替えボタン
        _fbCameraChange.setOnClickListener(null);
        _fbCameraChange = null;
        _fbTxtCameraChange = null;
        //黒板表示オンオフボタン
        _fbBlackboardChange.setOnClickListener(null);
        _fbBlackboardChange = null;
        _fbTxtBlackboardChange = null;
        //黒板入力ボタン（大黒板）
        _fbBlackboardInput.setOnClickListener(null);
        _fbBlackboardInput = null;
        _fbTxtBlackboardInput = null;
        //黒板コメントポジション変更ボタン(ランドスケープ)
        _fbBlackboardPosition.setOnClickListener(null);
        _fbBlackboardPosition = null;
        _fbTxtBlackboardPosition = null;
        //黒板コメントポジション変更ボタン(ポートレート)
        _fbBlackboardPosition2.setOnClickListener(null);
        _fbBlackboardPosition2 = null;
        _fbTxtBlackboardPosition2 = null;
    }

    /**
     * Shows every view whose ID the callback lists; hidden buttons are never hidden again here, so
     * the list can only add visible buttons.
     */
    public void updateTransButtons() {
        if (_interface != null)
            for (final int id : _interface.getShowTransitionButtonList())
                _rootView.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Reads the toggle state from the button itself; there is no separate field, so this needs the
     * view to exist.
     */
    public boolean isLightSelected() {
        return _fbTorch.isSelected();
    }

    public void setLightSelected(final boolean selected) {
        // A disabled torch ignores the request entirely. Otherwise the callback is told the new
        // state, but unlike a click, no toast is shown and the selected camera is not checked.
        if (_fbTorch.isEnabled()) {
            _fbTorch.setSelected(selected);
            _interface.onTorchButton(selected);
        }
    }

    /**
     * The torch's enabled state is part of the right/down focus ring, so the links are recomputed
     * straight away.
     */
    public void setFlashLightEnable(final boolean enable) {
        _fbTorch.setEnabled(enable);
        updateForcusSettings(getResources().getConfiguration().orientation);
    }

    public void setCloseFocus() {
        _fbClose.requestFocus();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + " " + view);
        if (_interface != null) {
            // Both comment-position buttons map to the same callback, so the landscape and
            // portrait variants behave identically.
            switch (view.getId()) {
                //閉じるボタン
                case R.id.fb_close:
                    _interface.onCloseFooterButton();
                    break;
                case R.id.fb_blackboard_change:
                    _interface.onOnOffKokubanClicked();
                    break;
                case R.id.fb_blackboard_input:
                    _interface.onInputKokubanClicked();
                    break;
                case R.id.fb_blackboard_position:
                case R.id.fb_blackboard_position_second:
                    _interface.onSwitchCommentPositionClicked();
                    break;
                case R.id.fb_torch:
                    //ライトボタン
                    if (CameraUtils.getSelectedCamera(getApplication()) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        view.setSelected(!view.isSelected()); //ライトボタンのon/offを切り替える
                        _interface.onTorchButton(view.isSelected());
                        if (view.isSelected()) {
                            ToastUtils.makeText(getContext(), getString(R.string.toast_footer_light_on), Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.makeText(getContext(), getString(R.string.toast_footer_light_off), Toast.LENGTH_LONG);
                        }
                    } else {
                        //背面カメラ以外の場合はトースト表示
                        ToastUtils.makeText(getContext(), getString(R.string.toast_footer_light_none), Toast.LENGTH_LONG);
                    }
                    break;
                case R.id.fb_camera_change:
                    //カメラ切り替えボタン
                    if (getApplication().isRecordingVideo()) {
                        //動画配信中は切り替え不可
                        ToastUtils.makeText(getContext(), getString(R.string.toast_footer_change_recording), Toast.LENGTH_LONG);
                    } else {
                        // When the host is MainActivity and the remote view is shown, switching is
                        // handed to the activity and the method returns, so neither the local
                        // camera cycle nor onChangeButton runs.
                        if (getActivity() instanceof MainActivity) {
                            final MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity.isRemoteShown()) {
                                mainActivity.callMultipleCameraChange();
                                return;
                            }
                        }
                        // The selection cycles back → front → external (value 3, used only when
                        // the camera manager reports one) → back. For example, with the front
                        // camera selected and an external camera present, the selection becomes 3
                        // and the external toast is shown; without one, it goes straight to back.
                        int selectedCamera = CameraUtils.getSelectedCamera(getApplication());
                        if (selectedCamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            CameraUtils.setSelectedCamera(getApplication(), Camera.CameraInfo.CAMERA_FACING_FRONT);
                            ToastUtils.makeText(getContext(), getString(R.string.toast_footer_change_in), Toast.LENGTH_LONG);
                        } else if (selectedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            if (((SmartFieldApplication) getContext().getApplicationContext()).getCameraManager().hasExternalCamera()) {
                                CameraUtils.setSelectedCamera(getContext(), 3);
                                ToastUtils.makeText(getContext(), getString(R.string.toast_footer_change_external), Toast.LENGTH_LONG);
                            } else {
                                CameraUtils.setSelectedCamera(getApplication(), Camera.CameraInfo.CAMERA_FACING_BACK);
                                ToastUtils.makeText(getContext(), getString(R.string.toast_footer_change_out), Toast.LENGTH_LONG);
                            }
                            // The torch button is deselected only when leaving the front camera,
                            // and onTorchButton is not called for this change.
                            _fbTorch.setSelected(false);
                        } else if (selectedCamera == 3) {
                            CameraUtils.setSelectedCamera(getApplication(), Camera.CameraInfo.CAMERA_FACING_BACK);
                            ToastUtils.makeText(getContext(), getString(R.string.toast_footer_change_out), Toast.LENGTH_LONG);
                        }
                        // Runs after any of the branches, including a selected value that matched
                        // none of them, in which case the selection is unchanged.
                        _interface.onChangeButton(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prefers the activity's Application and falls back to the context's application context; it
     * returns null when the fragment is detached from both, and callers in onClick use the result
     * without a check.
     */
    private SmartFieldApplication getApplication() {
        if (getActivity() != null)
            return (SmartFieldApplication) getActivity().getApplication();
        else if (getContext() != null)
            return (SmartFieldApplication) getContext().getApplicationContext();
        return null;
    }

    /**
     * 黒板コメントボタンの活性状態を変更する。
     * @param canEnable 活性にする場合はtrue
     */
    public void setCommentButtonEnabled(boolean canEnable) {
        // The null checks let this be called before onCreateView or after onDestroyView; focus
        // links are only recomputed while the root view exists.
        if (_fbBlackboardPosition != null) {
            _fbBlackboardPosition.setEnabled(canEnable);
        }
        if (_fbBlackboardPosition2 != null) {
            _fbBlackboardPosition2.setEnabled(canEnable);
        }
        if (_rootView != null) {
            updateForcusSettings(getResources().getConfiguration().orientation);
        }
    }

    /**  フォーカス移動先を設定
     */
    private void updateForcusSettings(final int orientation) {

        // The links form one focus ring. Moving right/down goes from the blackboard toggle through
        // the camera switch and torch to close; moving left/up goes from the blackboard toggle
        // through the blackboard input and position buttons to close; disabled buttons are
        // skipped. For example, with the torch disabled and the camera switch enabled, right from
        // the blackboard toggle reaches the camera switch, then close, and left from close returns
        // to the camera switch.
        final boolean canFlash = _fbTorch.isEnabled();
        final boolean canCameraChange = _fbCameraChange.isEnabled();

        if (!canFlash && !canCameraChange) {
            _fbBlackboardChange.setNextFocusRightId(R.id.fb_close);
            _fbBlackboardChange.setNextFocusDownId(R.id.fb_close);
            _fbClose.setNextFocusLeftId(R.id.fb_blackboard_change);
            _fbClose.setNextFocusUpId(R.id.fb_blackboard_change);
        }

        if (canFlash && !canCameraChange) {
            _fbBlackboardChange.setNextFocusRightId(R.id.fb_torch);
            _fbBlackboardChange.setNextFocusDownId(R.id.fb_torch);
            _fbTorch.setNextFocusLeftId(R.id.fb_blackboard_change);
            _fbTorch.setNextFocusUpId(R.id.fb_blackboard_change);
            _fbTorch.setNextFocusRightId(R.id.fb_close);
            _fbTorch.setNextFocusDownId(R.id.fb_close);
            _fbClose.setNextFocusLeftId(R.id.fb_torch);
            _fbClose.setNextFocusUpId(R.id.fb_torch);
        }

        if (!canFlash && canCameraChange) {
            _fbBlackboardChange.setNextFocusRightId(R.id.fb_camera_change);
            _fbBlackboardChange.setNextFocusDownId(R.id.fb_camera_change);
            _fbCameraChange.setNextFocusLeftId(R.id.fb_blackboard_change);
            _fbCameraChange.setNextFocusUpId(R.id.fb_blackboard_change);
            _fbCameraChange.setNextFocusRightId(R.id.fb_close);
            _fbCameraChange.setNextFocusDownId(R.id.fb_close);
            _fbClose.setNextFocusLeftId(R.id.fb_camera_change);
            _fbClose.setNextFocusUpId(R.id.fb_camera_change);
        }

        if (canFlash && canCameraChange) {
            _fbBlackboardChange.setNextFocusRightId(R.id.fb_camera_change);
            _fbBlackboardChange.setNextFocusDownId(R.id.fb_camera_change);
            _fbCameraChange.setNextFocusLeftId(R.id.fb_blackboard_change);
            _fbCameraChange.setNextFocusUpId(R.id.fb_blackboard_change);
            _fbCameraChange.setNextFocusRightId(R.id.fb_torch);
            _fbCameraChange.setNextFocusDownId(R.id.fb_torch);
            _fbTorch.setNextFocusLeftId(R.id.fb_camera_change);
            _fbTorch.setNextFocusUpId(R.id.fb_camera_change);
            _fbTorch.setNextFocusRightId(R.id.fb_close);
            _fbTorch.setNextFocusDownId(R.id.fb_close);
            _fbClose.setNextFocusLeftId(R.id.fb_torch);
            _fbClose.setNextFocusUpId(R.id.fb_torch);
        }

        final boolean canBlackboardInput = _fbBlackboardInput.isEnabled();
        // Only the landscape position button's enabled state is read; setCommentButtonEnabled and
        // changeRemoteMode always set both position buttons together, and the orientation then
        // picks which one joins the ring.
        final boolean canBlackboardPosition = _fbBlackboardPosition.isEnabled();

        final int blackboardButtonId;
        final ImageButton blackboardButton;

        // Any orientation other than landscape, including undefined, uses the portrait button,
        // matching subOnConfigurationChanged, which calls setupPortraitLayout for the same cases.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            blackboardButtonId = R.id.fb_blackboard_position_second;
            blackboardButton = _fbBlackboardPosition2;
        } else {
            blackboardButtonId = R.id.fb_blackboard_position;
            blackboardButton = _fbBlackboardPosition;
        }

        if (!canBlackboardInput&& !canBlackboardPosition) {
            _fbBlackboardChange.setNextFocusLeftId(R.id.fb_close);
            _fbBlackboardChange.setNextFocusUpId(R.id.fb_close);
            _fbClose.setNextFocusRightId(R.id.fb_blackboard_change);
            _fbClose.setNextFocusDownId(R.id.fb_blackboard_change);
        }
        if (canBlackboardInput && !canBlackboardPosition) {
            _fbBlackboardChange.setNextFocusLeftId(R.id.fb_blackboard_input);
            _fbBlackboardChange.setNextFocusUpId(R.id.fb_blackboard_input);

            _fbBlackboardInput.setNextFocusLeftId(R.id.fb_close);
            _fbBlackboardInput.setNextFocusUpId(R.id.fb_close);
            _fbBlackboardInput.setNextFocusRightId(R.id.fb_blackboard_change);
            _fbBlackboardInput.setNextFocusDownId(R.id.fb_blackboard_change);

            _fbClose.setNextFocusRightId(R.id.fb_blackboard_input);
            _fbClose.setNextFocusDownId(R.id.fb_blackboard_input);
        }
        if (!canBlackboardInput&& canBlackboardPosition) {
            _fbBlackboardChange.setNextFocusLeftId(blackboardButtonId);
            _fbBlackboardChange.setNextFocusUpId(blackboardButtonId);

            blackboardButton.setNextFocusLeftId(R.id.fb_close);
            blackboardButton.setNextFocusUpId(R.id.fb_close);
            blackboardButton.setNextFocusRightId(R.id.fb_blackboard_change);
            blackboardButton.setNextFocusDownId(R.id.fb_blackboard_change);

            _fbClose.setNextFocusRightId(blackboardButtonId);
            _fbClose.setNextFocusDownId(blackboardButtonId);
        }
        if (canBlackboardInput && canBlackboardPosition) {
            _fbBlackboardChange.setNextFocusLeftId(R.id.fb_blackboard_input);
            _fbBlackboardChange.setNextFocusUpId(R.id.fb_blackboard_input);

            _fbBlackboardInput.setNextFocusLeftId(blackboardButtonId);
            _fbBlackboardInput.setNextFocusUpId(blackboardButtonId);
            _fbBlackboardInput.setNextFocusRightId(R.id.fb_blackboard_change);
            _fbBlackboardInput.setNextFocusDownId(R.id.fb_blackboard_change);

            blackboardButton.setNextFocusLeftId(R.id.fb_close);
            blackboardButton.setNextFocusUpId(R.id.fb_close);
            blackboardButton.setNextFocusRightId(R.id.fb_blackboard_input);
            blackboardButton.setNextFocusDownId(R.id.fb_blackboard_input);

            _fbClose.setNextFocusRightId(blackboardButtonId);
            _fbClose.setNextFocusDownId(blackboardButtonId);

        }
    }


    /**
     * This is not a lifecycle override, so the host must call it, and only while the view exists;
     * it swaps which layout parts are visible but does not rebuild the focus links.
     */
    public void subOnConfigurationChanged(final Configuration newConfig) {
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setupPortraitLayout();
        } else {
            setupLandscapeLayout();
        }
    }

    /**
     * Portrait shows second_column and hides the landscape position layout and the first-column
     * spacer; setupLandscapeLayout sets exactly the opposite three visibilities.
     */
    private void setupPortraitLayout() {
        (_rootView.findViewById(R.id.second_column)).setVisibility(View.VISIBLE);
        (_rootView.findViewById(R.id.layout_blackboard_position)).setVisibility(View.GONE);
        (_rootView.findViewById(R.id.first_column_spacer)).setVisibility(View.GONE);
    }

    private void setupLandscapeLayout() {
        (_rootView.findViewById(R.id.second_column)).setVisibility(View.GONE);
        (_rootView.findViewById(R.id.layout_blackboard_position)).setVisibility(View.VISIBLE);
        (_rootView.findViewById(R.id.first_column_spacer)).setVisibility(View.VISIBLE);
    }

    public void requestFocusInputKoubanButton() {
        // Focus is moved only on the two device models DeviceUtils checks for; on all other
        // devices this is a no-op apart from the log line.
        final boolean canFocusable = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400();
        Log.d(TAG, "requestFocusInputKoubanButton canFocusable:" + canFocusable);
        if (!canFocusable)
            return;
        _fbBlackboardInput.requestFocus();
    }

    /**
     * Starting remote mode disables the blackboard toggle and both position buttons, and ending it
     * re-enables all three unconditionally. The blackboard input button is left as it is, and the
     * focus links are not recomputed here.
     */
    public void changeRemoteMode(final boolean isStart) {
        // リモートモード中は黒板ボタンを押せないようにする
        if (_fbBlackboardChange != null) {
            _fbBlackboardChange.setEnabled(!isStart);
        }
        if (_fbBlackboardPosition != null) {
            _fbBlackboardPosition.setEnabled(!isStart);
        }
        if (_fbBlackboardPosition2 != null) {
            _fbBlackboardPosition2.setEnabled(!isStart);
        }
    }
}
