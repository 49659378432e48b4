/*
 * Gets the calling method's name from the current thread's stack, and copies live logcat output
 * into an app-private file. The thread runs logcat, reads its output line by line, and appends
 * each line that passes a filter to the file, opening the file again for every line.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class LogUtils {

    /**
     * メソッド名を取得する
     */
    public static String getMethodName(final int depth){
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The element index is depth plus 2, so depth 2 reads element 4; a shorter stack gives an
        // empty string rather than an exception.
        if(depth+2 < ste.length){
            return ste[depth+2].getMethodName();
        }
        return "";
    }

    /**
     * メソッド名を取得する
     */
    public static String getCurrentMethodName(){
        final int DEFAULT_DEPTH = 2;
        return getMethodName(DEFAULT_DEPTH);
    }

    /**
     * logcatの出力をファイルに書き込むスレッド
     */
    public static class WriteLogThread extends Thread{
        /**
         * Name inside the app's private files directory, used with openFileOutput.
         */
        public static final String FILE_PATH = "logcat.log";
        private Context context;

        /**
         * コンストラクタ
         */
        public WriteLogThread(Context context){
            this.context = context;
        }

        /** ログ書き込み処理 */
        @Override
        public void run() {
            // この文字列を含む行だけを書き出す
            final String FILTER_KEY = Integer.toString(1);

            BufferedReader reader = null;  // バッファリーダー

            try {
                // Runs logcat with timestamps; the loop below ends only at end of stream or when a
                // read throws.
                final Process process =
                        Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                        1024);

                PrintWriter writer = null;

                String line;
                while (true) {
                    /** 1行読み込み */
                    line = reader.readLine();

                    // ストリーム終端
                    if (line == null) {
                        break;
                    }

                    // An empty line causes a 200 ms pause; an interrupt during the pause is
                    // ignored.
                    if (line.length() == 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }

                    // FILTER_KEY is "1", so a line is kept when that character appears anywhere in
                    // it, the timestamp included.
                    if (line.indexOf(FILTER_KEY) == -1) {
                        continue;
                    }

                    try {  // ログをファイルに書き出す
                        // Opened in append mode for each kept line and closed in finally, so each
                        // line reaches the file at once; a failure is printed and the next line is
                        // still read.
                        FileOutputStream fos =
                                context.openFileOutput(FILE_PATH, Context.MODE_PRIVATE |
                                        Context.MODE_APPEND);
                        writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
                        writer.println(line);
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (writer != null)
                            writer.close();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
