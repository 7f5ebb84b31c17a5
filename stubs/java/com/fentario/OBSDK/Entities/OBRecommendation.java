/* Stand-in for the recommendations SDK's OBRecommendation: one recommended document as the server described it. */
package com.fentario.OBSDK.Entities;

import java.util.Date;

public class OBRecommendation {

	private final String content;
	private final String url;
	private final String originalUrl;
	private final String sourceName;
	private final String author;
	private final Date publishDate;
	private final boolean sameSource;
	private final boolean paid;
	private final boolean video;
	private final OBThumbnail thumbnail;

	public OBRecommendation(String content, String url, String originalUrl, String sourceName, String author,
			Date publishDate, boolean sameSource, boolean paid, boolean video, OBThumbnail thumbnail) {
		this.content = content;
		this.url = url;
		this.originalUrl = originalUrl;
		this.sourceName = sourceName;
		this.author = author;
		this.publishDate = publishDate;
		this.sameSource = sameSource;
		this.paid = paid;
		this.video = video;
		this.thumbnail = thumbnail;
	}

	/** The title text. */
	public String getContent() {
		return content;
	}

	/** The click link. */
	public String getUrl() {
		return url;
	}

	/** The content's own address, or null when only the click link is known. */
	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getAuthor() {
		return author;
	}

	/** Null when unknown. */
	public Date getPublishDate() {
		return publishDate;
	}

	public boolean isSameSource() {
		return sameSource;
	}

	public boolean isPaid() {
		return paid;
	}

	public boolean isVideo() {
		return video;
	}

	/** Null when there is no picture. */
	public OBThumbnail getThumbnail() {
		return thumbnail;
	}
}
