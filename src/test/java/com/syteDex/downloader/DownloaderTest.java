/*
 * Tests the Downloader plugin through the Host bridge against a local HTTP server on a free port.
 * The server is either VideoServer, which supports ranges, or serveHeld's server, which sends half
 * the video and then pauses. Each test mounts storage, launches the app and sends plugin calls. It
 * then checks the answers and later messages along with the files left in the app's external files
 * folder. Callback ids count up per Host across all calls, so the second call answers as
 * Downloader2.
 */
package com.syteDex.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.syteDex.gff.Lindenstrasse.Host;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	/**
	 * 200_000 bytes, so serveHeld's first half is 100_000 bytes.
	 */
	private final byte[] video = new byte[200_000];
	private HttpServer server;

	@After
	public void stopServer() {
		// Stays null in tests that start no server.
		if (server != null)
			server.stop(0);
	}

	private Host started() {
		// Gives the mounted storage 1000 free blocks; tooLittleSpaceOrNoServerEndsTheDownload uses
		// 10 instead.
		Host.mountStorage(1000);
		return new Host();
	}

	private File files(Host host) {
		return host.app.getExternalFilesDir(null);
	}

	private String serveVideo() throws Exception {
		// Seed 7 makes the content repeatable. Random bytes let assertArrayEquals catch a
		// misordered or truncated copy.
		new Random(7).nextBytes(video);
		Files.write(new File(served.getRoot(), "clip.mp4").toPath(), video);
		server = VideoServer.start(0, served.getRoot());
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
	}

	/** Serves the video's first half, and the rest once `release` opens or the time has passed. */
	private String serveHeld(CountDownLatch release, long millis) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Announces the full length before sending only half. The downloader can then report a
			// fraction, for example 100_000 of 200_000 bytes gives 0.5.
			exchange.sendResponseHeaders(200, video.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(video, 0, video.length / 2);
				out.flush();
				// Returns when the latch opens or after millis, whichever comes first. A latch of
				// 0 with 0 ms sends the whole body at once.
				release.await(millis, TimeUnit.MILLISECONDS);
				out.write(video, video.length / 2, video.length - video.length / 2);
			} catch (Exception e) {
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
	}

	private String download(Host host, String url) {
		// The arguments are the source URL, the final name, the part-file name and a folder name;
		// downloadStartsAndCompletes checks for that folder under external storage.
		return host.exec("Downloader", "startDownload", "[\"" + url + "\",\"clip.mp4\",\"clip.part\",\"lindenstrasse\"]");
	}

	/** Downloads until the messages, from the call's own answer on, hold the text or 10 s have passed. */
	private String downloadUntil(Host host, String url, String text) throws InterruptedException {
		String messages = download(host, url);
		// Some outcomes, such as nospace, may already be in the call's own answer, so polling
		// happens only if the text is missing.
		return messages.contains(text) ? messages : messages + host.pollUntil(text, 10_000);
	}

	@Test
	public void cacheDirectoryIsTheAppsExternalFilesFolder() {
		Host host = started();
		// A string payload follows an "s" marker, so the answer ends with " s" plus the path.
		assertTrue(host.exec("Downloader", "getCacheDirectory", "[]").endsWith(" s" + files(host).getAbsolutePath()));
	}

	@Test
	public void metaFileIsWrittenAndReadBack() throws Exception {
		Host host = started();
		// The arguments are source, filename, key, name, expires and extra, with extra given as a
		// JSON string. The file is named after the key, giving ep1.json, and extra is stored as an
		// object.
		host.exec("Downloader", "createMetaFile", "[\"http://v/1.mp4\",\"1.mp4\",\"ep1\",\"Folge 1\",3600,\"{\\\"season\\\":2}\"]");
		String meta = host.exec("Downloader", "readMetaData", "[\"ep1.json\"]");
		String json = new String(Files.readAllBytes(new File(files(host), "ep1.json").toPath()));
		// readMetaData returns the file's text unchanged; it is the second call, so Downloader2.
		assertTrue(meta.endsWith("S01 Downloader2 s" + json));
		JSONObject written = new JSONObject(json);
		assertEquals("http://v/1.mp4 1.mp4 Folge 1 3600 2", written.getString("source") + " " + written.getString("filename") + " "
				+ written.getString("name") + " " + written.getInt("expires") + " " + written.getJSONObject("extra").getInt("season"));
	}

	@Test
	public void cachedFilesAreListedAndDeleted() throws Exception {
		Host host = started();
		new File(files(host), "a.mp4").createNewFile();
		assertTrue(host.exec("Downloader", "readCacheFiles", "[]").endsWith(" [\"a.mp4\"]"));
		assertTrue(host.exec("Downloader", "deleteFile", "[\"a.mp4\"]").endsWith("S01 Downloader2 sdeleted"));
		assertFalse(new File(files(host), "a.mp4").exists());
	}

	@Test
	public void downloadStartsAndCompletes() throws Exception {
		String url = serveVideo();
		Host host = started();
		// In S11 the second character 1 keeps the callback open for later messages, as
		// StartApp.print tracks it.
		assertTrue(download(host, url).endsWith("S11 Downloader1 {\"message\":\"start\"}"));
		// complete comes on the same callback with the keep flag 0, which closes it.
		assertTrue(host.pollUntil("complete", 10_000).contains("S01 Downloader1 {\"message\":\"complete\"}"));
		assertArrayEquals(video, Files.readAllBytes(new File(files(host), "clip.mp4").toPath()));
		assertFalse(new File(files(host), "clip.part").exists());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "lindenstrasse").isDirectory());
	}

	@Test
	public void downloadReportsProgressAsAFraction() throws Exception {
		// The latch never opens, so the server pauses 2 s after the first half, which leaves time
		// for progress messages.
		String url = serveHeld(new CountDownLatch(1), 2000);
		Host host = started();
		String messages = downloadUntil(host, url, "complete");
		// The pattern accepts only a progress value of 0 followed by decimal digits, that is, a
		// fraction.
		assertTrue(messages, messages.matches("(?s).*S11 Downloader1 \\{\"message\":\"progress\",\"progress\":0\\.\\d+}.*"));
	}

	@Test
	public void partFileIsResumedWithARangeRequestOrReplacedByTheWholeFile() throws Exception {
		String url = serveVideo();
		Host host = started();
		// A 50_000-byte part file is present before the download. VideoServer answers
		// "bytes=50000-" with 206 and the remaining 150_000 bytes.
		Files.write(new File(files(host), "clip.part").toPath(), Arrays.copyOf(video, 50_000));
		downloadUntil(host, url, "complete");
		assertArrayEquals(video, Files.readAllBytes(new File(files(host), "clip.mp4").toPath()));
		server.stop(0);
		// This server ignores Range and sends all 200_000 bytes, so the part must be replaced:
		// appending would give 250_000 bytes.
		url = serveHeld(new CountDownLatch(0), 0); // answers 200 with the whole file, whatever the range
		Files.write(new File(files(host), "clip.part").toPath(), Arrays.copyOf(video, 50_000));
		assertTrue(downloadUntil(host, url, "complete").contains("S01 Downloader2 {\"message\":\"complete\"}"));
		assertArrayEquals(video, Files.readAllBytes(new File(files(host), "clip.mp4").toPath()));
	}

	@Test
	public void cancelStopsTheDownloadAndKeepsThePartFile() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		String url = serveHeld(release, 10_000);
		Host host = started();
		download(host, url);
		File part = new File(files(host), "clip.part");
		// Waits up to 500 × 10 ms for the first bytes, so that the cancel arrives mid-download.
		for (int i = 0; i < 500 && part.length() == 0; i++)
			Thread.sleep(10);
		assertTrue(host.exec("Downloader", "cancelDownload", "[]").endsWith("S01 Downloader2 ssucceeded"));
		// Opening the latch lets the held handler finish instead of waiting 10 s.
		release.countDown();
		// The cancel message arrives on the download's callback, Downloader1, not on
		// cancelDownload's.
		assertTrue(host.pollUntil("cancel", 10_000).contains("S01 Downloader1 {\"message\":\"cancel\"}"));
		assertTrue(part.length() > 0);
		assertFalse(new File(files(host), "clip.mp4").exists());
	}

	@Test
	public void withoutStorageNothingIsDownloaded() {
		Host host = new Host();
		// Storage is unmounted, so checkStorage fails and a download answers at once with
		// nosdcard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(host.exec("Downloader", "checkStorage", "[]").endsWith("F09 Downloader1 sfailure"));
		assertTrue(download(host, "http://127.0.0.1:9/x").endsWith("F09 Downloader2 snosdcard"));
	}

	@Test
	public void tooLittleSpaceOrNoServerEndsTheDownload() throws Exception {
		String url = serveVideo();
		// 10 free blocks, against 1000 elsewhere, leave too little space for the video.
		Host.mountStorage(10);
		Host host = new Host();
		assertTrue(downloadUntil(host, url, "nospace").contains("F09 Downloader1 snospace"));
		// With the server stopped, the same URL yields error on the second call.
		server.stop(0);
		assertTrue(downloadUntil(host, url, "error").contains("F09 Downloader2 serror"));
	}

	@Test
	public void badMetaDataAndNamesOutsideTheFolderFail() {
		Host host = started();
		// extra is the JSON array [1] rather than an object, so createMetaFile fails with an empty
		// payload.
		assertTrue(host.exec("Downloader", "createMetaFile", "[\"u\",\"f\",\"k\",\"n\",1,\"[1]\"]").endsWith("F09 Downloader1 s"));
		// For names outside the folder or missing, readMetaData still succeeds with empty text,
		// while deleteFile fails with exception or notfound.
		assertTrue(host.exec("Downloader", "readMetaData", "[\"../x\"]").endsWith("S01 Downloader2 s"));
		assertTrue(host.exec("Downloader", "deleteFile", "[\"../x\"]").endsWith("F09 Downloader3 sexception"));
		assertTrue(host.exec("Downloader", "readMetaData", "[\"missing.json\"]").endsWith("S01 Downloader4 s"));
		assertTrue(host.exec("Downloader", "deleteFile", "[\"missing.json\"]").endsWith("F09 Downloader5 snotfound"));
	}
}
