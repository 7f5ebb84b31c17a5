/*
 * Walks Android view hierarchies recursively to broadcast events, find particular container views
 * and gather data from them. Every walk reads children through getViewChildCount and
 * getViewChildAt, so a container implementing IAdapterContainer is traversed through its own child
 * lookup rather than the ViewGroup one. Broadcast walks hand an event to a UIContainerView's
 * painters, then to each child listener, and then descend. Search walks return the first match in
 * depth-first child order, and most of them skip any group that is not VISIBLE. Gathering walks
 * combine touch event bits from TouchNode rects, or fill caller-supplied lists from each
 * container's cartFieldListeners, and the class holds no state of its own.
 */
package com.cybetec.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cybetec.field.FieldBase;
import com.cybetec.model.data.Command;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeCommand;
import com.cybetec.model.touch.TouchNodeHyperlink;
import com.cybetec.model.touch.TouchNodeSearch;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeContainerZoom;
import com.cybetec.model.ui.UINodeVideo;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.IAdapterContainer;
import com.cybetec.ui.container.ScrollContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.UIContainerView.CartFieldListener;
import com.cybetec.ui.container.UIContainerView.DrawCheckbox;
import com.cybetec.ui.container.UIContainerView.DrawObjectBase;
import com.cybetec.ui.container.UIContainerView.DynamicFocusListener;
import com.cybetec.ui.container.UIContainerView.LinkedPanelListener;
import com.cybetec.ui.container.UIContainerView.ViewFieldEditText;
import com.cybetec.ui.container.UIContainerView.ViewVideo;
import com.cybetec.ui.container.UIContainerView.ViewWeb;
import com.cybetec.ui.container.ZoomContainerView;
import com.cybetec.ui.view.PDFDrawView;
import com.cybetec.ui.view.PhotoImageView;

import java.util.List;

public class ContainerUtils
{
	/**
	 * The IAdapterContainer count takes precedence over the ViewGroup's own child count. Every
	 * traversal below pairs this with getViewChildAt, so both must report the same index range.
	 */
	public static int getViewChildCount(ViewGroup vg) 
	{
		if (vg instanceof IAdapterContainer)
		{
			return ((IAdapterContainer)vg).getViewChildCount();
		}
		else
		{
			return vg.getChildCount();
		}
	}
	
	public static View getViewChildAt(ViewGroup vg, int index)
	{
		if (vg instanceof IAdapterContainer)
		{
			return (View) ((IAdapterContainer)vg).getViewChildAt(index);
		}
		else
		{
			return vg.getChildAt(index);
		}
	}

	/**
	 * Notifies the group's painters first, then each direct child that is a DynamicFocusListener,
	 * then recurses into child groups. A child UIContainerView therefore gets its listener call
	 * before its painters do, and the group passed in is never tested for the listener interface
	 * itself.
	 */
	public static void dynamicFocusChanged(ViewGroup group, int motionItemId) {
		if (group instanceof UIContainerView){
			for ( DrawObjectBase obj : ((UIContainerView) group).painters){
				obj.onDynamicFocusChanged(motionItemId);
			}
		}
		
		for (int i = 0;i < getViewChildCount(group);i++){
			View child = getViewChildAt(group, i);
			if (child instanceof DynamicFocusListener){
				((DynamicFocusListener)child).onDynamicFocusChanged(motionItemId);
			}
			if (child instanceof ViewGroup){
				dynamicFocusChanged((ViewGroup)child, motionItemId);
			}
		}
	}

