/*
 * Returns up to ten articles in random order, chosen by the plugin parameter. '?' picks the
 * current article's children, and any other value names a collection; a leading '~' is stripped
 * and the lookup gets false instead of true. The current article is removed, and each result is
 * cached per parameter, so repeated calls return the same order until the parent article changes
 * or clearCache runs. lastPageId lets clearCache(int) act only for the page served last.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GMPlugInRandomArticles extends GMPlugIn {
	private Map<String,List<Data>> cache;
	private String lastParentArticle;
	private int lastPageId;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		if(cache == null)
			cache = new HashMap<String, List<Data>>();
		
		GetArticlesResult result = new GetArticlesResult();
		
		// clear cache if parent article changed
		if(!TextUtils.equals(article.id, lastParentArticle)) {
			cache.clear();
			lastParentArticle = article.id;
		}
		// save last page Id
		lastPageId = article.page.id;
		
		if(article.plugInParameter != null) {
			if(!cache.containsKey(article.plugInParameter)) {
				List<Data> articles;
				if("?".equals(article.plugInParameter)) {
					articles = article.page.model.getChildArticles(null, article.id); // all child articles of current article 
				} else {
					// Lowercasing lets parameters that differ only in case share a lookup, but the
					// cache still keys them separately by the raw parameter.
					String collection = article.plugInParameter.toLowerCase();
					if(collection.startsWith("~")) {
						collection = collection.substring(1);
						articles = article.page.model.getArticlesByCollection(collection, false);
					} else {
						articles = article.page.model.getArticlesByCollection(collection, true);
					}
				}
				Data currentData = article.page.model.getData(article.id);
				articles.remove(currentData);
				Collections.shuffle(articles, new Random(System.nanoTime()));
				
				result.datas = new ArrayList<Data>(10);
				// Copies at most ten items: 25 shuffled articles give the first ten, and 3 give
				// all three.
				int i = 0;
				for (Data data : articles) {
					result.datas.add(data);
					if(++i == 10)
						break;
				}
				// The cached list is the same object handed out in the result.
				cache.put(article.plugInParameter, result.datas);
			} else {
				result.datas = cache.get(article.plugInParameter);
			}
		}
		return result;
	}

	public void clearCache(int pageId) {
		if(lastPageId == pageId)
			clearCache();
	}

	public void clearCache() {
		if(cache != null)
			cache.clear();
	}
}
