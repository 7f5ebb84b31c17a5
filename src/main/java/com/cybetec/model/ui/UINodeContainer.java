/*
 * Container node of the UI tree. It holds child UI nodes, its own touch nodes and bindedEvents, a
 * bit mask of the events those touch nodes use. updateDragTouchNodes keeps one drag page touch
 * node per pop page type and links it to the first scroll page touch node. findClickNode searches
 * the tree depth first.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Page;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeDragPage;
import com.cybetec.model.touch.TouchNodeScrollPage;

import java.util.ArrayList;
import java.util.List;

public class UINodeContainer extends UINodeView {
	public List<UINode> childs;
	public List<TouchNode> touchChilds;
	public int bindedEvents;
	public List<Integer> tabOrder;
	
	public int align, alignType;
	
	public boolean visible;
	public boolean containsScrollFloatingPanels;
	
	public boolean responsive;
	public boolean focusable;
	
	public UINodeContainer(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
		
		// These are created after super() returns. Init overrides, which run inside the UINode
		// constructor, cannot use childs or touchChilds yet.
		childs = new ArrayList<UINode>();
		touchChilds = new ArrayList<TouchNode>();
		bindedEvents = 0;
		visible = true;
	}

	@Override
	protected void init(BasePanel element) {
		align = element.align;
		alignType = element.alignType;
		
		super.init(element);
	}
	
	/**
	 * popPage must be non-null. A drag node is matched by pageType, so calling again for the same
	 * type reuses that node and updates its page id, rect and event.
	 */
	public void updateDragTouchNodes(Page popPage) {
		// find scroll page touch node
		TouchNodeScrollPage tnScrollPage = null;
		for (TouchNode tn : touchChilds) {
			if (tn instanceof TouchNodeScrollPage) {
				tnScrollPage = (TouchNodeScrollPage) tn;
				break;
			}
		}
		
		// find drag page touch node
		TouchNodeDragPage tnDragPage = null;
		for (TouchNode tn : touchChilds) {
			if (tn instanceof TouchNodeDragPage) {
				if (((TouchNodeDragPage)tn).pageType == popPage.type) {
					tnDragPage = (TouchNodeDragPage) tn;
					break;
				}
			}
		}
		
		// generate touch event; top and bottom pop pages use a different event
		int event = 64;
		if (popPage.type == Page.TYPE_POP_TOP || popPage.type == Page.TYPE_POP_BOTTOM) {
			event = 128;
		}
		
		// create or reuse touch node
		if (tnDragPage == null){
			tnDragPage = new TouchNodeDragPage(rect, event, 0, popPage.id, popPage.type);
			touchChilds.add(0, tnDragPage);
		}
		else {
			tnDragPage.pageId = popPage.id;
			tnDragPage.rect = rect;
			tnDragPage.event = event;
		}
		
		// bind touch node and scroll page touch node
		tnDragPage.tnScrollPage = tnScrollPage;
		
		// set binded event
		bindedEvents |= tnDragPage.event;
		
	}

	/**
	 * A hidden container returns null without searching its children. Its own active event-1 touch
	 * nodes are checked before child containers, which are searched in list order.
	 */
	public TouchNode findClickNode() {
		if (visible) {
			for (TouchNode tnChild : touchChilds) {
				if (tnChild.active && tnChild.event == 1) {
					return tnChild;
				}
			}
			
			for (UINode uiChild : childs) {
				if (uiChild instanceof UINodeContainer) {
					UINodeContainer uinc = (UINodeContainer)uiChild;
					TouchNode result = uinc.findClickNode();
					if (result != null) {
						return result;
					}
				}
			}
		}
	
		return null;
	}
	
}
