/*
 * Runs the same save, load, expand and cancel scenarios against seven manager services, one test
 * run per Manager row. Each scenario sets the manager's static current playlist and sends action
 * intents through send. send starts the service directly, drains every looper, and returns only
 * the broadcasts added by that call. Each test then checks the broadcast action and extras, the
 * status query and the playlist left current. Manager hides the differences between the classes:
 * their static accessor names, and which playlist fields each one keeps.
 */
package com.teldelor.aghanirayah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each playlist manager started as Android starts an IntentService: intents through
 * onStartCommand onto its worker thread, broadcasts read once the loopers are idle.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/** One manager class, with its own static members and the metadata its EXPAND copies. */
	static final class Manager {
		/**
		 * Service class that the controller builds; its simple name also forms every action and
		 * broadcast name.
		 */
		final Class<? extends IntentService> type;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		final Function<ContextWrapper, PlaylistStatus> status;
		final Predicate<ContextWrapper> expanding;
		/**
		 * For Audio68480 this and the next query are isLoading and isSaving, not the combined
		 * queries, yet the tests hold them to the same expectations.
		 */
		final Predicate<ContextWrapper> loadingOrExpanding;
		final Predicate<ContextWrapper> savingOrExpanding;
		/**
		 * Pulls out the fields this manager copies, as a list, so that one assertEquals compares
		 * all of them element by element.
		 */
		final Function<Playlist, List<Object>> copied;

		Manager(Class<? extends IntentService> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
				Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
				Predicate<ContextWrapper> loadingOrExpanding, Predicate<ContextWrapper> savingOrExpanding,
				Function<Playlist, List<Object>> copied) {
			this.type = type;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.expanding = expanding;
			this.loadingOrExpanding = loadingOrExpanding;
			this.savingOrExpanding = savingOrExpanding;
			this.copied = copied;
		}

		/**
		 * Underscores become dots, so Audio68455_PlaylistManager with "action" and "SAVE" gives
		 * com.teldelor.aghanirayah.Audio68455.PlaylistManager.action.SAVE.
		 */
		String name(String kind, String name) {
			return "com.teldelor.aghanirayah." + type.getSimpleName().replace("_", ".") + "." + kind + "." + name;
		}

		@Override
		public String toString() {
			return type.getSimpleName();
		}
	}

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The three shared extractors differ only in fields: created, category, or
		// position/mode/options. Options is wrapped in asList so that equals compares the contents
		// rather than array identity.
		final Function<Playlist, List<Object>> described = p -> Arrays.<Object>asList(p.getDescription(), p.getAuthor(), p.getCreated(), p.getImageUri());
		final Function<Playlist, List<Object>> categorised = p -> Arrays.<Object>asList(p.getDescription(), p.getAuthor(), p.getCategory(), p.getImageUri());
		final Function<Playlist, List<Object>> positioned = p -> Arrays.<Object>asList(p.getPosition(), p.getMode(), Arrays.asList(p.getOptions()));
		return Arrays.asList(new Object[][] {
			{ new Manager(Audio68455_PlaylistManager.class, Audio68455_PlaylistManager::getCurrentPlaylist, Audio68455_PlaylistManager::setCurrentPlaylist,
					Audio68455_PlaylistManager::readStatus, Audio68455_PlaylistManager::isExpanding,
					Audio68455_PlaylistManager::isLoadingOrExpanding, Audio68455_PlaylistManager::isSavingOrExpanding, described) },
			{ new Manager(Audio68456_PlaylistManager.class, Audio68456_PlaylistManager::getCurrentPlaylist, Audio68456_PlaylistManager::setCurrentPlaylist,
					Audio68456_PlaylistManager::readStatus, Audio68456_PlaylistManager::isExpanding,
					Audio68456_PlaylistManager::isLoadingOrExpanding, Audio68456_PlaylistManager::isSavingOrExpanding, described) },
			{ new Manager(Audio68460_PlaylistManager.class, Audio68460_PlaylistManager::getCurrentPlaylist, Audio68460_PlaylistManager::setCurrentPlaylist,
					Audio68460_PlaylistManager::getStatus, Audio68460_PlaylistManager::isExpanding,
					Audio68460_PlaylistManager::isLoadingOrExpanding, Audio68460_PlaylistManager::isSavingOrExpanding, categorised) },
			{ new Manager(Audio68462_PlaylistManager.class, Audio68462_PlaylistManager::getCurrentPlaylist, Audio68462_PlaylistManager::setCurrentPlaylist,
					Audio68462_PlaylistManager::getStatus, Audio68462_PlaylistManager::isExpanding,
					Audio68462_PlaylistManager::isLoadingOrExpanding, Audio68462_PlaylistManager::isSavingOrExpanding, categorised) },
			{ new Manager(Audio68466_PlaylistManager.class, Audio68466_PlaylistManager::getCurrentPlaylist, Audio68466_PlaylistManager::setCurrentPlaylist,
					Audio68466_PlaylistManager::getStatus, Audio68466_PlaylistManager::isExpanding,
					Audio68466_PlaylistManager::isLoadingOrExpanding, Audio68466_PlaylistManager::isSavingOrExpanding, positioned) },
			{ new Manager(Audio68478_PlaylistManager.class, Audio68478_PlaylistManager::getCurrentPlaylist, Audio68478_PlaylistManager::setCurrentPlaylist,
					Audio68478_PlaylistManager::getStatus, Audio68478_PlaylistManager::isExpanding,
					Audio68478_PlaylistManager::isLoadingOrExpanding, Audio68478_PlaylistManager::isSavingOrExpanding, positioned) },
			{ new Manager(Audio68480_PlaylistManager.class, Audio68480_PlaylistManager::getCurrentPlaylist, Audio68480_PlaylistManager::setCurrentPlaylist,
					Audio68480_PlaylistManager::getStatus, Audio68480_PlaylistManager::isExpanding,
					Audio68480_PlaylistManager::isLoading, Audio68480_PlaylistManager::isSaving,
					p -> Arrays.<Object>asList(p.getTitle(), p.getDescription(), p.getTrackType())) },
		});
	}

	private final Manager manager;
	private Application app;
	/**
	 * Built fresh for each test in setUp; every intent goes to the same service instance, so the
	 * CANCEL tests can see state left by earlier intents.
	 */
	private IntentServiceController<? extends IntentService> controller;
	/**
	 * Pre-incremented on each start, so start ids run 1, 2, 3 within a test, including the nested
	 * CANCEL.
	 */
	private int startId;

	public PlaylistManagerTest(Manager manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs onCreate before any intent reaches onStartCommand.
		controller = Robolectric.buildIntentService(manager.type).create();
		// The current playlist is static, so it is cleared for each test.
		manager.setCurrent.accept(null);
	}

	/**
	 * Sets every field that any extractor reads, so the copied lists are compared on the fields
	 * each manager actually keeps.
	 */
	private static PlaylistExpander source() {
		return new PlaylistExpander("list-7", "Evening songs")
				.withDescription("Songs for the evening").withAuthor("Rania").withCreated(1700000000000L)
				.withImageUri("content://images/7").withCategory("folk").withTitle("Evening")
				.withTrackType("audio/mpeg").with(2).with("shuffle").with(new String[] { "repeat" });
	}

	private Intent action(String name) {
		return new Intent(manager.name("action", name));
	}

	/**
	 * The four resource arrays are read in parallel; ARRAY_TRACKS lists the tracks the tests
	 * expect them to produce.
	 */
	private Intent expandIntent() {
		return action("EXPAND")
				.putExtra(extra("FILES_RES_ID"), R.array.playlist_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.playlist_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types);
	}

	/**
	 * Extras share one fixed prefix for all managers, unlike actions and broadcasts, which take
	 * the class name.
	 */
	private static String extra(String name) {
		return "com.teldelor.aghanirayah.PlaylistManager.extra." + name;
	}

	/** Starts the manager with the intent, runs its worker and returns the broadcasts it sent. */
	private List<Intent> send(Intent intent) {
		// Taking the count first keeps broadcasts from earlier sends out of the result.
		final int before = shadowOf(app).getBroadcastIntents().size();
		// Calls onStartCommand directly, as the system would, so the service queues the intent for
		// its worker.
		controller.get().onStartCommand(intent, 0, ++startId);
		// Idling every looper lets the worker handle the intent; idling the main looper afterwards
		// runs anything the worker posted there.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Copied because subList is a view of the shadow's live list, which later sends keep
		// growing.
		return new ArrayList<Intent>(sent.subList(before, sent.size()));
	}

	private void assertBroadcast(Intent broadcast, String name, String extraName, String extraValue) {
		assertEquals(manager.name("broadcast", name), broadcast.getAction());
		assertEquals(extraValue, broadcast.getStringExtra(extra(extraName)));
	}

	private void assertOnly(List<Intent> broadcasts, String name, String extraName, String extraValue) {
		assertEquals(1, broadcasts.size());
		assertBroadcast(broadcasts.get(0), name, extraName, extraValue);
	}

	/**
	 * The track count is checked first, so extra or missing tracks fail before the per-track
	 * comparison.
	 */
	private static void assertTracks(Playlist playlist, String[]... expected) {
		assertEquals(expected.length, playlist.getTracks().size());
		for (int i = 0; i < expected.length; i++) {
			final Track track = playlist.getTracks().get(i);
			// Compares file, title, description and type in that order, against each expected row.
			assertArrayEquals(expected[i], new String[] { track.file, track.title, track.description, track.type });
		}
	}

	private static final String[][] ARRAY_TRACKS = {
		{ "audio/track1.mp3", "Track one", "The first track", "audio/mpeg" },
		{ "audio/track2.mp3", "Track two", "The second track", "audio/mpeg" },
		{ "audio/track3.mp3", "Track three", "The third track", "audio/mpeg" },
	};

	/**
	 * Round trip: SAVE writes a non-empty file and sets status SAVED; LOAD restores id, name, the
	 * copied fields and the tracks, and sets status FRESH.
	 */
	@Test
	public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() {
		final Playlist saved = source().withTracks(Arrays.asList(new Track("a.mp3", "A", "first", "audio/mpeg"))).build();
		manager.setCurrent.accept(saved);

		assertOnly(send(action("SAVE").putExtra(extra("FILENAME"), "list.pls")), "PLAYLIST_SAVED", "FILENAME", "list.pls");
		assertTrue(app.getFileStreamPath("list.pls").length() > 0);
		assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

		// Cleared so that only the LOAD can produce the playlist read back below.
		manager.setCurrent.accept(null);
		assertOnly(send(action("LOAD").putExtra(extra("FILENAME"), "list.pls")), "PLAYLIST_LOADED", "FILENAME", "list.pls");
		final Playlist loaded = manager.current.get();
		assertEquals("list-7", loaded.getId());
		assertEquals("Evening songs", loaded.getName());
		assertEquals(manager.copied.apply(saved), manager.copied.apply(loaded));
		assertTracks(loaded, new String[] { "a.mp3", "A", "first", "audio/mpeg" });
		assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
		assertFalse(manager.loadingOrExpanding.test(app));
	}

	@Test
	public void expandAddsTheArrayTracksAndSavesWhenAsked() {
		final Playlist source = source().build();
		final List<Boolean> seenWhileExpanding = new ArrayList<Boolean>();
		// getName is read only while the manager expands, so the queries are asked then too.
		manager.setCurrent.accept(new Playlist(source(), Collections.<Track>emptyList()) {
			@Override
			public String getName() {
				seenWhileExpanding.addAll(Arrays.asList(manager.status.apply(app) == PlaylistStatus.EXPANDING,
						manager.expanding.test(app), manager.loadingOrExpanding.test(app), manager.savingOrExpanding.test(app)));
				return super.getName();
			}
		});

		final List<Intent> sent = send(expandIntent()
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true).putExtra(extra("FILENAME"), "expanded.pls"));
		// All four queries must be true while expanding, including the saving and loading
		// variants.
		assertEquals(Arrays.asList(true, true, true, true), seenWhileExpanding);
		// The expand is reported before the save that SAVE_AFTER_EXPANDING triggers.
		assertEquals(2, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "list-7");
		assertBroadcast(sent.get(1), "PLAYLIST_SAVED", "FILENAME", "expanded.pls");
		final Playlist expanded = manager.current.get();
		assertEquals("Evening songs", expanded.getName());
		assertEquals(manager.copied.apply(source), manager.copied.apply(expanded));
		assertTracks(expanded, ARRAY_TRACKS);
		assertFalse(manager.expanding.test(app));

		manager.setCurrent.accept(null);
		// Reloading the file shows that the automatic save wrote the expanded tracks, not the
		// empty original.
		send(action("LOAD").putExtra(extra("FILENAME"), "expanded.pls"));
		assertTracks(manager.current.get(), ARRAY_TRACKS);
	}

	@Test
	public void cancelMakesLaterLoadsAndExpandsOfThatInstanceEndCancelled() {
		manager.setCurrent.accept(source().build());
		// An expander that finished before the CANCEL is not reported as cancelled again.
		assertOnly(send(expandIntent()), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "list-7");
		// CANCEL itself broadcasts nothing, and the expand that finished earlier is not reported
		// again.
		assertTrue(send(action("CANCEL")).isEmpty());

		// No list.pls is saved in this test, yet the test expects a cancelled load rather than
		// NOT_FOUND, so the cancellation outranks the file lookup.
		assertOnly(send(action("LOAD").putExtra(extra("FILENAME"), "list.pls")), "ERROR", "STATUS", "CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
		assertOnly(send(expandIntent()), "ERROR", "STATUS", "CANCELLED_EXPANDING");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
	}

	@Test
	public void cancelDuringAnExpandIsReportedOnceAndSoIsTheNextExpand() {
		// Each manager reads one of these getters after it has made its expander, so the CANCEL
		// comes while that expander is pending, as one from the main thread can.
		final Runnable cancel = new Runnable() {
			// Both overridden getters call run, and this flag makes only the first call send the
			// CANCEL.
			private boolean sent;

			@Override
			public void run() {
				if (!sent) {
					sent = true;
					// Runs from inside the worker's expand, so the cancel arrives while that
					// expand is still in progress.
					controller.get().onStartCommand(action("CANCEL"), 0, ++startId);
				}
			}
		};
		manager.setCurrent.accept(new Playlist(source(), Collections.<Track>emptyList()) {
			@Override
			public String getDescription() {
				cancel.run();
				return super.getDescription();
			}

			@Override
			public List<Track> getTracks() {
				cancel.run();
				return super.getTracks();
			}
		});

		// The first expand is cancelled mid-way and reported once. The second sends no new CANCEL,
		// yet it also ends cancelled because the instance stays cancelled.
		assertOnly(send(expandIntent()), "ERROR", "STATUS", "CANCELLED_EXPANDING");
		assertOnly(send(expandIntent()), "ERROR", "STATUS", "CANCELLED_EXPANDING");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFilesAndKeepsTheCurrentPlaylist() throws Exception {
		final Playlist current = source().build();
		new PlaylistFileStore(current).save(app, "old.pls");
		final File old = app.getFileStreamPath("old.pls");
		// Backdates the file by two days (2 × 86,400,000 = 172,800,000 ms), which the default LOAD
		// must reject as STALE.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		manager.setCurrent.accept(current);

		assertOnly(send(action("LOAD").putExtra(extra("FILENAME"), "old.pls")), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
		// A rejected load leaves the same playlist instance current.
		assertSame(current, manager.current.get());
		assertOnly(send(action("LOAD").putExtra(extra("FILENAME"), "none.pls")), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
		// Without a FILENAME extra the result is ERROR_LOADING, broadcast as ERROR, not
		// PLAYLIST_NOT_LOADED.
		assertOnly(send(action("LOAD")), "ERROR", "STATUS", "ERROR_LOADING");
		assertSame(current, manager.current.get());
		// A max age of 0 turns the age check off.
		assertOnly(send(action("LOAD").putExtra(extra("FILENAME"), "old.pls").putExtra(extra("MAX_AGE_MILLISECS"), 0L)),
				"PLAYLIST_LOADED", "FILENAME", "old.pls");
	}

	@Test
	public void expandAndSaveFailWithoutAPlaylistOrWithUnevenArrays() {
		// setUp cleared the current playlist, so the expand and the save both have nothing to work
		// on.
		assertOnly(send(expandIntent()), "ERROR", "STATUS", "ERROR_EXPANDING");
		assertOnly(send(action("SAVE").putExtra(extra("FILENAME"), "list.pls")), "ERROR", "STATUS", "ERROR_SAVING");
		// A failed save must not leave a file behind.
		assertFalse(app.getFileStreamPath("list.pls").exists());

		final Playlist current = source().build();
		manager.setCurrent.accept(current);
		// The test relies on this platform array having a different length from the other three
		// arrays, which makes the expand fail.
		assertOnly(send(expandIntent().putExtra(extra("TITLES_RES_ID"), android.R.array.emailAddressTypes)),
				"ERROR", "STATUS", "ERROR_EXPANDING");
		// A failed expand keeps the original instance rather than a partly built playlist.
		assertSame(current, manager.current.get());
	}
}
