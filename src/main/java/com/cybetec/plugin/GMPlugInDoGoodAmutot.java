/*
 * Lists child articles, filters them against the current user's common fields and sorts them by
 * distance. The plugin parameter is a semicolon-separated tag list passed to getChildArticles.
 * Each child is then dropped when one of the loop's checks rejects it; the same four checks are
 * run by GMPlugInDoGoodSubmit before uploading.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldCheckBox;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GMPlugInDoGoodAmutot extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		List<String> tags = null;
		if (!TextUtils.isEmpty(article.plugInParameter)) {
			String[] strings = article.plugInParameter.split(";"); //$NON-NLS-1$
			if (strings != null) {
				tags = Arrays.asList(strings);
			}
		}
		// An empty or missing parameter passes null tags, which the model receives as is.
		result.datas = article.page.model.getChildArticles(tags, article.id);
		
		if (result.datas != null) {
			Iterator<Data> iterator = result.datas.iterator();
			while (iterator.hasNext()) {
				Data data = iterator.next();
				
				// A child is removed in four cases: its tag 1000 number exceeds NUMBER_1; tag 1002
				// is "1" and CHECKBOX_3 is unchecked; tag 1001 is "0" and CHECKBOX_2 is checked;
				// or tag 1003 is "0" and CHECKBOX_2 is unchecked. Example: NUMBER_1 "3" against
				// tag 1000 "5" removes the child.
				boolean remove = false;
				String adminAmutotStr = FieldManager.getInstance().getCommonField(FieldName.NUMBER_1).getString();
				int adminAmutot = Utils.parseInteger(adminAmutotStr, -1);
				String articleAmutotStr = data.getTagValue(1000);
				int articleAmutot = Utils.parseInteger(articleAmutotStr, -1);
				remove = adminAmutot < articleAmutot;
				remove = remove || "1".equals(data.getTagValue(1002)) && !isChecked(FieldName.CHECKBOX_3); //$NON-NLS-1$
				remove = remove || "0".equals(data.getTagValue(1001)) && isChecked(FieldName.CHECKBOX_2); //$NON-NLS-1$
				remove = remove || "0".equals(data.getTagValue(1003)) && !isChecked(FieldName.CHECKBOX_2); //$NON-NLS-1$
				
				if (remove) {
					// Removing through the iterator keeps the loop valid while the list shrinks.
					iterator.remove();
				}
				
			}
			
			// Sorts in place in ascending order of getDistance(false), so the nearest child comes
			// first.
			Collections.sort(result.datas, comparator);
		}

		return result;
	}
	
	private boolean isChecked(FieldName fieldName) {
		return ((FieldCheckBox)FieldManager.getInstance().getCommonField(fieldName)).isChecked();
	}
	
	Comparator<Data> comparator = new Comparator<Data>() {
		@Override
		public int compare(Data lhs, Data rhs) {
			return Float.compare(lhs.getDistance(false), rhs.getDistance(false));
		}
	};
	
}
