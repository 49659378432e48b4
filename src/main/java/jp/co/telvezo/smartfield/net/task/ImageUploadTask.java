/*
 * Supplies the image-specific parts of a cache upload: the record type, the request headers and a
 * multipart body holding one JPEG and its metadata. getRequestBody reads the file named by the
 * record and computes its checksum. It takes the capture time from EXIF, falling back to the
 * record's creation time, and the orientation from EXIF, falling back to the stored value. It then
 * adds GPS, tags and group from the record. The metadata is a JSON object keyed by the file name,
 * sent as the form part "metadata" beside the file in "file[]".
 */
package jp.co.telvezo.smartfield.net.task;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.ChecksumUtil;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.FileUtils;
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
 * 写真データを送信するタスク.
 */
public class ImageUploadTask extends CacheUploadTask {

    private static final String TAG = ImageUploadTask.class.getSimpleName();
    /**
     * The same record passed to the superclass; the body is built from it, while getHeaders
     * receives the record the base class re-reads from the database.
     */
    private DatabaseAdapter.CacheItem _cacheItem;

    private Context _context;

    /**
     * コンストラクタ.
     *
     * @param context
     * @param item
     * @param callback
     */
    public ImageUploadTask(Context context, DatabaseAdapter.CacheItem item, CacheUploadTask.IUploadCallback callback) {
        super(context, item, callback);
        _cacheItem = item;
        _context = context;
    }

    @Override
    protected int getType() {
        return CacheFileUtils.TYPE_IMAGE;
    }

    @Override
    protected Headers getHeaders(DatabaseAdapter.CacheItem item) {

        // The API key is chosen by the record's company code; the device model and serial identify
        // the sender.
        Headers.Builder builder = new Headers.Builder()
                .add("X-Oss-Api-Key", PreferenceHelper.getApiKey(item.getCompanyCode()))
                .add("X-Oss-Device", Build.MODEL)
                .add("X-Oss-Serial-Number", DeviceUtils.getSerial(_context));

        Headers headers = builder.build();

        return headers;
    }

