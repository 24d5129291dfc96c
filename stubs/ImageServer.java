package net.telbeza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's outside servers: the image server (images and taihu-analysis.json) and the
 * log server (http://logs.example/log_collecter.php). GET serves the file under the folder named
 * by the URL path (query ignored); a multipart POST to /log_collecter.php stores its part "file"
 * as folder/uploads/(its file name). Requests sent to it as an HTTP proxy (absolute request
 * target) are answered the same way by their path, so -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=(port) sends the app's fixed log address here.
 * Run: java stubs/ImageServer.java (folder) (port)   In-process: ImageServer.start(folder, 0)
 */
public class ImageServer {

	HttpServer server;
	File fFolder;

	public static void main(String[] args) throws IOException {
		ImageServer is = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("ImageServer: " + is.fFolder + " on http://127.0.0.1:" + is.getPort() + "/");
	}

	public static ImageServer start(File folder, int iPort) throws IOException {
		ImageServer is = new ImageServer();
		is.fFolder = folder.getCanonicalFile();
		is.server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		is.server.createContext("/", is::handle);
		is.server.start();
		return is;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String sPath = ex.getRequestURI().getPath();
		byte[] bBody = ex.getRequestBody().readAllBytes();
		int iCode = 404;
		byte[] bOut = "not found\n".getBytes(StandardCharsets.UTF_8);
		String sType = "text/plain";
		if (ex.getRequestMethod().equals("POST") && sPath.equals("/log_collecter.php")) {
			String sName = storeFile(ex.getRequestHeaders().getFirst("Content-Type"), bBody);
			iCode = sName == null ? 400 : 200;
			bOut = (sName == null ? "no file part\n" : "stored " + sName + "\n").getBytes(StandardCharsets.UTF_8);
		} else if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")) {
			File file = new File(fFolder, sPath).getCanonicalFile();
			if (file.toPath().startsWith(fFolder.toPath()) && file.isFile()) {
				iCode = 200;
				bOut = Files.readAllBytes(file.toPath());
				String sFile = file.getName().toLowerCase();
				sType = sFile.endsWith(".png") ? "image/png" : sFile.endsWith(".jpg") ? "image/jpeg"
						: sFile.endsWith(".json") ? "application/json" : "text/plain";
			}
		}
		System.out.println("ImageServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + iCode);
		ex.getResponseHeaders().set("Content-Type", sType);
		ex.sendResponseHeaders(iCode, ex.getRequestMethod().equals("HEAD") ? -1 : bOut.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!ex.getRequestMethod().equals("HEAD")) os.write(bOut);
		}
	}

	// Stores the multipart part named "file" under uploads/; returns its file name or null.
	String storeFile(String sContentType, byte[] bBody) throws IOException {
		if (sContentType == null || !sContentType.contains("boundary=")) return null;
		String sBoundary = "--" + sContentType.substring(sContentType.indexOf("boundary=") + 9).replace("\"", "");
		String sBody = new String(bBody, StandardCharsets.ISO_8859_1);	// one char per byte
		for (String sPart : sBody.split(java.util.regex.Pattern.quote(sBoundary))) {
			int iHead = sPart.indexOf("\r\n\r\n");
			if (iHead < 0) continue;
			String sHead = sPart.substring(0, iHead);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(sHead);
			if (!m.find()) continue;
			String sName = new File(m.group(1)).getName();
			String sData = sPart.substring(iHead + 4, sPart.length() - 2);	// part ends with CRLF
			File dir = new File(fFolder, "uploads");
			dir.mkdirs();
			Files.write(new File(dir, sName).toPath(), sData.getBytes(StandardCharsets.ISO_8859_1));
			return sName;
		}
		return null;
	}
}