	/**
	 * Uses the same order as dynamicFocusChanged: painters, then child listeners, then recursion.
	 * Visibility is not checked, so hidden panels also receive the change.
	 */
	public static void linkedPanelChanged(ViewGroup vg, int panelNumber, int motionDirection, int motionGroupNumber, int motionGroupSize) 
	{
		if (vg instanceof UIContainerView)
		{
			for (DrawObjectBase obj : ((UIContainerView) vg).painters)
			{
				obj.onLinkedPanelChanged(panelNumber, motionDirection, motionGroupNumber, motionGroupSize);
			}
		}

		for (int i = 0; i < getViewChildCount(vg); i++)
		{
			View view = getViewChildAt(vg, i);

			if (view instanceof LinkedPanelListener)
			{
				LinkedPanelListener listener = (LinkedPanelListener)view;

				listener.onLinkedPanelChanged(panelNumber, motionDirection, motionGroupNumber, motionGroupSize);
			}

			if (view instanceof ViewGroup)
			{
				linkedPanelChanged((ViewGroup)view, panelNumber, motionDirection, motionGroupNumber, motionGroupSize);
			}
		}
	}

	/**
	 * Returns the event bits hit by the container's own touch nodes that no nested child also
	 * reports at the point, since own & (childs ^ own) equals own & ~childs. For example, own 0x18
	 * and childs 0x10 give 0x18 & 0x08 = 0x08, so 0x10 is left to the nested view.
	 */
	public static int getBindedEvents(ViewGroup group, List<TouchNode> ownTouchChilds, int x, int y) 
	{
		int eventInChilds = getBindedEvents(group, x, y);
		int eventInOwn = getBindedEvents(ownTouchChilds, x, y);
		
		return eventInOwn & (eventInChilds ^ eventInOwn);
	}
	
	/**
	 * ORs together the event bits of every nested container and scrollable multi-line field under
	 * the point x, y, which is given in this group's content coordinates.
	 */
	public static int getBindedEvents(ViewGroup group, int x, int y)
	{
		int result = 0;
		
		for (int i = 0; i < getViewChildCount(group); i++)
		{
			View view = getViewChildAt(group, i);
			
			if (view instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)view;
				
				// Converts the point into the child's content coordinates by subtracting its
				// position in the parent and adding its scroll offset. For example, x 300, left
				// 100 and scrollX 50 give cx 250.
				int cx = x - vg.getLeft() + vg.getScrollX();
				int cy = y - vg.getTop() + vg.getScrollY();
				
				UINodeContainer node = null;

				if (vg instanceof UIContainerView)
				{
					node = ((UIContainerView)vg).getNode();
				}
				
				else if (vg instanceof BasePageContainerView)
				{
					node = ((BasePageContainerView)vg).getNode();
				}
				
				// Only UIContainerView and BasePageContainerView carry a node. A hidden node, or a
				// point outside the visible part, skips the whole child including its nested
				// views, while other ViewGroups are descended into with no such check.
				if (node != null)
				{
					Rect rect = new Rect();
					
					vg.getLocalVisibleRect(rect);
					
					if (!node.visible || !rect.contains(cx, cy))
					{
						continue;
					}

					result |= getBindedEvents(node.touchChilds, cx, cy);
				}
				
				// The nested result already has the bit pairing below applied by that call.
				result |= getBindedEvents(vg, cx, cy);
			}
			
			else if (view instanceof ViewFieldEditText)
			{
				ViewFieldEditText vfet = (ViewFieldEditText)view;
				
				// multi-line input whose text is taller than the field can be scrolled
				if ((vfet.getInputType() & 0x00020000) > 0)
				{
					// No scroll offset is added here, unlike for container children.
					int cx = x - vfet.getLeft();
					int cy = y - vfet.getTop();
					
					Rect rect = new Rect();
					
					vfet.getLocalVisibleRect(rect);
					
					if (rect.contains(cx, cy))
					{
						int p = vfet.getLayout().getHeight();
						int k = vfet.getHeight();
						
						if (p > k)
						{
							result |= 0x10;
						}
					}
				}
			}
		}
		
		// Bits 0x8 and 0x40 are made to imply each other, as are 0x10 and 0x80, so the returned
		// value never holds one of a pair without the other. For example, 0x10 from a scrollable
		// field becomes 0x90.
		if ((result & 0x8) > 0)
		{
			result |= 0x40;
		}
		
