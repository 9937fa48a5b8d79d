package com.teldelor.aghanirayah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService driven as Android drives it: intents in, each service it starts given the
 * intent it was started with, broadcasts delivered to its receivers when the main looper idles.
 * Audio comes from a web server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "com.teldelor.aghanirayah.AudioCache.action.";
	private static final String BROADCAST = "com.teldelor.aghanirayah.AudioCache.broadcast.";
	private static final String EXTRA = "com.teldelor.aghanirayah.extra.";
	/**
	 * Byte i is i times step, cut to a byte, so the two songs differ. For example, SONG_A[1] is 7
	 * and SONG_A[37] is (byte) 259, which is 3.
	 */
	private static final byte[] SONG_A = bytes(20000, 7);
	private static final byte[] SONG_B = bytes(5000, 11);
	/**
	 * /page.html has a body but is served as text/html, and /missing.mp3 is absent, so it gets a
	 * 404.
	 */
	private static final Map<String, byte[]> FILES = Map.of("/audio/a.mp3", SONG_A, "/b/b.mp3", SONG_B, "/page.html", SONG_B);

	/**
	 * Updated from the server's threads, hence the concurrent map.
	 */
	private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
	/**
	 * Holds /slow.mp3 after its first 1000 bytes until counted down, which keeps a download
	 * running long enough to cancel it. tearDown releases it so the server can stop.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	private static byte[] bytes(int length, int step) {
		final byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = (byte) (i * step);
		}
		return result;
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and base is built from the address actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			// Audio is served only to a request that accepts it.
			final byte[] content = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept")) ? FILES.get(path) : null;
			// The Content-Type depends only on the extension, so a 404 for an .mp3 path still says
			// audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			try (OutputStream body = exchange.getResponseBody()) {
				if (path.equals("/slow.mp3")) {
					// A length of 0 means a chunked body, so the client receives the first 1000
					// bytes before the rest.
					exchange.sendResponseHeaders(200, 0);
					body.write(SONG_A, 0, 1000);
					body.flush();
					slowRelease.await(10, TimeUnit.SECONDS);
					body.write(SONG_A, 1000, SONG_A.length - 1000);
				} else if (content != null) {
					exchange.sendResponseHeaders(200, content.length);
					body.write(content);
				} else {
					// A length of -1 sends headers with no body.
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		controller = startService();
		// Binding with an empty intent still yields the same service instance, which the tests
		// then call directly.
		service = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
		// Restores the default AsyncTask executor, which deleteRemovesACachedFile replaces.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private ServiceController<AudioCacheService> startService() {
		final Intent start = new Intent(ACTION + "START");
		final ServiceController<AudioCacheService> started = Robolectric.buildService(AudioCacheService.class, start).create();
		started.get().onStartCommand(start, 0, 1);
		return started;
	}

	/**
	 * The other loopers, including IntentService worker threads, are idled first so that work they
	 * post to the main looper is delivered in the same call.
	 */
	private static void idleAll() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static IntentServiceController<? extends IntentService> deliver(Intent started) throws Exception {
		// The class comes from the intent's component, so only explicit intents can be delivered
		// this way.
		final Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
		final IntentServiceController<? extends IntentService> helper = Robolectric.buildIntentService(type, started).create();
		// The intent goes through onStartCommand, as Android would send it, so FileDownloader's
		// cancel handling runs too.
		helper.get().onStartCommand(started, 0, 1);
		return helper;
	}

	/** Hands every intent that was passed to startService to the service it names, until none is left. */
	private void runStartedServices() throws Exception {
		idleAll();
		// Delivering one service can start another, such as a save followed by a load, so the
		// queue is read again after each delivery.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(started);
			idleAll();
		}
	}

	private Intent intent(String action, String extra, String value) {
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	private List<Intent> sent(String name) {
		final List<Intent> result = new ArrayList<Intent>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + name).equals(broadcast.getAction())) {
				result.add(broadcast);
			}
		}
		return result;
	}

	private List<String> statusChanges(String uri) {
		final List<String> result = new ArrayList<String>();
		for (Intent change : sent("STATUS_CHANGE")) {
			if (uri.equals(change.getStringExtra(EXTRA + "FILE"))) {
				result.add(change.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return result;
	}

	private static String extra(Intent broadcast, String name) {
		return broadcast.getStringExtra(EXTRA + name);
	}

	private String downloaded(String path) throws Exception {
		final String uri = base + path;
		// The third argument becomes the AUTOPLAY extra of the DOWNLOADED broadcast, as the first
		// test checks for b.
		assertTrue(service.download(uri, false, false));
		runStartedServices();
		return uri;
	}

	@Test
	public void downloadFetchesEachUriIntoTheCacheOnce() throws Exception {
		final String a = base + "/audio/a.mp3";
		final String b = base + "/b/b.mp3";
		// a is queued through a DOWNLOAD intent and b through the bound API. Both are QUEUED
		// before any downloader runs.
		controller.get().onStartCommand(intent("DOWNLOAD", "FROM_URI", a), 0, 2);
		assertTrue(service.download(b, false, true));
		assertEquals(DownloadStatus.QUEUED, service.getStatus(a));
		runStartedServices();

		assertEquals(service.generatePath(a), service.getPath(a));
		assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getPath(a)).toPath()));
		assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getPath(b)).toPath()));
		assertTrue(service.isCached(a) && service.isCached(b));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(a));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(b));
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED" }) {
			// There are two of each, one per URI, and a's comes first because its intent was
			// started first.
			assertEquals(2, sent(name).size());
			assertEquals(a, extra(sent(name).get(0), "FROM_URI"));
			assertEquals(service.getPath(a), extra(sent(name).get(0), "TO_PATH"));
		}
		assertTrue(sent("DOWNLOADED").get(1).getBooleanExtra(EXTRA + "AUTOPLAY", false));

		// Asking again for a cached URI makes no new request: the counter for a stays at 1, and
		// the service answers ALREADY_IN_CACHE and sets READY.
		controller.get().onStartCommand(intent("DOWNLOAD", "FROM_URI", a), 0, 3);
		runStartedServices();
		assertEquals(a, extra(sent("ALREADY_IN_CACHE").get(0), "FROM_URI"));
		assertEquals(DownloadStatus.READY, service.getStatus(a));
		assertEquals(Integer.valueOf(1), requests.get("/audio/a.mp3"));
	}

	@Test
	public void unacceptableTypesAndHttpErrorsEndInError() throws Exception {
		// Both failures must delete the target file and leave the item uncached.
		final String page = downloaded("/page.html");
		final String missing = downloaded("/missing.mp3");

		final List<Intent> errors = sent("ERROR");
		assertEquals(2, errors.size());
		assertEquals(page, extra(errors.get(0), "FILE"));
		// The service's ERROR broadcast names the URI under FILE, not FROM_URI.
		assertTrue(extra(errors.get(0), "ERROR_MESSAGE").contains("text/html"));
		assertEquals(missing, extra(errors.get(1), "FILE"));
		assertTrue(extra(errors.get(1), "ERROR_MESSAGE").contains("404"));
		for (String uri : new String[] { page, missing }) {
			assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getPath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsTheRunningDownloadAndRemovesItsFile() throws Exception {
		final String slow = base + "/slow.mp3";
		assertTrue(service.download(slow, false, false));
		// Only the pending work is run here. The downloader is delivered by hand so the test keeps
		// the instance to send CANCEL to.
		idleAll();
		final Intent started = shadowOf(app).getNextStartedService();
		final IntentService downloader = deliver(started).get();
		final File partial = new File(service.getPath(slow));
		// Waits up to 10 seconds for the server's first 1000 bytes to reach the file, which shows
		// the copy is under way.
		for (long end = System.currentTimeMillis() + 10000; partial.length() == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(slow));
		assertTrue(partial.length() > 0);

		service.cancelDownload(slow);
		final Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals("com.teldelor.aghanirayah.FileDownloader.action.CANCEL", cancel.getAction());
		// The CANCEL must go to the running downloader instance, because only that one has the URI
		// in downloadingUri.
		downloader.onStartCommand(cancel, 0, 2);
		// Releasing the server lets the blocked read return, so the copy loop can see cancelled.
		slowRelease.countDown();
		idleAll();

		assertEquals(DownloadStatus.CANCELLED, service.getStatus(slow));
		assertFalse(partial.exists());
		assertFalse(service.isCached(slow));
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		final String a = downloaded("/audio/a.mp3");
		final String path = service.getPath(a);
		// The paused executor holds the FileDeleteTask until runAll, so the deletion happens at a
		// known point, and idling the main looper then delivers its result.
		final PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);

		controller.get().onStartCommand(intent("DELETE", "FROM_URI", a), 0, 2);
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertEquals(a, extra(sent("DELETED").get(0), "FROM_URI"));
		assertEquals(path, extra(sent("DELETED").get(0), "TO_PATH"));
		assertFalse(service.isCached(a));
		assertEquals(DownloadStatus.READY, service.getStatus(a));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndAnUnsavedFileLoadsEmpty() throws Exception {
		// Items are set directly, with no download involved.
		service.setPath("http://music/one.mp3", "/sdcard/one.mp3");
		service.setItemIndexStatus("http://music/one.mp3", 4, DownloadStatus.DOWNLOADED);
		controller.get().onStartCommand(intent("SAVE_CACHE", "FILENAME", "cache.dat"), 0, 2);
		runStartedServices();
		assertEquals("cache.dat", extra(sent("SAVED").get(0), "FILENAME"));
		controller.destroy();

		final AudioCacheService loaded = startService().get();
		loaded.onStartCommand(intent("LOAD_CACHE", "FILENAME", "cache.dat"), 0, 2);
		runStartedServices();
		assertEquals("cache.dat", extra(sent("LOADED").get(0), "FILENAME"));
		assertEquals("/sdcard/one.mp3", loaded.getPath("http://music/one.mp3"));
		assertEquals(DownloadStatus.DOWNLOADED, loaded.getStatus("http://music/one.mp3"));
		assertEquals(4, loaded.getItem("http://music/one.mp3").index);

		// A file that was never saved loads as an empty map: the broadcast is LOADED, and the
		// earlier item is gone.
		loaded.onStartCommand(intent("LOAD_CACHE", "FILENAME", "never.dat"), 0, 3);
		runStartedServices();
		assertEquals("never.dat", extra(sent("LOADED").get(1), "FILENAME"));
		assertFalse(loaded.hasItem("http://music/one.mp3"));

		// Three bytes are not an object stream, so the loader reports ERROR and the LOADED count
		// stays at 2.
		Files.write(app.getFileStreamPath("broken.dat").toPath(), new byte[] { 1, 2, 3 });
		loaded.onStartCommand(intent("LOAD_CACHE", "FILENAME", "broken.dat"), 0, 4);
		runStartedServices();
		assertEquals(1, sent("ERROR").size());
		assertEquals(2, sent("LOADED").size());
	}

	@Test
	public void switchCacheSavesTheLoadedMapBeforeLoadingTheNext() throws Exception {
		// Nothing is loaded yet, so the first switch saves nothing and just loads a.dat as an
		// empty map.
		service.switchCache("a.dat");
		runStartedServices();
		service.setPath("http://music/a.mp3", "/sdcard/a.mp3");

		service.switchCache("b.dat");
		// Only the save of A is started; B loads once A is saved.
		final Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());
		deliver(save);
		runStartedServices();
		assertEquals("a.dat", extra(sent("SAVED").get(0), "FILENAME"));
		assertEquals("b.dat", extra(sent("LOADED").get(1), "FILENAME"));
		// b.dat was never saved, so it loads empty and A's item is not there.
		assertFalse(service.hasItem("http://music/a.mp3"));

		// Switching back saves b.dat, then reloads a.dat with the item saved earlier.
		service.switchCache("a.dat");
		runStartedServices();
		assertEquals("/sdcard/a.mp3", service.getPath("http://music/a.mp3"));
	}

	@Test
	public void destroySavesTheMapToTheLoadedFile() throws Exception {
		controller.get().onStartCommand(intent("LOAD_CACHE", "FILENAME", "kept.dat"), 0, 2);
		runStartedServices();
		service.setPath("http://music/kept.mp3", "/sdcard/kept.mp3");
		// Destroy saves to kept.dat, the file last loaded, and the saver it starts runs after the
		// service is gone.
		controller.destroy();
		runStartedServices();

		final AudioCacheService next = startService().get();
		// kept.dat must now hold the item that was set before destroy.
		next.switchCache("kept.dat");
		runStartedServices();
		assertEquals("/sdcard/kept.mp3", next.getPath("http://music/kept.mp3"));
	}

	@Test
	public void boundClientReadsAndChangesItems() {
		final String uri = "http://music/albums/song.ogg?x=1";
		// The query string is not part of the last path segment.
		assertEquals("song.ogg", service.getFileName(uri));
		assertEquals(new File(service.getCacheDirPath(), "song.ogg").getPath(), service.generatePath(uri));
		assertFalse(service.hasItem(uri));
		// Reads of an unknown URI give CacheItem.empty()'s defaults: an empty path and NONE.
		assertEquals("", service.getPath(uri));
		assertEquals(DownloadStatus.NONE, service.getStatus(uri));
		// Reading a missing item does not create it.
		assertFalse(service.hasItem(uri));

		// Any setter creates the item.
		service.setItemIndex(uri, 3);
		assertTrue(service.hasItem(uri));
		assertEquals(3, service.getItem(uri).index);
		service.setItemIndexStatus(uri, 5, DownloadStatus.READY);
		assertEquals(5, service.getItem(uri).index);
		assertEquals(DownloadStatus.READY, service.getItem(uri).status);
		// setItemIndex leaves the status alone, so the only change reported is READY, from
		// setItemIndexStatus.
		assertEquals(List.of("READY"), statusChanges(uri));
		// Changing items starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
