/*
 * Writes time-stamped log lines both to a fixed file in the app's data directory and to logcat. It
 * can also read the whole file back as one string, or delete it. Every level method funnels into x
 * with a one-letter prefix. x appends to the file and then calls Log.d, so logcat receives every
 * level at debug priority. MyPrintStackTrace renders an exception's stack trace to text and logs
 * it with prefix "s". readLog, removeLog and getLogPath all work on the single path sLogFilePath.
 */
package net.telbeza.AmedasWidget;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MyLog {

    /**
     * All reads, appends and deletes use this one path. UploadAsyncTask calls removeLog after a
     * successful upload.
     */
    static String sLogFilePath = "/data/data/net.telbeza.AmedasWidget/files/awlog.txt";
    /**
     * The pattern gives year, month and day, hour and minute, seconds, and milliseconds, joined by
     * dots.
     */
    static SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy.MMdd.HHmm.ss.SSS", Locale.JAPAN);

    static TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");

    //=============================================================================
    static int e(String TAG, String str)   {
        // Each level method returns x's result, which is the value Log.d returns.
        return x(TAG, "e", str);
    }   //static int e(String TAG, String str)
    //=============================================================================

    //=============================================================================
    static int w(String TAG, String str)   {
        return x(TAG, "w", str);
    }   //static int w(String TAG, String str)
    //=============================================================================

    //=============================================================================
    static int a(String TAG, String str)   {
        return x(TAG, "a", str);
    }   //static int a(String TAG, String str)
    //=============================================================================

    //=============================================================================
    static int d(String TAG, String str)   {
        return x(TAG, "d", str);
    }   //static int d(String TAG, String str)
    //=============================================================================

    //=============================================================================
    static int i(String TAG, String str)   {
        return x(TAG, "i", str);
    }   //static int i(String TAG, String str)
    //=============================================================================

    //=============================================================================
    static int v(String TAG, String str)   {
        return x(TAG, "v", str);
    }   //static int v(String TAG, String str)
    //=============================================================================

    //=============================================================================
    // Appends a time-stamped line to the log file and also writes it to logcat
    static int x(String TAG, String prefix, String str)   {
        try {
            // The zone is set on every call, so timestamps are Tokyo time whatever the device zone
            // is.
            sdfTime.setTimeZone(tokyo);
            // The true flag opens the file in append mode and creates it if it is missing.
            FileWriter fw = new FileWriter(sLogFilePath, true);
            try {
                // The timestamp is followed directly by the prefix, then the bracketed tag, the
                // message and a newline. For example, w("X", "hi") writes "<timestamp>w[X]hi".
                fw.write(sdfTime.format(new Date(System.currentTimeMillis())) + prefix + "[" + TAG + "]" + str + "\n");
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            // A failed file write is only printed, and the logcat line below is still emitted.
            e.printStackTrace();
        }
        return Log.d(TAG, str);
    }   //static int x(String TAG, String prefix, String str)
    //=============================================================================

    //=============================================================================
    static void MyPrintStackTrace(String TAG, Exception e)    {

        e.printStackTrace();

        StringWriter stringWriter  = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Printing into the StringWriter captures the whole multi-line trace as text.
        e.printStackTrace(printWriter);
        // The trace becomes one entry, so only its first line carries the timestamp and tag.
        x(TAG, "s", stringWriter.toString());

        try {
            stringWriter.flush();
            stringWriter.close();

            printWriter.flush();
            printWriter.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }   //static void MyPrintStackTrace(String TAG, Exception e)
    //=============================================================================

    //=============================================================================
    public static String readLog()    {
        // The result is "" if the file is missing. If a read error occurs partway through, the
        // lines read so far are returned.
        String str = "";
        try {
            File file = new File(sLogFilePath);

            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) str += line + "\n";
            in.close();

        } catch (FileNotFoundException e) {
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        }
        return str;
    }   //public static String readLog()
    //=============================================================================

    //=============================================================================
    static void removeLog()    {
        File file = new File(sLogFilePath);
        // The boolean from delete is ignored, so a missing file is not treated as an error.
        file.delete();
    }   //static void removeLog()
    //=============================================================================

    //=============================================================================
    static String getLogPath()    {
        // This returns the same fixed path that readLog and removeLog use.
        return sLogFilePath;
    }   //static String getLogPath()
    //=============================================================================
}
