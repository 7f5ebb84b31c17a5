/*
 * Abstract base for a collection of Data items bound to an EditionModel, declaring package-private
 * hooks to count items, get ready ones and step to previous or next ids.
 */
package com.cybetec.model.data;

import java.util.List;

public abstract class DataCollection {
	public static final int
		FIRST_PART = 0,
		ALL_LOADED = -1,
		WHOLE = Integer.MAX_VALUE;

	abstract int getArticlesCount();
	abstract List<Data> getReadyData();

	abstract String findPrevArticle(String id, boolean isRandom);
	abstract String findNextArticle(String id, boolean isRandom);

	abstract String findPrevReadyArticle(String id, boolean isRandom);
	abstract String findNextReadyArticle(String id, boolean isRandom);

	protected EditionModel model;

	DataCollection(EditionModel model) {
		this.model = model;
	}
}
