/*
 * Builds the multipart upload for one cached video file by filling in the hooks that
 * CacheUploadTask calls. getHeaders sends the API key for the item's company code, the device
 * model and the serial. getRequestBody packs a JSON metadata part keyed by the file name, together
 * with the file itself. getMimeType and getType fix the content as MP4 video.
 */
package jp.co.telvezo.smartfield.net.task;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;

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

public class VideoUploadTask extends CacheUploadTask {
    public static final String TAG = "VideoUploadTask";
    /**
     * Kept next to the superclass copy because getRequestBody takes no argument and must read the
     * file path and recording metadata from here.
     */
    private DatabaseAdapter.CacheItem _cacheItem;
    private Context _context;


    public VideoUploadTask(Context context, DatabaseAdapter.CacheItem item, IUploadCallback callback) {
        super(context, item, callback);
        _cacheItem = item;
        _context = context;
    }

    @Override
    protected Headers getHeaders(DatabaseAdapter.CacheItem cacheItem) {
        Headers headers = new Headers.Builder()
                .add("X-Oss-Api-Key", PreferenceHelper.getApiKey(cacheItem.getCompanyCode()))
                .add("X-Oss-Device", Build.MODEL)
                .add("X-Oss-Serial-Number", DeviceUtils.getSerial(_context))
                .build();

        return headers;
    }

    @Override
    protected RequestBody getRequestBody() {
        // The cache name serves as the full file path, and this one File supplies the checksum,
        // the metadata key and the uploaded bytes.
        File file = new File(_cacheItem.getCacheName());
        String checksum = ChecksumUtil.createChecksum(file);
        // The creation time is written as an ISO-8601 string in the device's default zone at
        // upload time, so the offset sent follows the phone's zone setting when the upload runs,
        // not when the video was recorded.
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        String time = new DateTime(_cacheItem.getCreateTime(), zone).toString();

        JSONObject rootObject = new JSONObject();
        JSONObject detailObject = new JSONObject();
        try {
            detailObject.put("datetime", time);
            detailObject.put("mimeType", MediaType.parse(getMimeType(file.getName())));
            detailObject.put("sha256", checksum);
            detailObject.put("comment", "");
            detailObject.put("recordingTime", String.valueOf(_cacheItem.getRecordingTime()));
            detailObject.put("orientation", String.valueOf(_cacheItem.getOrientation()));
            detailObject.put("gpsStatus", String.valueOf(_cacheItem.getGpsStatus()));

            if (_cacheItem.getLocation() != null) {
                detailObject.put("latitude", String.valueOf(_cacheItem.getLocation().getLatitude()));
                detailObject.put("longitude", String.valueOf(_cacheItem.getLocation().getLongitude()));
            }
            String freeTag = _cacheItem.getFreeTag();
            if (freeTag != null && !freeTag.isEmpty()) {
                detailObject.put("freeTag", _cacheItem.getFreeTag());
            }

            // A tag id of zero or below means no tag, so only positive ids are added to the
            // metadata.
            if (0 < _cacheItem.getTag1()) {
                detailObject.put("tag1", _cacheItem.getTag1());
            }
            if (0 < _cacheItem.getTag2()) {
                detailObject.put("tag2", _cacheItem.getTag2());
            }
            if (0 < _cacheItem.getTag3()) {
                detailObject.put("tag3", _cacheItem.getTag3());
            }
            if (0 < _cacheItem.getTag4()) {
                detailObject.put("tag4", _cacheItem.getTag4());
            }
            if (0 < _cacheItem.getTag5()) {
                detailObject.put("tag5", _cacheItem.getTag5());
            }
            // A group id of "-1" marks an item with no group, so the key is left out;
            // Objects.equals keeps a null id from throwing here.
            if (! Objects.equals(_cacheItem.getGroupId(), "-1")) {
                detailObject.put("groupId", _cacheItem.getGroupId());
            }
            // The detail object is nested under the file name, the same name given to the file[]
            // part below, which ties the metadata to its file.
            rootObject.put(file.getName(), detailObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "******json=" + rootObject.toString());

        // Form-type multipart with two parts: the metadata as a plain text field, and the video
        // read from disk under the field name file[] with the MP4 type.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", rootObject.toString())
                .addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file.getName())), file));

        return builder.build();
    }

    @Override
    protected String getMimeType(String filePath) {
        return "video/mp4";
    }

    @Override
    protected int getType() {
        return CacheFileUtils.TYPE_VIDEO;
    }

}
