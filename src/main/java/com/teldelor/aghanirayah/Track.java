package com.teldelor.aghanirayah;

import java.io.Serializable;

/**
 * One track of a playlist: index i of the four string arrays that EXPAND names gives one Track.
 */
public class Track implements Serializable {

	private static final long serialVersionUID = 1L;

	final String file;
	final String title;
	final String description;
	final String type;

	Track(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
