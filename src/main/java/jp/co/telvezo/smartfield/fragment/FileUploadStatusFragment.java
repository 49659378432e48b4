/*
 * Shows upload progress for cached items as a progress bar and tints it by the latest upload
 * outcome. The upload service reports through the AIDL stub from getServiceCallback: success
 * raises the completed count and re-reads the cached count from DatabaseAdapter, and each status
 * notice adds one cached item. updateState sets the bar's maximum to cached plus completed, with
 * completed as the progress. Once they are equal, the bar hides after one second and both counters
 * reset. The counters are shared between binder callback threads and the UI thread, so they are
 * changed under the fragment's monitor.
 */
package jp.co.telvezo.smartfield.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import jp.co.telvezo.smartfield.ICacheUploadServiceCallback;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.LogUtils;

public class FileUploadStatusFragment extends Fragment {
	
	private static final String TAG = "FileUploadStatusFragment";
	
	private ProgressBar _progress = null;
	private SmartFieldApplication _app = null;
	
	private int _completeNum = 0; // アップロード完了されている件数
	/**
	 * -1 marks the reset state; any value below 1 makes addCacheCount re-read the count from the
	 * database instead of incrementing.
	 */
	private int _cacheNum = -1; // キャッシュされている件数
	
	private Handler _handler = null;

	
    public FileUploadStatusFragment() {
		// 必須コンストラクタ
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so the counters, status and callback
		// stub survive while only the view is recreated.
		this.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView");
		
		_app = (SmartFieldApplication) getContext().getApplicationContext();
		
		View view = inflater.inflate(R.layout.fragment_file_upload_status, container, false);
		_progress = (ProgressBar)view.findViewById(R.id.progress);
		
		// Created on the main thread in the first onCreateView and reused for later views, so the
		// delayed reset posts to the UI looper.
		if (_handler == null) {
			_handler = new Handler();
		}
		
		initCacheNum();
		if (_cacheNum < 1) {
			_progress.setVisibility(View.GONE);
		}
		else {
			updateState();
		}
		
		// Applies the current status colour to the freshly inflated bar.
		changeProgressBarColor();

		return view;
	}
	
	private synchronized void initCacheNum() {
		Log.d(TAG, LogUtils.getCurrentMethodName());
		
		DatabaseAdapter dbAdp = new DatabaseAdapter(_app);
		
		int cnt = dbAdp.getAllCache(DatabaseAdapter.TYPE_ALL).size();
		_cacheNum = cnt;
		
		// Starts completed at 1 so the bar shows some progress at once, e.g. 3 cached gives max 4
		// and progress 1.
		if (_cacheNum > 0 && _completeNum == 0) {
			_completeNum = 1; // Assign minimum value
		}
		
		Log.d(TAG, "_cacheNum=[" + _cacheNum + "] _comleteNum=[" + _completeNum + "]");
	}
	
	public ICacheUploadServiceCallback.Stub getServiceCallback() {
		return _cacheUploadServiceCallback;
	}
	
	public synchronized void addCacheCount() {
		
		if (_cacheNum < 1) {
			initCacheNum(); // 1未満の場合は、キャッシュデータの件数を初期化する。
		}
		else {
			_cacheNum ++; // すでに0より値がある場合はインクリメントするだけ
		}
		
		updateState();
	}
	
