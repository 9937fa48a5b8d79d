package com.teldelor.aghanirayah;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new Playlist with the given id and name, the metadata handed to it and the tracks
 * added to it, in the order they were added. A manager cancels it from the main thread while
 * build() runs on the worker thread.
 */
public class PlaylistExpander extends PlaylistJob {

	String id;
	final String name;
	String description;
	String author;
	long created;
	String imageUri;
	String category;
	String title;
	String trackType;
	int position;
	String mode;
	String[] options;

	private final List<Track> tracks = new ArrayList<Track>();
	/**
	 * Set when withTracks is given arrays of different lengths, which build() then refuses.
	 */
	private boolean mismatched;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander withId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander withAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistExpander withCreated(long created) {
		this.created = created;
		return this;
	}

	public PlaylistExpander withImageUri(String imageUri) {
		this.imageUri = imageUri;
		return this;
	}

	public PlaylistExpander withCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistExpander withTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistExpander withTrackType(String trackType) {
		this.trackType = trackType;
		return this;
	}

	public PlaylistExpander with(int position) {
		this.position = position;
		return this;
	}

	public PlaylistExpander with(String mode) {
		this.mode = mode;
		return this;
	}

	public PlaylistExpander with(String[] options) {
		this.options = options;
		return this;
	}

	public PlaylistExpander withTracks(List<Track> tracks) {
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * The four arrays are parallel: index i of each describes track i.
	 */
	public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
			mismatched = true;
		} else {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
		}
		return this;
	}

	/**
	 * Returns null when the arrays given to withTracks differ in length, or when the expander was
	 * cancelled. A cancel that comes while it builds leaves it CANCELLED, which the managers check.
	 */
	public Playlist build() {
		begin();
		final Playlist playlist = (mismatched || isCancelled()) ? null : new Playlist(this, tracks);
		end(playlist != null);
		return playlist;
	}
}
