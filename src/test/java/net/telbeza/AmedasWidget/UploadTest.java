/*
 * Sends a one-line log through UploadAsyncTask to the in-process ImageServer and checks both the
 * success and the failure path. sendLog points MyLog at a temporary file and sets the JVM-wide
 * HTTP proxy properties. It runs the task, waits for its result, then runs queued main-looper work
 * so the task's Toast is shown. Each test then checks the server's uploads folder, whether fLog
 * still exists, and the latest Toast text.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.telbeza.stubs.ImageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Send log: UploadAsyncTask posts the log to the fixed log address, here reached through the stand-in server as HTTP proxy. */
@RunWith(AppTestRunner.class)
public class UploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by sendLog, so the tests may only read it after calling sendLog.
	 */
	File fLog;

	/** Writes a log line and sends the log, as the main screen's menu does, through the HTTP proxy at iPort. */
	void sendLog(int iPort) throws Exception {
		// The previous log path and the proxy properties are global to the JVM, so the finally
		// block restores them even when the task fails or times out.
		String sOldLogPath = MyLog.sLogFilePath;
		fLog = new File(tmp.getRoot(), "awlog.txt");
		MyLog.sLogFilePath = fLog.getPath();
		// java.net's default proxy selector reads http.proxyHost and http.proxyPort for plain http
		// URLs, so the app's fixed log address reaches the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(iPort));
		try {
			MyLog.v("UploadTest", "送信する行");
			Activity activity = Robolectric.setupActivity(Activity.class);
			// get blocks until the background work ends; after 20 s a TimeoutException fails the
			// test instead of hanging it.
			new UploadAsyncTask(activity).execute(fLog.getPath()).get(20, TimeUnit.SECONDS);
			// The task's result handling is posted to the main looper and does not run until it is
			// idled, so without this the Toast asserted later may not exist yet.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			MyLog.sLogFilePath = sOldLogPath;
		}
	}

	@Test
	public void logIsUploadedAsFilePartAndDeleted() throws Exception {
		File fFolder = tmp.newFolder("server");
		// Port 0 lets the OS choose a free port, which getPort reads back.
		ImageServer server = ImageServer.start(fFolder, 0);
		try {
			sendLog(server.getPort());
		} finally {
			server.stop();
		}
		// listFiles gives null when uploads/ was never created (no file part stored), so a missing
		// upload fails here with a NullPointerException.
		File[] fUploads = new File(fFolder, "uploads").listFiles();
		assertEquals(1, fUploads.length);
		// Example of a matching name: awlog1234-5678-9012-34-567.txt.
		assertTrue(fUploads[0].getName(), fUploads[0].getName().matches("awlog\\d{4}-\\d{4}-\\d{4}-\\d{2}-\\d{3}\\.txt"));
		// MyLog.v writes the line as "v[tag]message\n", so the stored file must end with the line
		// written in sendLog.
		assertTrue(new String(Files.readAllBytes(fUploads[0].toPath()), StandardCharsets.UTF_8).endsWith("v[UploadTest]送信する行\n"));
		assertFalse(fLog.exists());
		assertEquals("ご協力ありがとうございました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedUploadKeepsTheLogAndSaysSo() throws Exception {
		// The server is started only to get a port that was free; once it is stopped, the
		// connection to that port fails.
		ImageServer server = ImageServer.start(tmp.newFolder("server"), 0);
		int iPort = server.getPort();
		server.stop();	// nothing answers on its port any more
		sendLog(iPort);
		assertTrue(fLog.exists());
		assertEquals("送信できませんでした", ShadowToast.getTextOfLatestToast());
	}
}
