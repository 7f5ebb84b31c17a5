/*
 * Keeps an ordered, in-memory list of Data entries and answers previous and next lookups by
 * article id within that list. All entries count as ready, so the general find methods delegate to
 * the ready variants. A lookup resolves the id through model.getData, finds that object's position
 * with indexOf, and returns the neighbour's id, wrapping around only when cyclical is set. It
 * returns null when the id is unknown to the model, the object is not in this list, or the end is
 * reached without wrapping. For example, with entries a, b, c, the next entry after c is null, or
 * a when cyclical.
 */
package com.cybetec.model.data;

import java.util.ArrayList;
import java.util.List;

class SimpleDataCollection extends DataCollection {
	private List<Data> mReadyData = new ArrayList<Data>();

	SimpleDataCollection(EditionModel model, Data data) {
		super(model);
		mReadyData.add(data);
	}

	void addData(Data data) {
		mReadyData.add(data);
	}

	void removeData(Data data) {
		mReadyData.remove(data);
	}

	@Override
	List<Data> getReadyData() {
		return mReadyData;
	}

    @Override
    int getArticlesCount() {
        return mReadyData.size();
    }

    @Override
    String findPrevArticle(String articleId, boolean cyclical) {
        return findPrevReadyArticle(articleId, cyclical);
    }

    @Override
	String findPrevReadyArticle(String articleId, boolean cyclical) {
        Data res = null;
		Data article = model.getData(articleId);
		if(article != null) {
			int idx = mReadyData.indexOf(article);
			if(idx != -1) {
                if (idx > 0) {
                    res = mReadyData.get(idx - 1);
                } else if(cyclical) {
                    res = mReadyData.get(mReadyData.size() - 1);
                }
			}
		}
        return res != null ? res.id : null;
	}

    @Override
    String findNextArticle(String articleId, boolean cyclical) {
        return findNextReadyArticle(articleId, cyclical);
    }

    @Override
	String findNextReadyArticle(String articleId, boolean cyclical) {
        Data res = null;
		Data article = model.getData(articleId);
		if(article != null) {
			int idx = mReadyData.indexOf(article);
			if(idx != -1) {
                if (idx < mReadyData.size() - 1) {
                    res = mReadyData.get(idx + 1);
                } else if(cyclical) {
                    res = mReadyData.get(0);
                }
			}
		}
        return res != null ? res.id : null;
	}
}
