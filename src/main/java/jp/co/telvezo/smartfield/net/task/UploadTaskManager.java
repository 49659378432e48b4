/*
 * Keeps one process-wide, lazily created list of file paths whose uploads are in progress, so that
 * callers can check a path before starting another upload of it. Paths are added once and removed
 * when finished, and the list is dropped when it becomes empty.
 */
package jp.co.telvezo.smartfield.net.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UploadTaskManager {

    private static final String TAG = UploadTaskManager.class.getName();

    private static UploadTaskManager sInstance;
    private List<String> mFileList;

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static UploadTaskManager getsInstance() {
        Log.d(TAG, "getsInstance");
        if (sInstance == null) {
            sInstance = new UploadTaskManager();
        }
        return sInstance;
    }

    public void addTaskList(String filePath) {
        Log.d(TAG, "addTaskList filePath = " + filePath);

        if (mFileList == null) {
            mFileList = new ArrayList<>();
        }

        // A path already in the list is ignored, so each path appears at most once.
        if (mFileList.contains(filePath)) {
            return;
        }

        mFileList.add(filePath);
    }

    public void removeTask(String filePath) {
        Log.d(TAG, "removeTask filePath = " + filePath);

        if (mFileList == null) {
            return;
        }

        mFileList.remove(filePath);

        // After the last path is removed, the list is set to null; addTaskList recreates it, and
        // isRunningTask treats null as "not running".
        if (mFileList.size() <= 0) {
            Log.d(TAG, "removeTask mFileList.size() <= 0");
            mFileList.clear();
            mFileList = null;
        }
    }

    public boolean isRunningTask(String filePath) {
        if (mFileList == null) {
            return false;
        }
        boolean isRunning = false;
        if (mFileList.contains(filePath)) {
            Log.d(TAG, "isRunningTask isRunning = true");
            isRunning = true;
        }
        return isRunning;
    }

}