		if ((result & 0x40) > 0)
		{
			result |= 0x8;
		}
		
		if ((result & 0x10) > 0)
		{
			result |= 0x80;
		}
		
		if ((result & 0x80) > 0)
		{
			result |= 0x10;
		}
		
		return result;
	}
	
	/**
	 * ORs the event bits of every active node whose rect contains the point. Overlapping nodes all
	 * contribute, and an empty list gives 0.
	 */
	public static int getBindedEvents(List<TouchNode> list, int x, int y)
	{
		int result = 0;

		for (TouchNode node : list)
		{
			if (node.active && node.rect.contains(x, y))
			{
				result |= node.event;
			}
		}
		
		return result;
	}
	
	/**
	 * The view's own onDelete runs first, then its painters', then every descendant's, and only
	 * afterwards removeAllViews. This order keeps children reachable through getViewChildAt while
	 * they are notified, and only a UIContainerView clears its children; other groups keep theirs.
	 */
	public static void delete(View view)
	{
		if (view instanceof UIContainerView.ILifeCycle) 
		{
			((UIContainerView.ILifeCycle)view).onDelete();			
		} 
		
		if (view instanceof UIContainerView)
		{
			UIContainerView ucv = (UIContainerView) view;
			
			for (int i = 0; i < ucv.painters.size(); i++)
			{
				DrawObjectBase obj = ucv.painters.get(i);
				
				if (obj instanceof UIContainerView.ILifeCycle)
				{
					((UIContainerView.ILifeCycle) obj).onDelete();
				}
			}
		}
		
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			
			for (int i = 0; i < ContainerUtils.getViewChildCount(vg); i++)
			{
				ContainerUtils.delete(ContainerUtils.getViewChildAt(vg, i));
			}
		}
		
		if (view instanceof UIContainerView)
		{
			((UIContainerView)view).removeAllViews();
		}
	}
	
	/**
	 * Goes depth-first, parent before children, with no visibility check. Unlike delete, painters
	 * are not notified.
	 */
	public static void pause(View view)
	{
		if (view instanceof UIContainerView.ILifeCycle) 
		{
			((UIContainerView.ILifeCycle)view).onPause();			
		} 
				
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			
			for (int i = 0; i < ContainerUtils.getViewChildCount(vg); i++)
			{
				ContainerUtils.pause(ContainerUtils.getViewChildAt(vg, i));
			}
		}
	}

	/**
	 * Mirrors pause: the parent first, then every descendant, hidden ones included.
	 */
	public static void resume(View view)
	{
		if (view instanceof UIContainerView.ILifeCycle) 
		{
			((UIContainerView.ILifeCycle)view).onResume();			
		} 
				
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			
			for (int i = 0; i < ContainerUtils.getViewChildCount(vg); i++)
			{
				ContainerUtils.resume(ContainerUtils.getViewChildAt(vg, i));
			}
		}
	}
	
	/**
	 * Compares with equals against the touch nodes of UIContainerView children at every depth
	 * below viewParent, and stops at the first hit. The touch nodes of viewParent itself are not
	 * examined.
	 */
	public static boolean findTouchNode(ViewGroup viewParent, TouchNode findNode)
	{
		boolean foundNode = false;
		
		for (int i = 0; i < getViewChildCount(viewParent); i++)
		{
			View view = getViewChildAt(viewParent, i);
			
			if (view instanceof UIContainerView)
			{
				UIContainerView cView = (UIContainerView) view;
				List<TouchNode> touchChilds = cView.getTouchNodes();
				if (touchChilds != null && !touchChilds.isEmpty()) {
					for (TouchNode tn : touchChilds) {
						if (tn.equals(findNode)) {
							foundNode = true;
						}
					}
				}
			}

			if (!foundNode && view instanceof ViewGroup)
			{
				foundNode = findTouchNode((ViewGroup) view, findNode);
			}
			
			if (foundNode)
			{
				break;
			}
		}
		
		return foundNode;
	}
	
	/**
	 * A FlipperContainerView matches when its panel id equals panelId and either its panel number
	 * equals numOfPanel or findTouchNode finds node inside it. Only the visibility of each group
	 * being searched is checked, so a hidden child can still be returned, but nothing under a
	 * hidden group is searched.
	 */
	public static FlipperContainerView findFlipper(ViewGroup view, int panelId, TouchNode node, int numOfPanel)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			FlipperContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);
				
				if (child instanceof FlipperContainerView)
				{
					FlipperContainerView fcv = (FlipperContainerView)child;
					
					if (fcv.getPanelId() == panelId)
					{
						if (fcv.getPanelNumber() == numOfPanel)
						{
							found = fcv;
						}
						else if (findTouchNode(fcv, node))
						{
							found = fcv;
						}
					}
				}
				
				// Descends only when this child did not match, so a non-matching flipper is still
				// searched for nested flippers, and a matching child wins over its descendants.
				if (found == null && child instanceof ViewGroup)
				{
					found = findFlipper((ViewGroup) child, panelId, node, numOfPanel);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;
	}
	
	/**
	 * Runs the same search as the overload above, with the panel id as the only test.
	 */
	public static FlipperContainerView findFlipper(ViewGroup view, int panelId)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			FlipperContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);
				
				if (child instanceof FlipperContainerView && ((FlipperContainerView)child).getPanelId() == panelId)
				{
					found = (FlipperContainerView)child;
				}
				
				if (found == null && child instanceof ViewGroup)
				{
					found = findFlipper((ViewGroup) child, panelId);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;
	}
	
	/**
	 * Returns the first ScrollContainerView with this panel id in depth-first order, and prefers a
	 * child over its descendants.
	 */
	public static ScrollContainerView findScroll(ViewGroup view, int panelId)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			ScrollContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View viewChild = getViewChildAt(view, i);
				
				if (viewChild instanceof ScrollContainerView)
				{
					ScrollContainerView scv = (ScrollContainerView)viewChild;
					
					if (scv.getPanelId() == panelId)
					{
						found = (ScrollContainerView) viewChild;
					}
				}
				
				if (found == null && viewChild instanceof ViewGroup)
				{
					found = findScroll((ViewGroup) viewChild, panelId);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;
	}
	
	/**
	 * Matches by reference to the given node, not by equals.
	 */
	public static ZoomContainerView findZoom(ViewGroup view, UINodeContainerZoom node)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			ZoomContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);
				
				if (child instanceof ZoomContainerView)
				{
					ZoomContainerView zoom = (ZoomContainerView)child;
					
					if (zoom.getNode() == node)
					{
						found = zoom;
					}
				}
				
				if (found == null && child instanceof ViewGroup)
				{
					found = findZoom((ViewGroup) child, node);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;
	}
	
	/**
	 * Matching is delegated to SimplePanelContainerView.check. A panel that fails is reset to null
	 * so that its own children are searched next.
	 */
	public static SimplePanelContainerView findShowHidePanel(ViewGroup view, int panelId, String baseArticle)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			SimplePanelContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);
				
				if (child instanceof SimplePanelContainerView)
				{
					found = (SimplePanelContainerView)child;
					
					if (!found.check(panelId, baseArticle))
					{
						found = null;
					}
				}
				
				if (found == null && child instanceof ViewGroup)
				{
					found = findShowHidePanel((ViewGroup) child, panelId, baseArticle);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;
	}
	
	/**
	 * Works like findShowHidePanel but tests only the panel id.
	 */
	public static SimplePanelContainerView findPanel(ViewGroup view, int panelId)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			SimplePanelContainerView found = null;
			
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);
				
				if (child instanceof SimplePanelContainerView)
				{
					SimplePanelContainerView panel = (SimplePanelContainerView)child;
					
					if (panel.getPanelId() == panelId)
					{
						found = panel;
					}
				}
				
				if (found == null && child instanceof ViewGroup)
				{
					found = findPanel((ViewGroup) child, panelId);
				}
				
				if (found != null)
				{
					break;
				}
			}
			return found;
		}  
		
		return null;		
	}
	
	/**
	 * Has no visibility check. The first ViewWeb in depth-first order is returned, and a ViewWeb
	 * is never descended into.
	 */
	public static ViewWeb findWebView(ViewGroup view)
	{
		ViewWeb found = null;
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewWeb)
			{
				found = (ViewWeb)child;
			}
			else if (child instanceof ViewGroup)
			{
				found = findWebView((ViewGroup)child); 
			}
			
			if (found != null)
			{
				break;
			}
		}
		
		return found;
	}
	
	public static String getWebUrl(ViewGroup view)
	{
		String found = null;
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewWeb)
			{
				// the first web view decides, even when it has no url
				found = ((ViewWeb)child).getWeb().getUrl();
				break;
			}
			else if (child instanceof ViewGroup)
			{
				// A null from a nested group, whether it has no web view or one without a url,
				// lets the search continue with the next sibling.
				found = getWebUrl((ViewGroup)child);
			}
			
			if (found != null)
			{
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Checks the container's own touch nodes before its children, so an outer container's search
	 * node wins over any nested one. A node matches if it is a TouchNodeSearch, a hyperlink
	 * flagged isWebSearch, or a command node for SEARCH_EPUB.
	 */
	public static TouchNode findSearchTouchNode(ViewGroup view)
	{
		TouchNode found = null;

		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView)view;
			
			for (TouchNode touchNode : cView.getNode().touchChilds)
			{
				if (touchNode instanceof TouchNodeSearch ||
					touchNode instanceof TouchNodeHyperlink && ((TouchNodeHyperlink)touchNode).isWebSearch ||
					touchNode instanceof TouchNodeCommand && (((TouchNodeCommand)touchNode).command == Command.SEARCH_EPUB))
				{
					found = touchNode;
					break;
				}
			}
		}
		
		if (found == null)
		{
			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);

				if (child instanceof ViewGroup)
				{
					found = findSearchTouchNode((ViewGroup)child); 
				}
				
				if (found != null)
				{
					break;
				}
			}
		}
		
		return found;
	}

	/**
	 * A null name triggers every listener in the tree; otherwise only listeners reporting that key
	 * are triggered. Visibility is not checked.
	 */
	public static void updateUserFields(ViewGroup view, String name)
	{
		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView) view;
			
			for (CartFieldListener listener : cView.cartFieldListeners)
			{
				if (name == null || listener.hasKey(name))
				{
					listener.onUpdate();
				}
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				updateUserFields((ViewGroup)child, name);
			}
		}
	}
	
	/**
	 * Returns true on the first ViewFieldEditText found, whose own visibility is not checked. A
	 * UIContainerView whose node is not visible hides its subtree, but the group passed in and
	 * plain ViewGroups are always searched.
	 */
	public static boolean areActiveEditableUserFields(ViewGroup view)
	{
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);

			if (child instanceof UIContainerView.ViewFieldEditText)
			{
				return true;
			}
			else if (child instanceof ViewGroup)
			{
				if (!(child instanceof UIContainerView) || ((UIContainerView)child).getNode().visible)
				{
					if (areActiveEditableUserFields((ViewGroup) child))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Appends to the two caller-owned lists without clearing them, depth-first and parent before
	 * children. A non-null passField result goes into notPassFields, and getFieldToUpload is
	 * called twice per listener, once to test it and once to add it.
	 */
	public static void prepareUpload(ViewGroup view, List<String> notPassFields, List<FieldBase> fields)
	{
		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView) view;
			
			for (CartFieldListener listener : cView.cartFieldListeners)
			{
				String notPass = listener.passField();
				
				if (notPass != null)
				{
					notPassFields.add(notPass);
				}
				
				if (listener.getFieldToUpload() != null)
				{
					fields.add(listener.getFieldToUpload());
				}
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				prepareUpload((ViewGroup)child, notPassFields, fields);
			}
		}
	}	
	
	/**
	 * Reaches every listener in the tree, with no visibility check.
	 */
	public static void clearFieldsOnUpload(ViewGroup view)
	{
		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView) view;
			
			for (CartFieldListener listener : cView.cartFieldListeners)
			{
				listener.clearFieldOnUpload();
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				clearFieldsOnUpload((ViewGroup)child);
			}
		}
	}
	
	/**
	 * Follows the same walk as clearFieldsOnUpload, calling the page-open variant on each
	 * listener.
	 */
	public static void clearFieldsOnPageOpen(ViewGroup view)
	{
		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView) view;
			
			for (CartFieldListener listener : cView.cartFieldListeners)
			{
				listener.clearFieldOnPageOpen();
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				clearFieldsOnPageOpen((ViewGroup)child);
			}
		}
	}
	
	/**
	 * A hidden UIContainerView returns false for its whole subtree, and the parent goes on with
	 * the siblings. Otherwise the method returns true as soon as any listener on a visible path
	 * has the key.
	 */
	public static boolean isKeyFieldDisplayed(ViewGroup view, String key)
	{
		if (view instanceof UIContainerView)
		{
			UIContainerView cView = (UIContainerView) view;
			
			if (!cView.getNode().visible)
			{
				return false;
			}
			
			for (CartFieldListener listener : cView.cartFieldListeners)
			{
				if (listener.hasKey(key))
				{
					return true;
				}
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				if (isKeyFieldDisplayed((ViewGroup)child, key))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The first visible vertical ScrollContainerView on each branch handles the keyboard. Its
	 * descendants are not searched, even when it has no focused field.
	 */
	public static void onKeyboardAppeared(ViewGroup view, int top, int height)
	{
		if (view instanceof ScrollContainerView)
		{
			ScrollContainerView scroll = (ScrollContainerView) view;

			if (scroll.isVertical() && scroll.getVisibility() == View.VISIBLE)
			{
				EditText editText = getFocusedInputField(scroll);
				
				if (editText != null)
				{
					int loc[] = new int[2];
					
					editText.getLocationOnScreen(loc);
					
					// Takes top plus the Environment height as the screen y of the area's bottom
					// edge, and slack as the gap between the field's bottom and that edge. The
					// view scrolls by however much the keyboard height exceeds the slack: for
					// example top 0, height 1000 and a field at y 700 with height 50 give slack
					// 250, and a 400 keyboard scrolls by 150.
					int size = top + Environment.getInstance().height;
			
					int slack = size - loc[1] - editText.getHeight();
					
					int amount = height - slack;
					
					if (amount > 0)
					{
						scroll.scrollUpBy(amount);
					}
				}	
				
				return;
			}
		}
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);
			
			if (child instanceof ViewGroup)
			{
				onKeyboardAppeared((ViewGroup)child, top, height);
			}
		}
	}
	
	/**
	 * Returns the first focused EditText in depth-first order. An unfocused EditText does not end
	 * the search, and EditText children are never descended into.
	 */
	public static EditText getFocusedInputField(ViewGroup view)
	{
		EditText editText = null;
		
		for (int i = 0; i < getViewChildCount(view); i++)
		{
			View child = getViewChildAt(view, i);

			if (child instanceof EditText)
			{
				EditText candidate = (EditText)child;

				if (candidate.isFocused())
				{
					editText = candidate;
				}
			}
			else if (child instanceof ViewGroup)
			{
				editText = getFocusedInputField((ViewGroup)child);
			}
			
			if (editText != null)
			{
				break;
			}
		}
		
		return editText;
	}

	/**
	 * Walks only visible groups. Each PhotoImageView gets onChanged, and other groups are
	 * descended into.
	 */
	public static void updatePhotoVideo(ViewGroup group, int position, boolean isVideo)
	{
		if (group.getVisibility() == View.VISIBLE)
		{
			for (int i = 0; i < getViewChildCount(group); i++)
			{
				View view = getViewChildAt(group, i);
				
				if (view instanceof PhotoImageView)
				{
					PhotoImageView piv = (PhotoImageView)view;
					
					piv.onChanged(position, isVideo);
				}
				else if (view instanceof ViewGroup)
				{
					updatePhotoVideo((ViewGroup) view, position, isVideo);
				}
			}
		}
	}

	/**
	 * Always returns false. A hidden group is skipped along with its subtree; otherwise painters
	 * implementing IFocus are told first, then each child implementing IFocus, then child groups
	 * recursively.
	 */
	public static boolean onFocusObtained(ViewGroup view, boolean onResume, boolean resumeCancelled)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			if (view instanceof UIContainerView)
			{
				UIContainerView uics = (UIContainerView) view;
				
				for (DrawObjectBase obj : uics.painters)
				{
					if (obj instanceof UIContainerView.IFocus)
					{
						((UIContainerView.IFocus)obj).onFocusObtained(onResume, resumeCancelled);
					}
				}
			}

			for (int i = 0; i < getViewChildCount(view); i++)
			{
				View child = getViewChildAt(view, i);

				if (child instanceof UIContainerView.IFocus)
				{
					((UIContainerView.IFocus)child).onFocusObtained(onResume, resumeCancelled);
				}

				if (child instanceof ViewGroup)
				{
					ViewGroup vg = (ViewGroup)child;
					onFocusObtained(vg, onResume, resumeCancelled);
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Has no visibility check. Every PDFDrawView in the tree is fitted and is not descended into.
	 */
	public static void fitPdfByWidth(ViewGroup vg) {
		
		for (int i = 0; i < getViewChildCount(vg); i++)
		{
			View child = getViewChildAt(vg, i);
			if (child instanceof PDFDrawView){
				((PDFDrawView)child).fitByWidth();
			}else if (child instanceof ViewGroup){
				fitPdfByWidth((ViewGroup) child);
			}
		}
	}
	
	/**
	 * Runs the same walk as fitPdfByWidth but fits each PDFDrawView to the page.
	 */
	public static void fitPdfByPage(ViewGroup vg) {
		for (int i = 0; i < getViewChildCount(vg); i++)
		{
			View child = getViewChildAt(vg, i);
			if (child instanceof PDFDrawView){
				((PDFDrawView)child).fitByPage();
			}else if (child instanceof ViewGroup){
				fitPdfByPage((ViewGroup) child);
			}
		}
	}
	
	/**
	 * Compares nodeMedia by reference and starts every matching ViewVideo, hidden ones included,
	 * not only the first.
	 */
	public static void playVideo(ViewGroup vg, UINodeVideo nodeVideo){
		for (int i = 0; i < getViewChildCount(vg); i++)
		{
			View child = getViewChildAt(vg, i);
			if (child instanceof ViewVideo){
				ViewVideo videoView = (ViewVideo) child;
				if (videoView.nodeMedia == nodeVideo){
					videoView.startVideo();
				}
			}else if (child instanceof ViewGroup){
				playVideo((ViewGroup) child, nodeVideo);
			}
		}
	}

	/**
	 * Reaches DrawCheckbox painters at every depth and passes the group number through to
	 * resetValue.
	 */
	public static void resetCheckboxes(ViewGroup vg, int groupNumber) {
		if (vg instanceof UIContainerView){
			for ( DrawObjectBase obj : ((UIContainerView) vg).painters){
				if (obj instanceof DrawCheckbox){
					((DrawCheckbox) obj).resetValue(groupNumber);
				}
			}
		}
		
		for (int i = 0;i < getViewChildCount(vg);i++){
			View child = getViewChildAt(vg, i);
			
			if (child instanceof ViewGroup){
				resetCheckboxes((ViewGroup)child, groupNumber);
			}
		}
	}
}
