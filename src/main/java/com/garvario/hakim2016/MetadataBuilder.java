/*
 * Collects tags through chainable setters that each return this. Tags left unset stay null until
 * build() passes them to Metadata, which turns them into "". A tag set twice keeps its last value.
 */
package com.garvario.hakim2016;

/**
 * Builds a Metadata one tag at a time.
 */
final class MetadataBuilder {

	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	MetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	MetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	MetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	MetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	MetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	/**
	 * Each call creates a new Metadata from the current values, so one builder can produce
	 * several.
	 */
	Metadata build() {
		return new Metadata(title, artist, album, year, duration, genre);
	}
}