	private void updateState() {
		Log.d(TAG, LogUtils.getCurrentMethodName());
		Log.d(TAG, "cacheNum=[" + _cacheNum + "] complete=[" + _completeNum + "]");
    	
		Activity activity = getActivity();
    	
		if (activity != null) {
    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cancels any pending hide and reset, so an item arriving within the
					// one-second delay keeps the bar visible with its counts.
					_handler.removeCallbacksAndMessages(null);
					// Example: 3 cached, 1 completed; after two successes the counts are 1 cached
					// and 3 completed, giving 3 of 4.
					_progress.setMax(_cacheNum + _completeNum);
					_progress.setProgress(_completeNum);
					
					// True only when the cached count has dropped to 0, e.g. 0 cached and 4
					// completed.
					if (_completeNum == _progress.getMax()) {
						// プログレスが100%になったらデフォルトに戻す。
						_handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Log.d(TAG, "reset status");
								
								_progress.setVisibility(View.GONE);
								synchronized (FileUploadStatusFragment.this) {
									_cacheNum = -1;
									_completeNum = 0;
								}
							}
						}, 1000);
					}
					else {
						_progress.setVisibility(View.VISIBLE);
					}
				}
			});
    	}
	}
	
	/**
	 * Holds one of the four status constants below; it starts as the start state, which maps to
	 * the normal colour.
	 */
	private int _fileUploadStatus = FILE_UPLOAD_START;
	private static final int FILE_UPLOAD_START = 0;
	private static final int FILE_UPLOAD_SUCCESS = 1;
	private static final int FILE_UPLOAD_FAILURE_NETWORK = 2;
	private static final int FILE_UPLOAD_FAILURE_OTHER = 3;
	
	
	/**
	 * 通信処理などのコールバック
	 */
	private ICacheUploadServiceCallback.Stub _cacheUploadServiceCallback = new ICacheUploadServiceCallback.Stub() {

		@Override
		public synchronized void onSucceededToUpload(int uploadType, long total) throws RemoteException {
			Log.d(TAG, "onSucceededToUpload");
			setStatus(FILE_UPLOAD_SUCCESS);
			
			synchronized (FileUploadStatusFragment.this) {
				int _completeNum = FileUploadStatusFragment.this._completeNum;
				FileUploadStatusFragment.this._completeNum = ++_completeNum;
				// The remaining count is re-read from the database rather than decremented, so it
				// follows what the service has actually removed.
				initCacheNum();
			}
			updateState();
		}
		
		@Override
		public void onStartToUpload(int uploadType, long currentCount) throws RemoteException {
			Log.d(TAG, LogUtils.getCurrentMethodName());
			setStatus(FILE_UPLOAD_START);
			
		}

		@Override
		public void onCurrentStatus(int uploadType, long currentCount) throws RemoteException {
			
			
			// Each notice is counted as one more cached item.
			addCacheCount();
		}
		
		@Override
		public void onFileUploadFailure(int uploadType, long totalCount, String exceptionName) throws RemoteException {
			Log.d(TAG, LogUtils.getCurrentMethodName());
			
			// 処理状況を設定
			if (TextUtils.equals(exceptionName, "UnknownHostException")
					|| TextUtils.equals(exceptionName, "ConnectException")
					|| TextUtils.equals(exceptionName, "SSLException")) {
				// The exception arrives only as a class name string, so network errors are told
				// apart by comparing names.
				setStatus(FILE_UPLOAD_FAILURE_NETWORK);
			}
			else{
				setStatus(FILE_UPLOAD_FAILURE_OTHER);
			}
			
		}
	};
	
	private void changeProgressBarColor() {
		
		switch (_fileUploadStatus) {
		case FILE_UPLOAD_START:
		case FILE_UPLOAD_SUCCESS:{
			changeProgressBarColor(R.color.progress_bar_normal);
		}
			break;
		case FILE_UPLOAD_FAILURE_NETWORK:{
			changeProgressBarColor(R.color.progress_bar_offline);
		}
			break;
		case FILE_UPLOAD_FAILURE_OTHER:{
			changeProgressBarColor(R.color.progress_bar_error);
		}
			break;
		default:
			break;
		}
	}
	
	private void changeProgressBarColor(final int colorFilter) {
		if (getActivity() != null) {
			// Colour changes can come from binder callbacks, so the tint is applied on the UI
			// thread. SRC_IN recolours the progress drawable with the resource colour.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// プログレスのステータスによって色を変える
					_progress.getProgressDrawable().setColorFilter(
							getActivity().getResources().getColor(colorFilter),
							PorterDuff.Mode.SRC_IN);
				}
			});
		}
	}
	
	private void setStatus(int status) {
		_fileUploadStatus = status;
		changeProgressBarColor();
	}

}
