/*
 * Tests AudioCacheService against a local StubServer, covering a download cancelled while running,
 * refused HTML, re-downloading with overwrite, and cache maps kept per file name. Most downloads
 * run when Host.runStartedServices delivers the intents that requestDownload starts. The cancel
 * test builds a FileDownloader by hand so that its download stays in progress while the cancel
 * intent arrives.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String NEWS = "http://127.0.0.1:8765/news.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		cache = Host.cacheService;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String stream = "http://127.0.0.1:8765/stream";
		cache.requestDownload(stream, false, false);
		Intent download = shadowOf(app).getNextStartedService();
		// The downloader is driven directly rather than through runStartedServices, so the stream
		// download runs on while the test waits for DOWNLOADING.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(download, 0, 1);
		Host.waitFor(() -> cache.getStatus(stream) == CacheState.DOWNLOADING);

		cache.cancelDownload(stream);
		// The cancel request is itself a started intent. Delivering it with start id 2 to the same
		// downloader must end in CANCELLED, with neither the file nor its .part file left behind.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		Host.waitFor(() -> cache.getStatus(stream) != CacheState.DOWNLOADING);

		assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
		assertFalse(new File(cache.generatePath(stream)).exists());
		assertFalse(new File(cache.generatePath(stream) + ".part").exists());
	}

	@Test
	public void anHtmlPageIsRefused() {
		String page = "http://127.0.0.1:8765/7.html";
		cache.requestDownload(page, false, false);
		Host.runStartedServices();
		assertEquals(CacheState.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
	}

	@Test
	public void anOverwriteDownloadsACachedFileAgain() throws Exception {
		cache.requestDownload(NEWS, false, false);
		Host.runStartedServices();
		Path file = Paths.get(cache.getFilePath(NEWS));
		byte[] served = Files.readAllBytes(file);
		// Replaces the cached bytes, so the second request, with its overwrite flag true, must
		// fetch the file again to restore the served content.
		Files.write(file, "old".getBytes());
		cache.requestDownload(NEWS, true, false);
		Host.runStartedServices();
		assertArrayEquals(served, Files.readAllBytes(file));
	}

	@Test
	public void theMapIsSavedAndLoadedAgain() {
		cache.switchCache("Audio82778_cache.dat");
		Host.runStartedServices();
		assertEquals("Audio82778_cache.dat", cache.loadedFileName);
		cache.requestDownload(NEWS, false, false);
		Host.runStartedServices();

		// The news download was recorded only in the Audio82778 map. The Audio82775 map must not
		// know it, and switching back must load it as DOWNLOADED from the saved map.
		cache.switchCache("Audio82775_cache.dat");
		Host.runStartedServices();
		assertEquals("Audio82775_cache.dat", cache.loadedFileName);
		assertFalse(cache.hasItem(NEWS));

		cache.switchCache("Audio82778_cache.dat");
		Host.runStartedServices();
		assertTrue(cache.isCached(NEWS));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(NEWS));
	}
}
