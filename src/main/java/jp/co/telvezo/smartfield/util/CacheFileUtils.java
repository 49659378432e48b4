/*
 * Manages the app's media cache files under its private files directory. It builds timestamp-named
 * target files for each media type, measures their total size against a 2 GiB budget, and clears
 * directories on background thread pools. A lazily created single instance holds a DatabaseAdapter
 * and records cache metadata through the synchronized addCache, which the image, audio and video
 * helpers call with their type-specific fields. Static helpers also sort server result codes into
 * error groups and map EXIF rotation angles to orientation names. The deletion methods return
 * before any file is actually removed.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;

public class CacheFileUtils {
	
	/**
	 * These type values choose the directory and extension in makeCacheFile and totalCacheSize;
	 * any unrecognized value falls back to the image branch.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_APK   = 3;
	
	public static final int NOTIFY_TYPE_STORAGE_FULL = 0;
	public static final int NOTIFY_TYPE_CAPACITY_ARRIVAL = 1;

	private DatabaseAdapter _dbAdapter = null;
	
	/**
	 * A shared budget of 2 GiB (2^31 bytes) for images, video and audio together;
	 * isFullDeviceStorage also uses it as the least free device space allowed.
	 */
	public static final long CACHE_SIZE_LIMIT = 2147483648L;
	/**
	 * The 2 MiB of headroom that video must still have before isFullStorage reports the cache as
	 * full.
	 */
	private static final long VIDEO_CACHE_SIZE_LOWER_LIMIT = 2097152L;
	public static final long AUDIO_MAX_FILE_SIZE = 1073741824L;
	public static final long VIDEO_MAX_FILE_SIZE = 1073741824L;


    /**
     * Deletes the direct children of one directory but keeps the directory itself; it runs on an
     * executor thread, not the caller's.
     */
    private static class CacheFileClearService implements Runnable {
		File _cacheDir;
    	
    	CacheFileClearService(File cacheDir) {
    		_cacheDir = cacheDir;
    	}

		@Override
		public void run() {
			Log.d(TAG, "CacheFileClearService.run()");

			if (!_cacheDir.exists()) {
				Log.d(TAG, "Cache File is Not Found.");
				return;
			}
			
			File[] fileList = _cacheDir.listFiles();

			// Once a delete fails, the remaining files are only logged, not deleted
			boolean isAllCacheClear = true;
			for (File f : fileList) {
				Log.d(TAG, "Delete : " + f.toString());
				if (isAllCacheClear && f.delete()) {
					isAllCacheClear = true;
				} else {
					isAllCacheClear = false;
				}
				
			}
			
			if (isAllCacheClear) {
				Log.d(TAG, "Complete!");
			} else {
				Log.d(TAG, "Failed Cache Clea");
			}
		}
    }

	/**
	 * Empties the app's external Downloads directory, or deletes the path itself if it is not a
	 * directory; the path is resolved in the constructor, on the caller's thread.
	 */
	private static class apkFileClearWorker implements Runnable {
		private File apkDir = null;

		public apkFileClearWorker(Context context) {
			apkDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		}

		@Override
		public void run() {

			if(!apkDir.exists())
			{
				Log.d(TAG, "apk isn't Exist");
				return;
			}

			if(apkDir.isDirectory())
			{
				File[] fileList = apkDir.listFiles();
				for (File f : fileList) {
					f.delete();
				}
			}
			else
			{
				apkDir.delete();
			}

			apkDir = null;
		}
	}

	/**
	 * Returns a File named from the current system time plus the type's extension; it creates the
	 * directory when missing but not the file. APK files go to external Downloads, the same place
	 * apkFileClearWorker empties.
	 */
	public static File makeCacheFile(Context con, int type){
		File dir = null;
		String ex = null;
		if (type == TYPE_VIDEO) {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_video));
			ex = con.getString(R.string.extension_mp4);
		} else if (type == TYPE_AUDIO) {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_audio));
			ex = con.getString(R.string.extension_aac);
		} else if (type == TYPE_APK) {
			dir = con.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			ex = con.getString(R.string.extension_apk);
		} else {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_camera));
			ex = con.getString(R.string.extension_jpg);
		}
		if (!dir.exists()) {
			dir.mkdir();
		}
		String cacheName = DeviceUtils.getFormatSysDateString(DeviceUtils.getNsepFullDatetimeFormat()) + ex;
		File cacheFile = new File(dir, cacheName);
		return cacheFile;
	}

	/**
	 * Each directory gets its own task on a new cached pool, so the three are cleared concurrently
	 * and this method returns at once.
	 */
	public static void deleteAllCacheFile(Context context) {
		File imageCacheDir = new File(context.getFilesDir(), context.getString(R.string.dir_camera));
		File videoCacheDir = new File(context.getFilesDir(), context.getString(R.string.dir_video));
		File audioCacheDir = new File(context.getFilesDir(), context.getString(R.string.dir_audio));

		ExecutorService exeService = Executors.newCachedThreadPool();

		exeService.submit(new CacheFileClearService(imageCacheDir));
		exeService.submit(new CacheFileClearService(videoCacheDir));
		exeService.submit(new CacheFileClearService(audioCacheDir));
	}

	/**
	 * Runs asynchronously, but the Downloads path is looked up now, while the worker is built.
	 */
	public static void deleteAllApkFile(Context context) {

		ExecutorService exeService = Executors.newCachedThreadPool();
		exeService.submit(new apkFileClearWorker(context));
	}

	/**
	 * History files have their own directory, and totalCacheSizeAll does not count them.
	 */
	public static void deleteAllHistoryFile(Context context) {

		File historyCacheDir = new File(context.getFilesDir(), context.getString(R.string.dir_history));

		ExecutorService exeService = Executors.newCachedThreadPool();

		exeService.submit(new CacheFileClearService(historyCacheDir));
	}
	
	/**
	 * An empty cache is never full. For video, less than 2 MiB left also counts as full: with
	 * 2147000000 bytes used, the remainder is 483648, which is under 2097152, so video returns
	 * true while image returns false until the total reaches 2147483648.
	 */
	public static boolean isFullStorage(Context con, int type) {
		long totalSize = totalCacheSizeAll(con);
		if (totalSize == 0) return false;
		long remainingSize = CACHE_SIZE_LIMIT - totalSize;
		if (type == TYPE_VIDEO && remainingSize < VIDEO_CACHE_SIZE_LOWER_LIMIT) {
			return true;
		}
		Log.d(TAG, "*****totalCacheSize=" + totalSize + " remainingSize=" + remainingSize +
				" CACHE_SIZE_LIMIT="+ CACHE_SIZE_LIMIT +"*****");
		return (totalSize >= CACHE_SIZE_LIMIT)? true : false;
	}

	/**
	 * Free bytes on the volume holding the app's external files directory, computed as block size
	 * times available blocks; it stays -1 when that directory is unavailable.
	 */
	public static long deviceStorage(Context con) {
		long availableBytes = -1;
		StatFs statFileSystem;
		File externalDir = con.getExternalFilesDir("");
		String internalPath = (externalDir != null) ? externalDir.getAbsolutePath() : null;
		if (internalPath != null) {
			statFileSystem = new StatFs(internalPath);
			long blockSize = statFileSystem.getBlockSize();
			long blockCount = statFileSystem.getAvailableBlocks();
			availableBytes = blockSize * blockCount;
		}
		return availableBytes;
	}

	/**
	 * True when free space is below 2 GiB; the -1 from an unavailable external directory also
	 * gives true.
	 */
	public static boolean isFullDeviceStorage(Context con) {
		return deviceStorage(con) < CACHE_SIZE_LIMIT;
	}

	/**
	 * @return total size of the cache files of the given type (byte)
	 */
	public static long totalCacheSize(Context con, int type) {
		// Any type other than video or audio, TYPE_APK included, measures the camera directory,
		// and only the lengths of its direct entries are summed.
		long cacheFileSize = 0;
		File dir = null;
		if (type == TYPE_VIDEO) {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_video));
		} else if (type == TYPE_AUDIO) {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_audio));
		} else {
			dir = new File(con.getFilesDir(), con.getString(R.string.dir_camera));
		}
		
		// A missing directory counts as zero bytes.
		if (!dir.exists()) return 0;

		File[] fileList = dir.listFiles();
		for (File f : fileList) {
			cacheFileSize += f.length();
		}
		return cacheFileSize;
	}

	/**
	 * History and APK files are left out of this total.
	 */
	public static long totalCacheSizeAll(Context context) {
		return totalCacheSize(context, TYPE_IMAGE) +
				totalCacheSize(context, TYPE_VIDEO) +
				totalCacheSize(context, TYPE_AUDIO);
	}

	
	private static CacheFileUtils _instance = null;

	private CacheFileUtils(Context context) {
		_dbAdapter = new DatabaseAdapter(context);
	}

	/**
	 * The instance is created on the first call; later calls ignore their context and return the
	 * first instance along with its DatabaseAdapter.
	 */
	public static final CacheFileUtils getInstance(Context context) {
		if(_instance == null) {
			_instance = new CacheFileUtils(context);
		}

		return _instance;
	}

	/**
	 * Synchronized, so inserts from several threads through the shared adapter run one at a time
	 * on this instance.
	 */
	public synchronized void addCache(String recordId, String uid, String did, String cacheFilePath, String mediaType,
									   String title, String summary, String note, Location originalLocation,
									   String orbCode, String orbTag, long startAt, long endAt, long updateAt,
                                       long healthAmount, long likeAmount) {
		Log.d(TAG, "addCache. cacheFilePath" + cacheFilePath);
		_dbAdapter.insertCache(new DatabaseAdapter.CacheItem(recordId, uid, did, cacheFilePath, mediaType, title,
				summary, note, originalLocation, orbCode, orbTag, startAt, endAt, updateAt, healthAmount, likeAmount));
	}

	public void addImageCache(String recordId, String uid, String did, String cacheFilePath,
							   String title, String summary, Location originalLocation,
							   String orbCode, String orbTag, long startAt, long endAt, long updateAt,
                               long healthAmount, long likeAmount) {
		// For images, the caller's summary fills the note slot and the summary slot gets an empty
		// string.
		addCache(recordId, uid, did, cacheFilePath, DatabaseAdapter.TYPE_IMAGE, title, "", summary,
				originalLocation, orbCode, orbTag, startAt, endAt, updateAt, healthAmount, likeAmount);
	}

	public void addAudioCache(String recordId, String uid, String did, String cacheFilePath,
							   String title, String note, Location originalLocation,
							   String orbCode, String orbTag, long startAt, long endAt, long updateAt,
                               long healthAmount, long likeAmount) {
		// Audio has no summary, so an empty string fills that slot while the note passes through.
		addCache(recordId, uid, did, cacheFilePath, DatabaseAdapter.TYPE_AUDIO, title, note, "", originalLocation,
				orbCode, orbTag, startAt, endAt, updateAt, healthAmount, likeAmount);
	}

	public void addVideoCache(String recordId, String uid, String did, String cacheFilePath,
							   String title, String summary, String note, Location originalLocation,
							   String orbCode, String orbTag, long startAt, long endAt, long updateAt,
                               long healthAmount, long likeAmount) {
		// Video is the only kind that passes both summary and note through unchanged.
		addCache(recordId, uid, did, cacheFilePath, DatabaseAdapter.TYPE_VIDEO, title, summary, note,
				originalLocation, orbCode, orbTag, startAt, endAt, updateAt, healthAmount, likeAmount);
	}

	/**
	 * TextUtils.equals accepts a null code, which matches none of the listed values.
	 */
	public static boolean isSessionError(String code) {
		return ((TextUtils.equals(code, "1000")) || (TextUtils.equals(code, "1001")));
	}

	public static boolean isDisabledStatus(String code) {
		return ((TextUtils.equals(code, "4001"))
				|| (TextUtils.equals(code, "3007"))
				|| (TextUtils.equals(code, "3008"))
				|| (TextUtils.equals(code, "3010")));
	}

	public static boolean isStorageError(String code) {
		return (TextUtils.equals(code, "4501")
				|| TextUtils.equals(code, "4502")
				|| TextUtils.equals(code, "client_error_usage_over"));
	}

	public static boolean isFileUploadError(String code) {
		return (TextUtils.equals(code, "3000")
				|| TextUtils.equals(code, "3001")
				|| TextUtils.equals(code, "3003")
				|| TextUtils.equals(code, "3004")
				|| TextUtils.equals(code, "3005")
				|| TextUtils.equals(code, "9999"));
	}

	/**
	 * True when the code falls into any of the four groups, checked in the order written.
	 */
	public static boolean isShowErrorDialog(String code) {
		return (isStorageError(code) ||  isSessionError(code) ||  isDisabledStatus(code) || isFileUploadError(code));
	}
	
	/**
	 * Only exactly 90 and 270 give portrait; every other value, including 360 or negative angles,
	 * gives landscape.
	 */
	public static String exifAngleToOrientation(int angle) {
		switch (angle) {
			case 90:
			case 270:
				return "portrait";
	
			case 0:
			case 180:
			default:
				return "landscape";
		}				
	}
	
	/**
	 * The log tag used by the static methods and by both nested workers.
	 */
	private final static String TAG = CacheFileUtils.class.getCanonicalName();
}
