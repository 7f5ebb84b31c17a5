/*
 * Lists the current page's collection articles, filtered by a selected filter article and sorted
 * by a tag chosen through GMPlugInSteimatzkySort. The sort tag comes from tag 9 of that plugin's
 * selected article. When the collection or sort tag changes, the remembered filter is kept if it
 * still matches something; otherwise the first child with matching articles, under the article
 * named by the plugin parameter, becomes the filter. action selects a filter and refreshes, and
 * showActionButton enables a button only when its filter yields articles.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GMPlugInSteimatzky extends GMPlugIn {
	/**
	 * Collection and sort tag seen at the last filter check; a change in either triggers a new
	 * check.
	 */
	String collection;
	int sortTag;
	/**
	 * Id of the active filter article, or null when no candidate matches.
	 */
	String filterArticle;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		
		String collection = Environment.getInstance().getPageStack().getCurrentPage().collection;
		
		if(collection != null) {
			int sortTag = getSortTag();

			// The labeled block lets both a still-valid filter and a newly found one skip the rest
			// of the search with break.
			findFilter: {
				if(!TextUtils.equals(this.collection, collection) || this.sortTag != sortTag) {
					this.collection = collection;
					this.sortTag = sortTag;

					// redetermine active filter
					EditionModel model = NewManager.getInstance().getTemplateModel();
					if(filterArticle != null && checkFilter(collection, sortTag, filterArticle)) 
						break findFilter;
					filterArticle = null;

					String articleId = model.getArticleIdByBaseId(article.plugInParameter);
					List<Data> l = model.getChildArticles(null, articleId);
					for (Data dt : l) {
						List<Data> arts = model.getFilteredArticles(collection, getSortTag(), dt.id, true);
						if(arts.size() > 0) {
							filterArticle = dt.id;
							break findFilter;
						}
					}
				}
			}
			
			if(filterArticle != null) {
				result.datas = NewManager.getInstance().getTemplateModel().getFilteredArticles(collection, sortTag, filterArticle, false);
				// Sorting happens only for a positive tag; 0 means no sort article was found or
				// its tag 9 was not a number.
				if(result.datas != null && sortTag > 0) {
					Collections.sort(result.datas, new Comparator<Data>() {
						@Override
						public int compare(Data lhs, Data rhs) {
							String l0 = lhs.getTagValue(sortTag);
							String l1 = rhs.getTagValue(sortTag);
							// Missing values order first, and == covers two nulls or the same
							// reference. Other values compare as strings, so '10' sorts before
							// '9'.
							return (l0 == l1) ? 0 : (l0 == null) ? -1 : (l1 == null) ? 1 : l0.compareTo(l1);
						}
					});
				}
			}
		}
		return result;
	}

	private String getSortArticle() {
		GMPlugInSteimatzkySort sort = (GMPlugInSteimatzkySort) GMPlugIn.getPlugIn(GMPlugInSteimatzkySort.class, true);
		return sort.sortArticle;
	}
	
	private int getSortTag() {
		int sortTag = 0;
		Data sortData = NewManager.getInstance().getTemplateModel().getData(getSortArticle());
		if(sortData != null) {
			sortTag = Utils.parseInteger(sortData.getTagValue(9), 0);
		}
		return sortTag;
	}

	private boolean checkFilter(String collection, int sortTag, String filterArticle) {
		List<Data> arts = NewManager.getInstance().getTemplateModel().getFilteredArticles(collection, sortTag, filterArticle, true);
		return arts.size() > 0;
	}

	@Override
	public void action(String articleId, String parameter, int link) {
		// Choosing the active filter again does nothing. A new filter clears the scroll position
		// and refreshes the page with an hourglass.
		if(!TextUtils.equals(articleId, filterArticle)) {  
			filterArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			NewManager.getInstance().getTemplateUIContainer().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}

	@Override
	public boolean isButtonFocused(String articleId, String parameter) {
	    return articleId != null && articleId.equals(filterArticle);
    }

	@Override
	public CheckButtonResult showActionButton(String articleId, String parameter) {
		String collection = Environment.getInstance().getPageStack().getCurrentPage().collection;
		
		boolean enabled = checkFilter(collection, getSortTag(), articleId);
		return new CheckButtonResult(enabled);
    }

	@Override
	public boolean checkCollections() {
		return true;
	}

}
