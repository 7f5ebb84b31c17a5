/*
 * Returns Charlton purchases as articles only when at least one Charlton channel has tag 26 set to
 * "1". Otherwise the result stays empty. When the purchases are not loaded yet, it returns a
 * DIM-mode fetch request instead, so the caller can load them.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

import java.util.List;

public class GMPlugInCharltonPurchase extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		boolean forceRunCharltonPlugins = false;
		List<Data> list = ((CharltonManager)ExternalManagers.get(2)).getChannels();
		if (list != null) {
			// Stops at the first channel whose tag 26 equals "1". A null channel list leaves the
			// flag false.
			for (Data data : list) {
				String value = data.getTagValueEvenIfSecured(26);
				if (value.equals("1")) {
					forceRunCharltonPlugins = true;
					break;
				}
			}
		}
		if (forceRunCharltonPlugins) {
			retval.datas = ((CharltonManager)ExternalManagers.get(2)).getPurchases();
			if (retval.datas == null) {
				retval.fetchRequest = new ExternalManagers.FetchRequest(
						2, CharltonManager.FETCH_PURCHASES, TaskRunMode.DIM);
			}
		}
		return retval;
	}
}
