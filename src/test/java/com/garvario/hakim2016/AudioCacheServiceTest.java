package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
		// the host's part: the device's external storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The host's part: Robolectric records started services; this runs the intent services. */
	static void runStartedServices() {
		ShadowLooper.idleMainLooper();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			try {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
					java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Idles the main looper until the condition holds, for work on other threads. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> cacheBroadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().startsWith("com.garvario.hakim2016.AudioCache.broadcast.")) {
				String status = sent.getStringExtra("com.garvario.hakim2016.extra.STATUS");
				names.add(sent.getAction().substring(44) + (status != null ? " " + status : ""));
			}
		}
		return names;
	}

	@Test
	public void downloadsATrackAndDeletesItsCopy() throws Exception {
		assertTrue(cache.requestDownload(NEWS, false, true));
		assertEquals(CacheState.QUEUED, cache.getStatus(NEWS));
		runStartedServices();

		assertEquals(CacheState.DOWNLOADED, cache.getStatus(NEWS));
		assertTrue(cache.isCached(NEWS));
		File copy = new File(cache.getFilePath(NEWS));
		assertEquals(new File("stubs/server/files/news.ogg").length(), copy.length());
		assertEquals(java.util.Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
				"DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());

		assertTrue(cache.deleteItem(NEWS));
		waitFor(() -> !cache.isCached(NEWS));
		assertFalse(copy.exists());
		assertFalse(cache.isCached(NEWS));
		assertEquals(CacheState.READY, cache.getStatus(NEWS));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String stream = "http://127.0.0.1:8765/stream";
		cache.requestDownload(stream, false, false);
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(download, 0, 1);
		waitFor(() -> cache.getStatus(stream) == CacheState.DOWNLOADING);

		cache.cancelDownload(stream);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		waitFor(() -> cache.getStatus(stream) != CacheState.DOWNLOADING);

		assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
		assertFalse(new File(cache.generatePath(stream)).exists());
		assertFalse(new File(cache.generatePath(stream) + ".part").exists());
	}

	@Test
	public void anHtmlPageIsRefused() {
		String page = "http://127.0.0.1:8765/7.html";
		cache.requestDownload(page, false, false);
		runStartedServices();
		assertEquals(CacheState.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
	}

	@Test
	public void theMapIsSavedAndLoadedAgain() {
		cache.switchCache("Audio82778_cache.dat");
		runStartedServices();
		assertEquals("Audio82778_cache.dat", cache.loadedFileName);
		cache.requestDownload(NEWS, false, false);
		runStartedServices();

		cache.switchCache("Audio82775_cache.dat");
		runStartedServices();
		assertEquals("Audio82775_cache.dat", cache.loadedFileName);
		assertFalse(cache.hasItem(NEWS));

		cache.switchCache("Audio82778_cache.dat");
		runStartedServices();
		assertTrue(cache.isCached(NEWS));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(NEWS));
	}
}
