/*
 * Snapshots a PlaylistExpander's fields and tracks in the constructor and exposes them through
 * getters. The tracks are copied into a new list and wrapped read-only. Later withTracks calls on
 * the expander cannot reach this playlist, and callers of getTracks cannot change it.
 */
package com.teldelor.aghanirayah;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist as PlaylistExpander builds it and PlaylistFileStore writes it to the playlist file.
 * It does not change once built.
 */
public class Playlist implements Serializable {

	/**
	 * A fixed serialVersionUID lets playlist files be read back without depending on the default
	 * value computed from the class.
	 */
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final String description;
	private final String author;
	private final long created;
	private final String imageUri;
	private final String category;
	private final String title;
	private final String trackType;
	private final List<Track> tracks;
	private final int position;
	private final String mode;
	private final String[] options;

	Playlist(PlaylistExpander expander, List<Track> tracks) {
		id = expander.id;
		name = expander.name;
		description = expander.description;
		author = expander.author;
		created = expander.created;
		imageUri = expander.imageUri;
		category = expander.category;
		title = expander.title;
		trackType = expander.trackType;
		// Copying before wrapping keeps the playlist fixed even if the caller's list changes
		// afterwards.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
		position = expander.position;
		mode = expander.mode;
		options = expander.options;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public long getCreated() {
		return created;
	}

	public String getImageUri() {
		return imageUri;
	}

	public String getCategory() {
		return category;
	}

	public String getTitle() {
		return title;
	}

	public String getTrackType() {
		return trackType;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public int getPosition() {
		return position;
	}

	public String getMode() {
		return mode;
	}

	public String[] getOptions() {
		return options;
	}
}
