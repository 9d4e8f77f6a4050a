/*
 * Holds a track's six tags as immutable strings. The constructor turns each null into "", so no
 * getter returns null.
 */
package com.garvario.hakim2016;

/**
 * A track's tags; a tag the track does not have is "".
 */
final class Metadata {

	/**
	 * A single shared instance with every tag "", built by a MetadataBuilder with no tag set.
	 * empty() returns it instead of creating a new object.
	 */
	private static final Metadata EMPTY = new MetadataBuilder().build();

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	Metadata(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
		this.duration = duration != null ? duration : "";
		this.genre = genre != null ? genre : "";
	}

	static Metadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	String getDuration() {
		return duration;
	}

	String getGenre() {
		return genre;
	}
}
