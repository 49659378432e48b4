/*
 * Downloads an APK from the URL passed as the first execute argument, writes it to a cache file,
 * and then starts the system package installer on it. doInBackground runs on a worker thread. It
 * follows at most one 301, 302 or 303 redirect by hand and reports percentage progress through
 * publishProgress. onProgressUpdate and onPostExecute pass progress and the outcome to the
 * DownloadTaskCallback on the UI thread. The cache file path is stored in mApkFilepath during the
 * download, and runInstall reads it only after a successful result.
 */
package jp.co.telvezo.smartfield.net.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.telvezo.smartfield.util.CacheFileUtils;

/**
 * APK更新ファイルをダウンロード用タスククラス
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, Integer> {

    private final String TAG = ApkDownloadTask.class.getName();

    private final int DOWNLOAD_RESULT_SUCCESS = 0;

    private final int DOWNLOAD_RESULT_FAIL = -1;

    private DownloadTaskCallback mCallback;

    private Context mContext;

    /**
     * Last percentage published. Because it starts at 0, a 0% update is never sent, and when the
     * content length is unknown no update is sent at all.
     */
    private int mDownloadPercentage = 0;

    private String mApkFilepath;

    /**
     * コンストラクタ
     *
     * @param context context
     */
    public ApkDownloadTask(Context context, DownloadTaskCallback callback){
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(String ... params) {

        Log.d(TAG, "doInBackground");
        HttpURLConnection con = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            // URLを作成
            URL url = new URL(params[0]);
            // 接続
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Automatic redirects are off so that a 301, 302 or 303 can be caught and followed
            // once below. If the second server also answers with a redirect, that is a non-200
            // status and ends in failure.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);

            int status = con.getResponseCode();
            if(isRedirect(status)){
                // リダイレクトの場合は、Locationヘッダからリダイレクト先に接続
                String newUrl = con.getHeaderField("Location");
                con.disconnect();
                // The new connection keeps the default GET method and gets the same timeouts as
                // the first one.
                con = (HttpURLConnection) new URL(newUrl).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(30000);
                status = con.getResponseCode();
            }

            // レスポンス
            if (status != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "**FAIL HTTP ERROR");
                return DOWNLOAD_RESULT_FAIL;
            }

            // getContentLength gives -1 when the server sends no length, and the percentage below
            // then stays 0.
            long filesize = con.getContentLength();
            // APKファイルをダウンロード
            in = con.getInputStream();
            // キャッシュファイルを生成
            File cacheFile = CacheFileUtils.makeCacheFile(mContext, 3);
            out = new FileOutputStream(cacheFile);
            mApkFilepath = cacheFile.getAbsolutePath();
            int readByte = 0;
            int perByte = 0;
            long readSize = 0;
            byte[] buf = new byte[1024];
            while((readByte = in.read(buf)) > 0){
                readSize += readByte;
                out.write(buf, 0, readByte);

                // ダウンロードの進捗を通知
                perByte = filesize > 0 ? (int)(100L * readSize / filesize) : 0;
                // Publishing only when the value changes limits UI updates to about one per
                // percent instead of one per 1024-byte chunk.
                if(mDownloadPercentage != perByte){
                    // 進捗率が変化したら進捗通知を行う
                    mDownloadPercentage = perByte;
                    publishProgress(mDownloadPercentage);
                }
            }
            in.close();
            out.close();

            Log.d(TAG, "**SUCCESS");
            return DOWNLOAD_RESULT_SUCCESS;
        }
        catch (IOException e) {
            Log.d(TAG, "**FAIL IOException");
            return DOWNLOAD_RESULT_FAIL;
        }
        finally {
            // The finally block also closes anything opened on the early non-200 return and on the
            // IOException path.
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
            if (con != null){
                con.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... values) {
        super.onProgressUpdate(values);
        mCallback.onProgressDownload(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute result = " + result);
        // onPostDownload is called for every result, before either the install or onError.
        mCallback.onPostDownload();
        switch (result){
            case DOWNLOAD_RESULT_SUCCESS:
                runInstall();
                break;

            default:
                mCallback.onError();
                break;
        }
    }

    /**
     * ダウンロードしたリソースをインストール
     */
    private void runInstall(){
        Log.d(TAG, "**runInstall path = "+ mApkFilepath);
        Uri apkUri;

        // Before Android N a plain file URI is passed. From N on, file URIs handed to other apps
        // are rejected, so a FileProvider content URI for this authority is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            apkUri = Uri.fromFile(new File(mApkFilepath));
        }else{
            apkUri = FileProvider.getUriForFile(mContext, "jp.co.telvezo.smartfield.provider", new File(mApkFilepath));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity, and the
        // read grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }

    private boolean isRedirect(int status) {
        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER) {
            return true;
        }
        return false;
    }

    public interface DownloadTaskCallback {
        void onProgressDownload(int perByte);
        void onPostDownload();
        void onError();
    }
}
