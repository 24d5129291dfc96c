/*
 * Downloads the resource at the first URL given to execute into the file at mPath on a background
 * thread, then hands that file to the activity's aiImageApp.loadTyphData on the UI thread. If
 * loading succeeds, the task refreshes the area spinner for the activity's current iDisplayIndex.
 * The Boolean from doInBackground is not read by onPostExecute. Whether the file is loaded and the
 * spinner refreshed is decided only by loadTyphData's return value.
 */
package net.telbeza.AmedasWidget;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpGetTask extends AsyncTask<URL, Void, Boolean>    {

    static String TAG = "AmedasWidget_hgt";
    /**
     * Defaults to false, which turns off all MyLog tracing in this class.
     */
    boolean bLogMode = false;

    AmedasAppActivity mAmedasApp = null;
    /**
     * The same path is the download destination and the file later passed to loadTyphData.
     */
    String mPath = "";

    //=============================================================================
    public HttpGetTask(String path, AmedasAppActivity amedasApp) {

        if (bLogMode) MyLog.v(TAG, "HttpGetTask");

        mAmedasApp = amedasApp;
        mPath = path;
    }   //public HttpGetTask(String path, AmedasAppActivity amedasApp)
    //=============================================================================

    @Override
    protected Boolean doInBackground(URL... params) {
        if (bLogMode) MyLog.v(TAG, "doInBackground");

        HttpURLConnection connection = null;

        try {
            // Only params[0] is used, and any further URLs are ignored.
            connection = (HttpURLConnection)params[0].openConnection();
            connection.connect();
            // Any status other than 200 skips the copy, leaves the file untouched and falls
            // through to return false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                DataInputStream dis = new DataInputStream(is);

                // This FileOutputStream is opened without append, so an existing file is
                // overwritten.
                FileOutputStream fos = new FileOutputStream(mPath);
                DataOutputStream dos = new DataOutputStream(fos);

                int readBytes = 0;
                byte[] buffer = new byte[4096];
                try {
                    do {
                        // read returns up to 4096 bytes, or -1 at the end of the stream. For
                        // example, a 10000-byte body is read as 4096, 4096 and 1808 bytes, then
                        // -1.
                        readBytes = dis.read(buffer);
                        if (readBytes == -1) break;
                        dos.write(buffer, 0, readBytes);
                    } while (true);
                } finally {
                    // Closing in finally releases the streams even when a write throws. That
                    // IOException then reaches the outer catch, and the method returns false.
                    dis.close();
                    fos.close();
                }

                dis.close();
                is.close();

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected on success, on a non-200 status and on an
            // IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }   //protected Boolean doInBackground(URL... params)
    //=============================================================================

    // Do something when downloaded
    @Override
    protected void onPostExecute(Boolean result)    {

        if (bLogMode) MyLog.v(TAG, "onPostExecute");
        if (mAmedasApp != null) {
            if (bLogMode) MyLog.v(TAG, "mAmedasApp != null");
            // The file is parsed whether or not the download succeeded.
            if ( mAmedasApp.aiImageApp.loadTyphData(mPath) == true) {
                if (bLogMode) MyLog.v(TAG, "loadTyphData = true");
                mAmedasApp.setAreaSpinner(mAmedasApp.iDisplayIndex);
            }   else    {
                if (bLogMode) MyLog.v(TAG, "loadTyphData = false");
            }
        }
    }   //protected void onPostExecute(Boolean result)
    //=============================================================================
}
