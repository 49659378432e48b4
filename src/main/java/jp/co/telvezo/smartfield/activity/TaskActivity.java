/*
 * Camera task screen built from a camera fragment, a footer menu fragment and a wipe view whose
 * starting visibility comes from the application's settings. A toggle button hides the footer or
 * shows it with a slide-in from the bottom. The class takes callbacks from CameraFragment,
 * FooterMenuFragment and WidgetFragment. Most of them are empty or only log, and the screen is
 * kept on while this window is shown.
 */
package jp.co.telvezo.smartfield.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.fragment.CameraFragment;
import jp.co.telvezo.smartfield.fragment.FooterMenuFragment;
import jp.co.telvezo.smartfield.fragment.WidgetFragment;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;
import jp.co.telvezo.smartfield.util.LogUtils;

public class TaskActivity extends CustomFragmentActivity implements
		CameraFragment.ICameraCallback,
		View.OnClickListener,
        FooterMenuFragment.IFooterMenuEvent,
		WidgetFragment.IWidgetFragmentEvent {
	private static final String TAG = TaskActivity.class.getSimpleName();

	private SmartFieldApplication _app = null;

	private CameraFragment _cameraFragment = null;

	private View _footer = null;
	private View _wipe;

	private Animation _slideInFromBottom;

	@Override
	protected void handleUIEvent(int message, Bundle data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onCreate(savedInstanceState);

		// The cast assumes the app's application class is SmartFieldApplication. Any other class
		// throws ClassCastException here.
		_app = (SmartFieldApplication) getApplicationContext();

        setContentView(R.layout.activity_task);
		// initViews must run after setContentView because it looks views up in that layout.
		initViews();
        // スリープさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	private void initViews() {
		_wipe = findViewById(R.id.task_wipe_task);
		_footer = findViewById(R.id.task_footer);
		_cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(
				R.id.task_camera_fragment);
		// イベントを登録
		findViewById(R.id.task_footer_toggle).setOnClickListener(this);

		// 設定により画面起動時に表示有無決定
		_wipe.setVisibility(_app.getWipeVisibility());

		// The animation is loaded once and reused on every footer show.
		_slideInFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);

	}

    @Override
    protected void onResume() {
		super.onResume();
		// The footer fragment is looked up again on each resume, gets this activity as its
		// interface, and refreshes its transition buttons. The layout must contain the fragment,
		// or the next line throws NullPointerException.
		FooterMenuFragment footerMenuFragment = (FooterMenuFragment) getSupportFragmentManager().findFragmentById(R.id.task_footer_fragment);
		footerMenuFragment.setInterface(this);
		footerMenuFragment.updateTransButtons();
    }

	@Override
	public void onClick(View view) {
		// Only the footer toggle is registered with this listener in initViews.
		if(view.getId() == R.id.task_footer_toggle){
			footerAnimation();
		}
	}

	@Override
	public void onTakePicture(boolean success) {
		Log.d(TAG, LogUtils.getCurrentMethodName() + success);

	}

	@Override
	public void onInputKokubanClicked() {
		Log.d(TAG, "onInputKokubanClicked");

	}

	@Override
	public void onOnOffKokubanClicked() {
		Log.d(TAG, "onOnOffKokubanClicked");

	}

	@Override
	public boolean isPreviewVisible() {
		// Always reports the preview as visible.
		return true;
	}

	@Override
	public void onCameraOpen(boolean isOpen) {}

	@Override
	public void onCameraOpenFailed() {}

	@Override
	public void onSaved() {}

	@Override
	public void onRecordStart(int recType) {}

	@Override
	public void onRecordStop(int recType) {}

	@Override
	public void onError(int error) {}

	@Override
	public void onChangeButton(boolean isCheckd) {}

	@Override
	public void onCloseFooterButton() {}

	@Override
	public void onTakePictureButton() {}

	@Override
	public void onSwitchCommentPositionClicked() {}

	@Override
	public void onPreviewViewClicked(View view) {}

	@Override
	public void onAudioRecordButton() {}

	@Override
	public void onVideoRecordButton() {}

	@Override
	public int[] getShowTransitionButtonList() {
		// Returns a new empty array on every call.
		return new int[0];
	}

	@Override
	public void onTorchButton(boolean checked) {}

	//シンプルなFooterアニメーション
	private void footerAnimation(){
		// Hiding takes effect at once with no animation. Any state other than VISIBLE, including
		// INVISIBLE, counts as hidden, so the footer is made visible before the slide-in starts
		// and the animation can be seen.
		if(_footer.getVisibility() == View.VISIBLE){
			_footer.setVisibility(View.GONE);
		}else{
			_footer.setVisibility(View.VISIBLE);
			_footer.startAnimation(_slideInFromBottom);
		}
	}


}
