package com.teldelor.aghanirayah;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes a playlist file in the app's files folder, in Java serialization. Each call
 * ends FINISHED, or FAILED when it throws; a cancel from the main thread leaves it CANCELLED.
 */
public class PlaylistFileStore extends PlaylistJob {

	private interface FileWork<T> {
		T run() throws IOException;
	}

	private final Playlist playlist;
	private String filename;
	/**
	 * The last-modified time of the file that open found.
	 */
	long timestampMillis;

	public PlaylistFileStore() {
		this(null);
	}

	public PlaylistFileStore(Playlist playlist) {
		this.playlist = playlist;
	}

	private <T> T track(FileWork<T> work) throws IOException {
		begin();
		boolean succeeded = false;
		try {
			final T result = work.run();
			succeeded = true;
			return result;
		} finally {
			end(succeeded);
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	public void open(Context context, String filename) throws IOException {
		track(() -> {
			final File file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			timestampMillis = file.lastModified();
			this.filename = filename;
			return null;
		});
	}

	/**
	 * Reads the playlist from the file that open found.
	 */
	public Playlist readPlaylist(Context context) throws IOException {
		return track(() -> {
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				return (Playlist) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		});
	}

	public void save(Context context, String filename) throws IOException {
		track(() -> {
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeObject(playlist);
			}
			return null;
		});
	}
}
