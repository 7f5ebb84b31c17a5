/*
 * Connects to the KidsTV service. getArticles returns cached offers or a background fetch request,
 * and remote video requests resolve a video URL or queue a DIM fetch. action asks for confirmation
 * and then logs out. purchaseProduct runs a billing purchase and passes the receipt to the manager
 * on success. parseUrl accepts gayafieldset links whose query parameters set static fields, and
 * calls onLogined when this changes the manager's session.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.AppMessage;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.KidsTVManager;

import java.net.URI;

public class GMPlugInKidsTV extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		retval.datas = ((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).getOffers();
		if (retval.datas == null) {
			retval.fetchRequest = new ExternalManagers.FetchRequest(
					ExternalManagers.KIDS_TV, KidsTVManager.FETCH_OFFERS, TaskRunMode.BG);
		}
		return retval;
	}
	
	@Override
	public boolean isRemoteVideoPlugin() {
		return true;
	}

	@Override
	public RemoteVideoResult getRemoteVideoArticles(String subsArticleId, String url) {
		RemoteVideoResult retval = new RemoteVideoResult();
		retval.url = ((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).getVideo(url);
		if (retval.url == null) {
			boolean free = false;
			Data data = NewManager.getInstance().getTemplateModel().getData(subsArticleId);
			if (data != null) {
				String code = data.getTagValue(17);
				// The fetch is marked free only when the article's tag 17 is exactly "~~~".
				// Without data or the tag, it is not free.
				free = code != null && code.equals("~~~");
			}
			retval.fetchRequest = new ExternalManagers.FetchRequest(
					ExternalManagers.KIDS_TV, KidsTVManager.FETCH_VIDEO, TaskRunMode.DIM, url, free);
		}
		return retval;
	}
	
	@Override
	public GMPlugIn.CheckButtonResult showActionButton(String article, String parameter) {
		FieldManager fieldManager = FieldManager.getInstance();
		FieldCommon fieldBase = fieldManager.getCommonField(FieldName.EDIT_1);
		// The action button, whose action logs out, is shown only while EDIT_1 holds a non-null
		// value.
		boolean bVisible = fieldBase.getValue() != null;
		return new CheckButtonResult(bVisible);
	}
	
	@Override
	public void action(String article, String parameter, int openPage) {
		// The manager's logout runs from the Runnable handed to the PORTAL_LOGOUT confirm box, not
		// directly here.
		NewManager.getInstance().getTemplateUIContainer().openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
			@Override
			public void run() {
				((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).logout();
			}
		});
	}

	@Override
	public boolean purchaseProduct(final String sku) {
		// Returns true at once; the manager's purchase call happens later in the listener with the
		// original JSON and signature. onPurchaseFailed does nothing.
		Billing.getInstance().purchaseProduct(sku, new Billing.PurchaseListener() {
			
			@Override
			public void onProductPurchased(Purchase purchase) {
				((KidsTVManager)ExternalManagers.get(4)).purchase(sku, 
						purchase.getOriginalJson(), purchase.getSignature());
			}
			
			@Override
			public void onPurchaseFailed(String message) {
			}
		});
		return true;
	}
	
	@Override
	protected boolean parseUrl(String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme().equals("gayafieldset")) { //$NON-NLS-1$
				String oldSession = ((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).getSession();
				String[] params = uri.getQuery().split("&"); //$NON-NLS-1$
				for (int i = 0; i < params.length; i++) {
					int p = params[i].indexOf("="); //$NON-NLS-1$
					String key = "$" + params[i].substring(0, p) + "$"; //$NON-NLS-1$ //$NON-NLS-2$
					String val = params[i].substring(p + 1, params[i].length());
					FieldBase field = FieldManager.getInstance().getStaticField(key);
					if (field != null && field instanceof FieldCommon) {
						((FieldCommon)field).setValue(val);
					}
				}
				// onLogined runs only when the field updates changed the session, compared with
				// TextUtils.equals so that null on either side counts.
				String newSession = ((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).getSession();
				if (!TextUtils.equals(oldSession, newSession)) {
					((KidsTVManager)ExternalManagers.get(ExternalManagers.KIDS_TV)).onLogined();
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
