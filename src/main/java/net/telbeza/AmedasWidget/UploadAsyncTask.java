package net.telbeza.AmedasWidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//=============================================================================
public class UploadAsyncTask extends AsyncTask<String, Integer, String> {

    static String TAG = "AmedasWidget_uat";
    boolean bLogMode = false;

    Context context;
    ProgressDialog dialog = null;

    public UploadAsyncTask( Context context )    {
        this.context = context;
    }   //public UploadAsyncTask( Context context )

    /**
     * Posts the file named in sLogFilePaths[0] as multipart part "file". Returns the response body,
     * or null on any failure.
     */
    @Override
    protected String doInBackground(String... sLogFilePaths) {
        if (bLogMode) MyLog.v(TAG, "doInBackground");

        OkHttpClient client = new OkHttpClient();
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MMdd-HHmm-ss-SSS", Locale.JAPAN);
        sdfTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        File logFile = new File(sLogFilePaths[0] );
        String sFileName = logFile.getName();
        // The file name must contain a '.'; only the text before the first one is kept, so
        // "awlog.txt" gives "awlog".
        String sPureFileName = sFileName.substring(0, sFileName.indexOf('.'));

        // Upload name is base + timestamp + ".txt", for example "awlog" followed by the year, then
        // month and day, hour and minute, seconds, and milliseconds, joined by dashes.
        String sName = sPureFileName + sdfTime.format(new Date(System.currentTimeMillis()));
        sName += ".txt";

        RequestBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", sName, RequestBody.create(MediaType.parse("text/plain"), logFile))
            .build();
        Request request = new Request.Builder()
            .url("http://logs.example/log_collecter.php")
            .post(requestBody)
            .build();

        String result = null;

        try {
            Response response = client.newCall(request).execute();
            // A non-2xx response is closed and turned into an exception so it ends in the same
            // catch as a network error, leaving result null.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            result = response.body().string();
            if (bLogMode) MyLog.v(TAG, "result "+result);
        } catch (Exception e) {
            // result stays null, and onPostExecute keeps the log
        }
        if (bLogMode) MyLog.v(TAG, "doInBackground end");

        return result;
    }   //protected String doInBackground(String... sLogFilePaths)
    //=============================================================================

    @Override
    protected void onPostExecute(String result) {
        // The thanks toast is shown and the local log deleted only after a successful upload;
        // after a failure the log is kept to be sent again.
        if (bLogMode) MyLog.v(TAG, "onPostExecute");
        if (dialog != null)
            dialog.dismiss();

        if (result == null) {
            Toast.makeText( context, "送信できませんでした", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText( context, "ご協力ありがとうございました", Toast.LENGTH_SHORT).show();
        MyLog.removeLog();

    }   //protected void onPostExecute(String result)
    //=============================================================================

    @Override
    protected void onPreExecute() {
        if (bLogMode) MyLog.v(TAG, "onPreExecute");
        // Created here on the UI thread; onPostExecute dismisses it only when it exists.
        dialog = new ProgressDialog(context);

        dialog.setTitle("しばらくお待ちください");
        dialog.setMessage("送信中...");
        dialog.show();
    }   //protected void onPreExecute()
    //=============================================================================
}   //UploadAsyncTask

//=============================================================================
