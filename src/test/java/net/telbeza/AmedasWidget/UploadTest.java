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

/** J15 send log: UploadAsyncTask posts the log to the fixed log address, here reached through the stand-in server as HTTP proxy. */
@RunWith(AppTestRunner.class)
public class UploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logIsUploadedAsFilePartAndDeleted() throws Exception {
		String sOldLogPath = MyLog.sLogFilePath;
		File fLog = new File(tmp.getRoot(), "awlog.txt");
		MyLog.sLogFilePath = fLog.getPath();
		File fFolder = tmp.newFolder("server");
		ImageServer server = ImageServer.start(fFolder, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		try {
			MyLog.v("UploadTest", "送信する行");
			Activity activity = Robolectric.setupActivity(Activity.class);
			new UploadAsyncTask(activity).execute(fLog.getPath()).get(20, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
			MyLog.sLogFilePath = sOldLogPath;
		}
		File[] fUploads = new File(fFolder, "uploads").listFiles();
		assertEquals(1, fUploads.length);
		assertTrue(fUploads[0].getName(), fUploads[0].getName().matches("awlog\\d{4}-\\d{4}-\\d{4}-\\d{2}-\\d{3}\\.txt"));
		assertTrue(new String(Files.readAllBytes(fUploads[0].toPath()), StandardCharsets.UTF_8).endsWith("v[UploadTest]送信する行\n"));
		assertFalse(fLog.exists());
		assertEquals("ご協力ありがとうございました", ShadowToast.getTextOfLatestToast());
	}
}
