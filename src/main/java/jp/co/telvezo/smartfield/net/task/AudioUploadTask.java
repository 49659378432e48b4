/*
 * Uploads one cached audio recording as a multipart form with two parts: a "metadata" part holding
 * JSON about the recording and a "file[]" part holding the file itself. It overrides the
 * CacheUploadTask hooks for cache type, MIME type, request headers and request body. The file
 * path, creation time, location and tags come from the DatabaseAdapter.CacheItem given to the
 * constructor. The headers carry the API key looked up by the item's company code, the device
 * model and the device serial.
 */
package jp.co.telvezo.smartfield.net.task;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;

import jp.co.telvezo.smartfield.gadget.AudioRecorder;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.ChecksumUtil;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fileアップロード用タスクを提供します。
 */
public class AudioUploadTask extends CacheUploadTask {

	public static final String TAG = "AudioUploadTask";
	private DatabaseAdapter.CacheItem _cacheItem;
	private Context _context;

	/**
	 * コンストラクタ
	 * @param callback コールバック
	 * @param cacheItem キャッシュデータ
	 */
	public AudioUploadTask(Context context, DatabaseAdapter.CacheItem cacheItem, IUploadCallback callback) {
		super(context, cacheItem, callback);
		_cacheItem = cacheItem;
		_context = context;
	}

	@Override
	protected int getType() {
		return CacheFileUtils.TYPE_AUDIO;
	}

	@Override
	protected String getMimeType(String filePath) {
        // The MIME type comes from the audio format that AudioRecorder detects for the path. It is
        // used both in the metadata and as the content type of the file part.
        return AudioRecorder.getAudioType(filePath).getMimeType();
	}

	@Override
	protected Headers getHeaders(DatabaseAdapter.CacheItem item) {
        return new Headers.Builder()
                .add(BaseTask.OSS_API_KEY, PreferenceHelper.getApiKey(item.getCompanyCode()))
                .add(BaseTask.OSS_DEVICE, Build.MODEL)
                .add(BaseTask.OSS_SERIAL_NUMBER, DeviceUtils.getSerial(_context))
				.build();
	}

	@Override
	protected RequestBody getRequestBody() {
		File attach = new File(_cacheItem.getCacheName());
		String checksum = ChecksumUtil.createChecksum(attach);
		String datetime;
		// The creation time is rendered in the device's default time zone, so the ISO-8601 string
		// from DateTime.toString carries that zone's offset.
		DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
		datetime = (new DateTime(_cacheItem.getCreateTime(), timeZone)).toString();

		JSONObject metadataJson = new JSONObject();
		JSONObject metadata = new JSONObject();
		try {
			metadata.put("datetime", datetime);
			metadata.put("mimeType", MediaType.parse(getMimeType(attach.getAbsolutePath())));
			metadata.put("sha256", checksum);
			metadata.put("comment", "");
			metadata.put("recordingTime", _cacheItem.getRecordingTime());
			metadata.put("gpsStatus", String.valueOf(_cacheItem.getGpsStatus()));
			// Latitude and longitude are sent as strings, and both are left out when the item has
			// no location.
			if(_cacheItem.getLocation() != null) {
				metadata.put("latitude", String.valueOf(_cacheItem.getLocation().getLatitude()));
				metadata.put("longitude", String.valueOf(_cacheItem.getLocation().getLongitude()));
			}

			String freeTag = _cacheItem.getFreeTag();
			if (freeTag != null && !freeTag.isEmpty()) {
				metadata.put("freeTag", _cacheItem.getFreeTag());
			}
			// Each tag is sent only when it is positive, so a tag value of 0 or below is treated
			// as unset.
			if (0 < _cacheItem.getTag1()) {
				metadata.put("tag1", _cacheItem.getTag1());
			}
			if (0 < _cacheItem.getTag2()) {
				metadata.put("tag2", _cacheItem.getTag2());
			}
			if (0 < _cacheItem.getTag3()) {
				metadata.put("tag3", _cacheItem.getTag3());
			}
			if (0 < _cacheItem.getTag4()) {
				metadata.put("tag4", _cacheItem.getTag4());
			}
			if (0 < _cacheItem.getTag5()) {
				metadata.put("tag5", _cacheItem.getTag5());
			}

			// A group id equal to "-1" is left out of the metadata.
			if (! Objects.equals(_cacheItem.getGroupId(), "-1")) {
				metadata.put("groupId", _cacheItem.getGroupId());
			}

			// The metadata object is keyed by the file name, the same name given as the filename
			// of the file[] part.
			metadataJson.put(attach.getName(), metadata);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("metadata", metadataJson.toString())
				.addFormDataPart("file[]", attach.getName(),
						RequestBody.create(MediaType.parse(getMimeType(attach.getAbsolutePath())), attach))
				.build();
	}
}
