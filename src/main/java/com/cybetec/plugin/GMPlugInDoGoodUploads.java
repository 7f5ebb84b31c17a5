/*
 * Lists DoGood uploads and restores a chosen upload's saved user fields into the common fields.
 * getArticles expands the plugin parameter into tags and asks DoGoodManager for matching data; if
 * nothing is cached, it returns a background fetch request. action opens a page for the article
 * and turns off field clearing when the restore wrote values. GMPlugInDoGoodUpdate also calls
 * updateUserFields.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.EditionModel;
import com.cybetec.services.data.DoGoodManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.stack.OpenPageBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GMPlugInDoGoodUploads extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		if (article.plugInParameter != null) {
			String tags = article.page.model.formatStringWithFields(article.plugInParameter, article.id, null, false);
			// Without a plugin parameter nothing is requested and the result stays empty.
			retval.datas = ((DoGoodManager)ExternalManagers.get(ExternalManagers.DO_GOOD)).getData(tags);
			if (retval.datas == null) {
				retval.fetchRequest = new ExternalManagers.FetchRequest(
						ExternalManagers.DO_GOOD, 0, TaskRunMode.BG, tags);
			}
		}
		return retval;
	}
	
	@Override
	public void action(String article, String parameter, int openPage) {
		OpenPageBody.Builder pageBuilder = OpenPageBody.newBuilder(openPage).updateArticle(article);
		// Field clearing is turned off only when updateUserFields returned true, so the opened
		// page keeps the values it just wrote.
		if (updateUserFields(article)) {
			pageBuilder.setClearFields(false);
		}
		NewManager.getInstance().getTemplateUIContainer().openPage(pageBuilder.build());
	}

	/**
	 * Returns true whenever custom_data is present, including when parsing it throws
	 * JSONException. Returns false when the article has no JSON or no custom_data. With no JSON,
	 * the favorites are cleared.
	 */
	public boolean updateUserFields(String article) {
		JSONObject jsonObject = ((DoGoodManager)ExternalManagers.get(ExternalManagers.DO_GOOD)).getArticleJson(article);
		EditionModel model = NewManager.getInstance().getTemplateModel();
		if (jsonObject == null) {
			model.getFavorites().clearAll();
		} else {
			String userFields = jsonObject.optString("custom_data", null); //$NON-NLS-1$
			if (userFields != null) {
				try {
					// custom_data holds a JSON object stored as a string, so it is parsed a second
					// time.
					JSONObject jsonFields = new JSONObject(userFields);
					FieldManager fieldManager = FieldManager.getInstance();
					// Absent text keys pass null and absent checkbox keys pass 0 to setValue.
					fieldManager.getCommonField(FieldName.EDIT_1).setValue(jsonFields.optString("Edit1", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.EDIT_2).setValue(jsonFields.optString("Edit2", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.EDIT_3).setValue(jsonFields.optString("Edit3", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.MEMO_1).setValue(jsonFields.optString("Memo1", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.MEMO_2).setValue(jsonFields.optString("Memo2", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.CHECKBOX_1).setValue(jsonFields.optInt("Check1", 0)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.CHECKBOX_2).setValue(jsonFields.optInt("Check2", 0)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.CHECKBOX_3).setValue(jsonFields.optInt("Check3", 0)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.CHECKBOX_4).setValue(jsonFields.optInt("Check4", 0)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.CHECKBOX_5).setValue(jsonFields.optInt("Check5", 0)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.NUMBER_1).setValue(jsonFields.optString("Number1", null)); //$NON-NLS-1$
					fieldManager.getCommonField(FieldName.NUMBER_2).setValue(jsonFields.optString("Number2", null)); //$NON-NLS-1$
					// RECORD_ID comes from the outer object, not from custom_data.
					fieldManager.getCommonField(FieldName.RECORD_ID).setValue(jsonObject.optString("subscriber_content_id", null)); //$NON-NLS-1$
					// GMPlugInDoGoodSubmit reads this "!Amutot" selection back through
					// getSelectedArticle.
					fieldManager.selectArticle("!Amutot", jsonFields.optString("!Amutot", null)); //$NON-NLS-1$
					// Reached only when the parse and every setValue above completed without a
					// JSONException.
					model.getFavorites().addItem(model.getData(article));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
}
