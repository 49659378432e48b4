/*
 * Tests the cache upload queue against the server state returned by BackgroundJobs.start. Each
 * test writes media files and their queue rows directly through DatabaseAdapter and logs in. It
 * then waits either on the uploads the State records or on failure intents gathered by a local
 * broadcast receiver. One test checks that successful uploads delete both files and rows, and that
 * a row without a file is skipped quietly. The other test drives three different failures in turn
 * and checks that the row survives each one.
 */
package jp.co.telvezo.smartfield.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.ChecksumUtil;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import standin.server.State;

/** Upload queue: from the cache rows to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CacheUploadServiceTest {

    private State state;
    private SmartFieldApplication app;
    /**
     * Filled by the receiver registered in setUp, in the order the intents arrive; assertFailure
     * reads it by position.
     */
    private final List<Intent> failures = new ArrayList<>();
    /**
     * How many failure broadcasts assertFailure has already checked, so the next one it expects is
     * at this index.
     */
    private int reported;

    @Before
    public void setUp() throws Exception {
        state = BackgroundJobs.start();
        app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        // The receiver is registered on the application's LocalBroadcastManager and hears only
        // this one action, so other broadcasts never reach the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, new IntentFilter("NOTIFICATION_CACHE_UPLOAD_RESPONSE"));
    }

    @After
    public void tearDown() {
        BackgroundJobs.stop();
    }

    /**
     * Rows left in the queue are uploaded when the main screen starts; files and rows go. A row
     * whose file is gone is dropped and the queue goes on.
     */
    @Test
    public void imageVideoAndSoundAreUploadedThenRemoved() throws Exception {
        // The row for this file stays in the table while the file itself is deleted, so the queue
        // meets a row with no file before the three real ones; the delete must succeed or that
        // case is never exercised.
        assertTrue(addCache(CacheFileUtils.TYPE_IMAGE, "image", ".gone").delete());
        File image = addCache(CacheFileUtils.TYPE_IMAGE, "image", "");
        File video = addCache(CacheFileUtils.TYPE_VIDEO, "video", "");
        File sound = addCache(CacheFileUtils.TYPE_AUDIO, "audio", ".m4a");
        // Checksums are taken before login because the files are gone once they are uploaded.
        String[] sha = {ChecksumUtil.createChecksum(image), ChecksumUtil.createChecksum(video), ChecksumUtil.createChecksum(sound)};

        TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");

        // Four rows go in and only three uploads are expected, yet no rows may remain, so the row
        // without a file must be removed as well.
        TestSupport.waitFor("uploads", () -> state.uploads().size() == 3 && rows() == 0);
        String[][] expected = {{image.getName(), "image/jpeg", sha[0]}, {video.getName(), "video/mp4", sha[1]},
                {sound.getName(), "audio/x-m4a", sha[2]}};
        // Checking by index requires the uploads to arrive in insertion order; the company
        // "yamada" and group "11" come from the row that addCache inserts.
        for (int i = 0; i < 3; i++) {
            State.Upload u = state.uploads().get(i);
            assertEquals(expected[i][0], u.fileName);
            assertEquals(expected[i][1], u.mimeType);
            assertEquals(expected[i][2], u.sha256);
            assertEquals("yamada", u.companyCode);
            assertEquals("11", u.metadata.get("groupId").getAsString());
        }
        assertFalse(image.exists() || video.exists() || sound.exists());
        // An empty list shows that the row without a file produced no failure broadcast.
        assertTrue(failures.isEmpty());
    }

    /**
     * Usage full, a session error and the stand-in down each leave the row and the file, and
     * report through the failure broadcast.
     */
    @Test
    public void failedUploadLeavesRowAndReports() throws Exception {
        File image = addCache(CacheFileUtils.TYPE_IMAGE, "image", "");
        // The company's storage bytes are set to exactly the image's length, which must produce
        // the usage error with upload result code 0.
        state.setStorageBytes("yamada", image.length());
        TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        assertFailure("client_error_usage_over", 0);

        // 1 << 20 is 1048576 bytes, which gets the next attempt past the usage check so that the
        // expired session is what fails.
        state.setStorageBytes("yamada", 1 << 20);
        state.expireSessions("tanaka@example.com");
        assertTrue(app.getCacheUploadServiceClient().startUpload());
        assertFailure("1001", 401);

        // With the server down, the third failure carries an empty OSS code, result code 0, and
        // the exception's simple class name at index 2.
        TestSupport.stopServer();
        assertTrue(app.getCacheUploadServiceClient().startUpload());
        assertFailure("", 0);
        assertEquals("ConnectException", failures.get(2).getStringExtra("KEY_EXCEPTION_NAME"));
        assertTrue(image.exists());
    }

    /**
     * Increments before waiting so that the n-th check reads failures.get(n - 1); each failure
     * must also leave exactly one row.
     */
    private void assertFailure(String ossErrorCode, int status) {
        int n = ++reported;
        TestSupport.waitFor("failure " + n, () -> failures.size() >= n);
        Intent failure = failures.get(n - 1);
        assertEquals(ossErrorCode, failure.getStringExtra("KEY_OSS_ERROR_CODE"));
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(status, failure.getIntExtra("KEY_UPLOAD_RESULT_CODE", -1));
        assertEquals(1, rows());
    }

    private int rows() {
        // Counts rows of every type through a fresh adapter, so it reflects whatever the upload
        // code has written by now.
        return new DatabaseAdapter(app).getAllCache(DatabaseAdapter.TYPE_ALL).size();
    }

    /** A file as the camera or recorder leaves it, and its row as the app adds it. */
    private File addCache(int kind, String type, String suffix) throws IOException {
        File file = new File(CacheFileUtils.makeCacheFile(app, kind).getPath() + suffix);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (kind == CacheFileUtils.TYPE_IMAGE) {
                // Images are real 64x48 JPEG data; the other kinds get 4096 bytes from a Random
                // seeded with the kind, so their content and checksum are the same on every run.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                byte[] bytes = new byte[4096];
                new Random(kind).nextBytes(bytes);
                out.write(bytes);
            }
        }
        // The row points at this file's path with the given type string and the current time in
        // ISO 8601 extended form; "yamada" and "11" are what the upload metadata is checked
        // against.
        new DatabaseAdapter(app).insertCache(new DatabaseAdapter.CacheItem("1001", "yamada", "11", file.getPath(), type,
                DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended()), "3", "0", null, "0", "", 0, 0, 0, 0, 0));
        return file;
    }
}
