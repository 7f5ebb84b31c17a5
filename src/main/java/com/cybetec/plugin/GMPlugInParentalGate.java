/*
 * Implements an arithmetic gate. Each getArticles call draws two numbers, clears the common
 * NUMBER_5 field, and returns one external data item whose field 3 shows the sum to solve. action
 * compares the field's integer value with that sum: on success it runs each semicolon-separated
 * command URL of the parameter, and otherwise it shows the parental-gate message. The two numbers
 * are shared state, so action always checks against the pair from the latest getArticles call.
 */
package com.cybetec.plugin;

import com.cybetec.AppMessage;
import com.cybetec.NewManager;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.Random;

public class GMPlugInParentalGate extends GMPlugIn {

	private ExternalData data;
	private int firstNumber;
	private int secondNumber;

	@Override
	public GetArticlesResult getArticles(Article article) {
		Random ran = new Random();
		// nextInt(9) yields 0..8, so each number is 1..9 and the sum is 2..18.
		firstNumber = ran.nextInt(9) + 1;
		secondNumber = ran.nextInt(9) + 1;
		FieldManager.getInstance().getCommonField(FieldName.NUMBER_5).clear();
		
		GetArticlesResult result = new GetArticlesResult();
		result.datas = new ArrayList<Data>();
		// The item is created and registered once and reused later. Its tag text is built from the
		// current fields each time it is read, so a new pair shows without a new item.
		if (data == null) {
			data = new ExternalData(BaseDataManager.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int ffId) {
					if (ffId == 3) {
						return firstNumber + " + " + secondNumber;
					}
					return null;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		result.datas.add(data);
		return result;
	}

	@Override
	public void action(String articleId, String parameter, int link) {
		FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.NUMBER_5);
		Object value = field.getValue();
		// A non-numeric entry parses to 0, which can never equal a sum of at least 2, so it fails
		// the gate.
		boolean ok = value != null && Utils.parseInteger((String) value, 0) == firstNumber + secondNumber;
		if(ok) {
			if(parameter != null) {
				String[] urls = parameter.split(";");
				for (String url : urls) {
					NewManager.getInstance().getTemplateUIContainer().handleCommandUrl(url, articleId);
				}
			}
		} else {
			NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.PARENTAL_GATE, null);
		}
	}
	
}
