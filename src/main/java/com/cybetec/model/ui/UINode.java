/*
 * Base node of the UI tree. It holds a rect, its parent container, a depth, and focus, clear and
 * validation settings copied from a BasePanel. The constructor runs init only when panel is
 * non-null. init then passes an Article to initFromArticle and anything else to initFromPanel, and
 * subclasses override these to copy more.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.DynamicFocus;
import com.cybetec.model.ExternalVisibility;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;
import com.cybetec.ui.SimplePageContainer;

public class UINode extends ExternalVisibility {
	public Rect rect;
	public int deep;
	public UINodeContainer parentNode;
	public boolean currentFocus, inStaticFocus, haveFocusState;
	public boolean clearOnPageOpen, clearOnUpload;
	public String validMask;
	public DynamicFocus dynamicFocus;
	public Link link;
	
	public UINode(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		this.rect = rect;
		this.parentNode = parent;
		this.deep = deep;
		
		if (panel != null) {
			init(panel);
		}
	}
	
	public void setLink(Link link) {
		this.link = link;
	}
	
	/**
	 * This runs inside the UINode constructor, before any subclass field initializers or
	 * constructor body. A subclass field with an initializer is therefore reassigned after this
	 * method runs. Any element that is not an Article is cast to Panel.
	 */
	protected void init(BasePanel element) {
		this.regularVisibility = element.regularVisibility;
		if (element instanceof Article) {
			initFromArticle((Article)element);
		}
		else {
			initFromPanel((Panel)element);
		}
	}
	
	protected void initFromArticle(Article element) {
		inStaticFocus = element.inStaticFocus;
		dynamicFocus = element.inDynamicFocus;
		clearOnUpload = element.clearOnUpload;
		clearOnPageOpen = element.clearOnPageOpen;
		validMask = element.validMask;
	}
	
	protected void initFromPanel(Panel element) {
		
	}
	
	/**
	 * Static focus wins. Otherwise dynamicFocus decides for this container, and a null
	 * dynamicFocus means not in focus.
	 */
	public boolean inFocus(SimplePageContainer container) {
		return inStaticFocus || (dynamicFocus != null && dynamicFocus.inFocus(container));
	}
	
	public static class Link {
		public int linkedNumber;
		public int linkedPanelId;
		public int linkedPanelNumber;
	}
	
}