    @Override
    protected RequestBody getRequestBody() {

        File file = new File(_cacheItem.getCacheName());
        String filename = file.getName();
        String checksum = ChecksumUtil.createChecksum(file);
        String datetime = makeIso8601String(file);

        // An empty result means EXIF gave no usable time, so the record's creation time, formatted
        // by Joda's DateTime.toString, is sent instead.
        if (TextUtils.isEmpty(datetime)) {
            DateTime dt = new DateTime(_cacheItem.getCreateTime());
            datetime = dt.toString();
        }

        String orientation;
        int degree = FileUtils.getExifDegree(file.getAbsolutePath());
        // A degree of -1 is taken as "no EXIF angle", so the orientation stored in the record is
        // used.
        if (degree == -1) {
            orientation = String.valueOf(_cacheItem.getOrientation()); // DBから取得
        } else {
            orientation = CacheFileUtils.exifAngleToOrientation(degree);
        }


        // 添付ファイルのメタデータをJSONオブジェクトにまとめる
        JSONObject metadata = new JSONObject();
        JSONObject meta = new JSONObject();
        try {
            meta.put("datetime", datetime);
            meta.put("mimeType", MediaType.parse(getMimeType(filename)));
            meta.put("sha256", checksum);
            meta.put("comment", "");
            meta.put("orientation", orientation);
            meta.put("gpsStatus", String.valueOf(_cacheItem.getGpsStatus())); // DBから取得
            // Latitude and longitude are sent as strings, and only when the record has a location.
            if(_cacheItem.getLocation() != null) {
                meta.put("latitude", String.valueOf(_cacheItem.getLocation().getLatitude()));
                meta.put("longitude", String.valueOf(_cacheItem.getLocation().getLongitude()));
            }
            String freeTag = _cacheItem.getFreeTag();
            if(freeTag != null && freeTag.isEmpty() == false) {
                meta.put("freeTag", _cacheItem.getFreeTag()); // DBから取得
            }
            // Tags with a value of 0 or below are omitted; for example, tag1 = 5 and tag2 = 0 add
            // only "tag1": 5.
            long tag1 = _cacheItem.getTag1();
            if(0L < tag1) {
                meta.put("tag1", _cacheItem.getTag1());
            }
            long tag2 = _cacheItem.getTag2();
            if(0L < tag2) {
                meta.put("tag2", _cacheItem.getTag2());
            }
            long tag3 = _cacheItem.getTag3();
            if(0L < tag3) {
                meta.put("tag3", _cacheItem.getTag3());
            }
            long tag4 = _cacheItem.getTag4();
            if(0L < tag4) {
                meta.put("tag4", _cacheItem.getTag4());
            }
            long tag5 = _cacheItem.getTag5();
            if(0L < tag5) {
                meta.put("tag5", _cacheItem.getTag5());
            }


            // グループIDを付与
            if(!Objects.equals(_cacheItem.getGroupId(), "-1")) {
                meta.put("groupId", _cacheItem.getGroupId());
            }

            Log.d(TAG, "freeTag:" + freeTag + " tag1:" + tag1 + " tag2:" + tag2 +" tag3:" + tag3 + " tag4:" + tag4 + " tag5:" + tag5);

            metadata.put(filename, meta);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "******json=" + metadata.toString());

        // リクエストオブジェクトを作成.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", metadata.toString())
                .addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file.getName())), file))
                .build();
        return body;
    }

    @Override
    protected String getMimeType(String filePath) {
        // Every file is declared as JPEG, whatever its path.
        return "image/jpeg";
    }

    /**
     * Tries the EXIF original, digitized and plain date-time tags in that order, and appends
     * milliseconds taken from the file name. It parses the result with the app's send format and
     * converts it to a Joda DateTime in the device's default zone, whose toString gives ISO 8601
     * with an offset.
     */
    private String makeIso8601String(File file) {
        String dateTimeOriginal = FileUtils.getExifDateTimeOriginal(file.getPath());
        if (dateTimeOriginal == null) {
            dateTimeOriginal = FileUtils.getExifDatetimeDigitized(file.getPath());
            if (dateTimeOriginal == null) {
                dateTimeOriginal = FileUtils.getExifDatetime(file.getPath());
            }
        }

        // Exifから正常に取れた場合mill秒を付与して送信する

        SimpleDateFormat sDatetimeFormat = DeviceUtils.getSendDatetimeFormat();

        Date fileDate = null;
        if(dateTimeOriginal != null) {
            try {
                // For "photo_ab123.jpg", ".123" is appended to the EXIF text before parsing.
                String milSec = getMillSecondString(file.getName());
                dateTimeOriginal = dateTimeOriginal + milSec;
                Log.d(TAG, "makeIso8601String fileDate=" + dateTimeOriginal);

                fileDate = sDatetimeFormat.parse(dateTimeOriginal);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String iso8601 = null;

        if (fileDate != null) {

            TimeZone timeZoneDevice = TimeZone.getDefault();

            DateTimeZone dtZone = DateTimeZone.forTimeZone(timeZoneDevice);
            // Because the device's current default zone is used, the offset in the output matches
            // the device's setting, not the place where the photo was taken.
            DateTime dt = new DateTime(fileDate, dtZone);

            iso8601 = dt.toString();
        }

        // If EXIF gives no date or fails to parse, null is returned so that the caller falls back
        // to the record's creation time.
        if (TextUtils.isEmpty(iso8601)) {
            return null;
        }

        return iso8601;
    }

    /**
     * Takes the last three characters before the first dot. For example, "photo_ab123.jpg" splits
     * into "photo_ab123" and yields ".123". A part shorter than three characters, such as
     * "ab.jpg", throws, and ".000" is returned.
     */
    private String getMillSecondString(String std) {
        String mSec = "000";
        try{
            String[] resultSep =  std.split(Pattern.quote("."), 0);
            mSec = resultSep[0].substring(resultSep[0].length() -3);
            Log.d(TAG, "getMillSecondString millSec=." + mSec);
        } catch(PatternSyntaxException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return "." + mSec;
    }

}
