/*
 * Checks the selected "!Amutot" record against the user's common fields before uploading. The
 * record's base id comes from the field manager's selection. The checks run in a fixed order, and
 * the first failure opens the OK message page with that error's message article. If all pass,
 * doUpload runs with the action's parameter and page. A missing selection or record shows
 * "!General-6".
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.field.FieldCheckBox;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.Utils;

public class GMPlugInDoGoodSubmit extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
	
	@Override
	public void action(String article, String parameter, int openPage) {
		FieldManager fieldManager = FieldManager.getInstance();
		EditionModel model = NewManager.getInstance().getTemplateModel();
		String recId = fieldManager.getSelectedArticle("!Amutot");
		if (recId != null) {
			Data data = model.getDataByBaseId(recId);
			if (data != null) {
				
				boolean error = false;
				String errorMessageId = null;

				String adminAmutotStr = fieldManager.getCommonField(FieldName.NUMBER_1).getString(); 
				int adminAmutot = Utils.parseInteger(adminAmutotStr, -1);
				String articleAmutotStr = data.getTagValue(1000);
				int articleAmutot = Utils.parseInteger(articleAmutotStr, -1);
				
				// These are the list filter rules of GMPlugInDoGoodAmutot in the same order, and
				// only the first failing rule's message is shown. Example: NUMBER_1 "2" with tag
				// 1000 "4" gives "!General-7" even when later checks would also fail.
				if (adminAmutot < articleAmutot) {
					error = true; 
					errorMessageId = "!General-7"; //$NON-NLS-1$
				} else if ("1".equals(data.getTagValue(1002)) && !isChecked(fieldManager, FieldName.CHECKBOX_3)) {
					error = true; 
					errorMessageId = "!General-8"; //$NON-NLS-1$
				} else if ("0".equals(data.getTagValue(1001)) && isChecked(fieldManager, FieldName.CHECKBOX_2)) {
					error = true; 
					errorMessageId = "!General-9"; //$NON-NLS-1$
				} else if ("0".equals(data.getTagValue(1003)) && !isChecked(fieldManager, FieldName.CHECKBOX_2)) {
					error = true; 
					errorMessageId = "!General-10"; //$NON-NLS-1$
				}
				
				if (error) {
					openOKPage(errorMessageId);
				} else {
					NewManager.getInstance().getTemplateUIContainer().doUpload(parameter, openPage);
				}
				// Returning after either branch means the fallback message below is reached only
				// when no record was found.
				return;
			}
		}
		openOKPage("!General-6"); //$NON-NLS-1$
	}
	
	/**
	 * Opens model.messageOkPage bound to the article whose baseId is messageId. If no such article
	 * exists, the page opens without one.
	 */
	private void openOKPage(String messageId) {
		EditionModel model = NewManager.getInstance().getTemplateModel();
		OpenPageBody.Builder pageBuilder = OpenPageBody.newBuilder(model.messageOkPage);
		Data data = model.getDataByBaseId(messageId);
		if (data != null) {
			pageBuilder.updateArticle(data.id);
		}
		NewManager.getInstance().getTemplateUIContainer().openPage(pageBuilder.build());
	}
	
	private boolean isChecked(FieldManager fieldManager, FieldName fieldName) {
		return ((FieldCheckBox)fieldManager.getCommonField(fieldName)).isChecked();
	}
}
