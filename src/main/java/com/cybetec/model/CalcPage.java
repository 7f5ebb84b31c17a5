/*
 * Computes the screen rectangles of a main page, its docked and floating pop pages, and dialog
 * pages, then builds each through PageBuilder and starts a PageUITree for it. The constructor
 * takes screen size, text zoom and the magazine page id from Environment and sets up a free
 * rectangle. calcNormalPage shrinks that rectangle as docked pop pages claim edges, so the main
 * page gets what remains. The calc and recalc methods work on a copy of the stack item's page, and
 * resultData holds what a calculation gathers, such as pictures, PDFs, fetch requests, ads and
 * sibling pages.
 */
package com.cybetec.model;

import android.graphics.Rect;
import android.view.Gravity;

import com.cybetec.TaskRunMode;
import com.cybetec.cart.Cart;
import com.cybetec.model.build.PageBuilder;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalcPage {
	private Page page;

	public MainPageStackItem mainStackItem;
	public PageUITree main;
	public List<PageUITree> pops = new ArrayList<PageUITree>();
	public Rect pageRect;
	/**
	 * Area left for the main page: the full screen with its top at minus the status bar height,
	 * narrowed by docked pop pages.
	 */
	private Rect free;

	/**
	 * Initial drag offsets for visible draggable pop pages: positive width or height for left or
	 * top panels, negative for right or bottom ones.
	 */
	public int startDragX = 0, startDragY = 0;

	public int width;
	public int height;

	public float textZoom;
	public int magPageId;

	private List<StackItem> mOrderedPopPages;

	public boolean hasWebView;
	public Page curPage;

	private String mHtmlLink;

	private EditionModel model;

	public CalcPageResultData resultData;

	public CalcPage(MainPageStackItem item) {

		mainStackItem = item;

		width = Environment.getInstance().width;
		height = Environment.getInstance().height;
		textZoom = Environment.getInstance().getTextZoom(item.pageId);
		model = item.page.model;
		// A standard page is a magazine page itself; otherwise the root page's id is used if it is
		// a magazine page, else -1.
		if(item.page.type == Page.TYPE_STANDARD) {
			magPageId = item.pageId;
		} else {
			MainPageStackItem rootPage = Environment.getInstance()
					.getPageStack().getRootPage();
			magPageId = (rootPage != null && rootPage.isMagazinePage()) ? rootPage.pageId: -1;
		}
		curPage = item.page;

		resultData = new CalcPageResultData();

		// Status bar height is 20 times Utils.sDimensionScale, truncated; a scale of 2.0 gives 40,
		// so free.top becomes -40.
		int statusBarH = 0;
		if(item.page.statusBar) {
			statusBarH = (int)(20.0F * Utils.sDimensionScale);
		}

		free = new Rect(0, 0, width, height);
		free.top = -statusBarH;
	}

	public void setHtmlLink(String link) {
		mHtmlLink = link;
	}

	public static class AnalyticsViewEvent {
		public AnalyticsInfo event;
		public String baseArticleId;
	}

	public class CalcPageResultData {
		public List<AnalyticsViewEvent> analyticsViewEvents = new ArrayList<AnalyticsViewEvent>();

		public Set<String> pdfFiles = new LinkedHashSet<String>();
		public List<LoadPicture> pictures = new ArrayList<LoadPicture>();
		public List<ExternalManagers.FetchRequest> fetchRequests = new ArrayList<ExternalManagers.FetchRequest>();
		public List<LoadAd> ads = new ArrayList<LoadAd>();

		public String sku;
		public boolean hasFieldClearOnOpen;

		public SiblingPages siblingPages;

		public Map<String, Boolean> collections;
		public TaskRunMode collectionsRunMode;
		public Rect epubRect;

		/**
		 * Returns a new list with the pictures first, then each PDF file as a LoadPicture with
		 * both flags false; neither field is changed.
		 */
		public List<LoadPicture> getPicturesList() {
			List<LoadPicture> result = new ArrayList<LoadPicture>(pictures);
			for (String pdfFile : pdfFiles) {
				result.add(new LoadPicture(pdfFile, false, false));
			}
			return result;
		}

		/**
		 * Requests already present by equals are dropped, so each one is queued once.
		 */
		public void addFetchRequest(ExternalManagers.FetchRequest fr) {
			if (!fetchRequests.contains(fr)) {
				fetchRequests.add(fr);
			}
		}

		/**
		 * The map is created on first use, so collections stays null until a collection is added.
		 * The first force value for a uid wins; repeated uids only raise collectionsRunMode
		 * through TaskRunMode.max.
		 */
		public void addCollection(String uid, boolean force, TaskRunMode runMode) {
			if(collections == null) {
				collections = new LinkedHashMap<String, Boolean>();
			}
			if(!collections.containsKey(uid)) {
				collections.put(uid, force);
			}
			collectionsRunMode = TaskRunMode.max(collectionsRunMode, runMode);
		}
	}


	/**
	 * Lays out pop pages in a fixed order, narrowing free for each visible docked one, then gives
	 * the main page whatever remains.
	 */
	public void calcNormalPage() {
		// Reset before any page of this layout is built.
		Cart.getInstance().areCreditCardFieldsVisible = false;
		page = mainStackItem.page.makeCopy();
		page.top = 0;
		page.left = 0;

		if(mHtmlLink != null) {
			page.panel.setUrl(mHtmlLink);
		}

		// source keeps the free area from before any pop page narrows it; draggable left and right
		// panels span its full height.
		Rect source = new Rect(free);
		mOrderedPopPages = new ArrayList<StackItem>();
		// pop page types: 3 top, 4 bottom, 5 left, 6 right; docked (floating 0) pages go first
		addPopPagesToList(3, true);
		addPopPagesToList(4, true);
		addPopPagesToList(5, true);
		addPopPagesToList(6, true);
		addPopPagesToList(5, false);
		addPopPagesToList(6, false);
		addPopPagesToList(3, false);
		addPopPagesToList(4, false);

		for(StackItem pageItem : mOrderedPopPages) {

			Page popPage = pageItem.page;
			// Hidden docked pages are skipped and claim no space; hidden non-docked pages are
			// still built.
			if(popPage.floating == 0 && !pageItem.visible) {
				continue;
			}

			Rect popRect = null;
			// These write to the stack item's own page, not a copy, so the computed size stays
			// there; widthPercents 0.25 on a 1080 screen gives 270.
			if(popPage.widthType == 1) {
				popPage.width = (int)(popPage.widthPercents * width);
			}
			if(popPage.heightType == 1) {
				popPage.height = (int)(popPage.heightPercents * height);
			}

			// floating: 0 docked, 1 over the whole screen, 3 draggable
			switch(popPage.type) {
			case Page.TYPE_POP_TOP:
				if(popPage.floating == 1) {
					popRect = new Rect(0, 0, width, popPage.height);
				} else {
					popRect = new Rect(free.left, free.top, free.right,
							free.top + popPage.height);
				}
				break;
			case Page.TYPE_POP_LEFT:
				if(popPage.floating == 1) {
					popRect = new Rect(0, 0, popPage.width, height);
				} else {
					// With free at (0,-40,1080,1920) and width 270 this gives (0,-40,270,1920),
					// and a docked panel moves free.left to 270.
					popRect = new Rect(free.left, free.top, free.left
							+ popPage.width, free.bottom);
					if(popPage.floating == 0) {
						free.left += popRect.width();
					} else if(popPage.floating == 3) {
						// Draggable side panels take the pre-docking height rather than the height
						// still free.
						popRect.top = source.top;
						popRect.bottom = source.bottom;
						if(pageItem.visible) {
							startDragX = popPage.width;
						}
					}
				}
				break;
			case Page.TYPE_POP_RIGHT:
				if(popPage.floating == 1) {
					popRect = new Rect(width - popPage.width, 0, width, height);
				} else {
					popRect = new Rect(free.right - popPage.width, free.top,
							free.right, free.bottom);
					if(popPage.floating == 0) {
						free.right -= popRect.width();
					} else if(popPage.floating == 3) {
						popRect.top = source.top;
						popRect.bottom = source.bottom;
						if(pageItem.visible) {
							startDragX = -popPage.width;
						}
					}
				}
				break;
			// Type 4 and any unknown type are laid out as a bottom panel.
			case 4:
			default:
				if(popPage.floating == 1) {
					popRect = new Rect(0, height - popPage.height, width,
							height);
				} else {
					popRect = new Rect(free.left,
							free.bottom - popPage.height, free.right, free.bottom);
				}
				break;
			}

			// Final position and size go onto a fresh copy, and that copy is what gets built.
			popPage = popPage.makeCopy();
			popPage.width = popRect.width();
			popPage.height = popRect.height();
			popPage.left = popRect.left;
			popPage.top = popRect.top;

			buildPage(popPage, pageItem);

			// Top and bottom panels set their top and narrow free only after buildPage, using
			// popPage.height as it stands then; left and right panels narrowed free before
			// building.
			if(popPage.type == Page.TYPE_POP_TOP) {
				if(popPage.floating == 1) {
					popPage.top = 0;
				} else {
					popPage.top = free.top;
					if(popPage.floating == 0)
						free.top += popPage.height;
					else if(popPage.floating == 3) {
						if(pageItem.visible) {
							startDragY = popPage.height;
						}
					}
				}
			} else if(popPage.type == Page.TYPE_POP_BOTTOM) {
				if(popPage.floating == 1) {
					popPage.top = height - popPage.height;
				} else {
					popPage.top = free.bottom - popPage.height;
					if(popPage.floating == 0)
						free.bottom -= popPage.height;
					else if(popPage.floating == 3) {
						if(pageItem.visible) {
							startDragY = -popPage.height;
						}
					}
				}
			}

			PageUITree popTree = new PageUITree(this, popPage, pageItem);
			popTree.startProcess();

			pops.add(popTree);
		}

		// The main page takes the remaining free rectangle; a 1080x1920 screen with a 40 status
		// bar and a docked 270 left panel gives left 270, top -40, width 810, height 1960.
		page.left = free.left;
		page.top = free.top;
		page.width = free.width();
		page.height = free.height();


		buildPage(page, mainStackItem);
		initSiblingPages();

		main = new PageUITree(this, page, mainStackItem);
		main.startProcess();
	}

	/**
	 * Runs only after the main page is built, so it sees the final page bounds.
	 */
	private void initSiblingPages() {
		resultData.siblingPages = SiblingPages.create(model, mainStackItem,
				page, 15, 1);
	}

	/**
	 * Appends pop pages of one type, keeping their stack order: docked ones when floatingNone is
	 * true, all others when false. A null stack adds nothing.
	 */
	private void addPopPagesToList(int type, boolean floatingNone) {
		List<StackItem> stack = mainStackItem.getPopStack(type, false);
		if (stack != null) {
			for (StackItem item : stack) {
				if (floatingNone && item.page.floating == 0) {
					mOrderedPopPages.add(item);
				} else if (!floatingNone && item.page.floating != 0) {
					mOrderedPopPages.add(item);
				}
			}
		}
	}

	/**
	 * Combo boxes take the touch area's width and widthType 1 a fraction of screen width; both
	 * sizes are then capped at the screen before positioning.
	 */
	public void calcDialogPage() {
		Cart.getInstance().areCreditCardFieldsVisible = false;
		page = mainStackItem.page.makeCopy();
		page.gravity = Gravity.LEFT | Gravity.TOP;

		if (page.isComboBox) {
			page.width = mainStackItem.touchArea.width();
		} else if (page.widthType == 1) {
			page.width = (int) (page.widthPercents * width);
		}

		page.width = Math.min(page.width, width);

		if (page.heightType == 1) {
			page.height = (int) (page.heightPercents * height);
		} else if (page.heightType == 2) {
			if (page.position == 8) {
				page.height = height - mainStackItem.touchArea.bottom;
			} else if (page.position == 7) {
				page.height = mainStackItem.touchArea.top;
			} else {
				page.height = height;
			}
		}

		page.height = Math.min(page.height, height);

		calcDialogPosition(page);

		buildPage(page, mainStackItem);

		main = new PageUITree(this, page, mainStackItem);
		main.startProcess();
	}

	/**
	 * Positions 0 and 2 to 6 return early and skip clamping; the others are clamped into the
	 * screen at the end. Positions 7, 8, 10 and 11 also set pageRect with only one span filled,
	 * the other left at zero.
	 */
	public void calcDialogPosition(Page page) {
		Rect parent = mainStackItem.touchArea;
		switch (page.position) {
		case 0:
			page.gravity = Gravity.CENTER;
			return;
		case 1:
			// Centres on the touch area; an area at left 100 and width 200 with a page width of
			// 100 gives left 150.
			page.left = parent.left + parent.width() / 2 - page.width / 2;
			page.top = parent.top + parent.height() / 2 - page.height / 2;
			break;
		case 2:
			page.left = 0;
			page.top = free.top;
			return;
		case 3:
			page.left = 0;
			page.top = free.top;
			page.gravity = Gravity.RIGHT | Gravity.TOP;
			return;
		case 4:
			page.top = 0;
			page.left = 0;
			page.gravity = Gravity.LEFT | Gravity.BOTTOM;
			return;
		case 5:
			page.top = 0;
			page.left = 0;
			page.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			return;
		case 6:
			return;
		case 7:
			page.left = parent.left + parent.width() / 2 - page.width / 2;
			// Placed above the touch area and pushed down to 0 if it would leave the screen; a top
			// of 150 with height 300 gives 0.
			int ytop = parent.top - page.height;
			ytop = Math.max(ytop, 0);
			pageRect = new Rect(0, ytop, 0, ytop + page.height);
			break;
		case 8:
			page.left = parent.left + parent.width() / 2 - page.width / 2;
			int ybottom = parent.bottom;
			// Placed below the touch area, but lifted so the page ends at the screen bottom.
			ybottom = Math.min(ybottom, height - page.height);
			pageRect = new Rect(0, ybottom, 0, ybottom + page.height);
			break;
		case 9:
			page.left = parent.left;
			page.top = parent.top;
			page.width = parent.width();
			page.height = parent.height();
			break;
		case 10:
			int xleft = parent.left - page.width;
			pageRect = new Rect(xleft, 0, xleft + page.width, 0);
			page.top = parent.top + parent.height() / 2 - page.height / 2;
			break;
		case 11:
			int xright = parent.right;
			pageRect = new Rect(xright, 0, xright + page.width, 0);
			page.top = parent.top + parent.height() / 2 - page.height / 2;
			break;
		default:
			break;
		}

		// max is applied before min, so a page wider than the screen ends with a negative left,
		// and the same holds for height and top.
		page.left = Math.max(0, page.left);
		page.left = Math.min(width - page.width, page.left);
		page.top = Math.max(0, page.top);
		page.top = Math.min(height - page.height, page.top);
	}

	/**
	 * Applies the same rectangle rules as calcNormalPage to a single pop page but leaves free
	 * unchanged.
	 */
	public void calcPopPage(StackItem pageItem, Page pageRef) {
		page = pageItem.page.makeCopy();
		Rect popRect = null;
		if (page.widthType == 1) {
			page.width = (int) (page.widthPercents * width);
		}
		if (page.heightType == 1) {
			page.height = (int) (page.heightPercents * height);
		}
		if (page.type == Page.TYPE_POP_LEFT) {
			if (page.floating == 1) {
				popRect = new Rect(0, 0, page.width, height);
			} else {
				popRect = new Rect(free.left, free.top, free.left + page.width,
						free.bottom);
			}
		} else if (page.type == Page.TYPE_POP_TOP) {
			if (page.floating == 1) {
				popRect = new Rect(0, 0, width, page.height);
			} else {
				popRect = new Rect(free.left, free.top, free.right,
						free.top + page.height);
			}
		} else if (page.type == Page.TYPE_POP_RIGHT) {
			if (page.floating == 1) {
				popRect = new Rect(width - page.width, 0, width, height);
			} else {
				popRect = new Rect(free.right - page.width, free.top,
						free.right, free.bottom);
			}
		} else if (page.floating == 1) {
			popRect = new Rect(0, height - page.height, width, height);
		} else {
			popRect = new Rect(free.left, free.bottom - page.height, free.right,
					free.bottom);
		}
		page.width = popRect.width();
		page.height = popRect.height();
		page.left = popRect.left;
		page.top = popRect.top;

		buildPage(page, pageItem);
		main = new PageUITree(this, page, pageItem);
		main.startProcess();
	}

	/**
	 * Rebuilds a pop page at exactly pageRef's bounds, with no size rules applied.
	 */
	public void recalcPopPage(StackItem pageItem, Page pageRef) {
		page = pageItem.page.makeCopy();

		page.left = pageRef.left;
		page.top = pageRef.top;
		page.width = pageRef.width;
		page.height = pageRef.height;

		buildPage(page, pageItem);
		main = new PageUITree(this, page, pageItem);
		main.startProcess();
	}

	/**
	 * Reuses pageRef's bounds and gravity, but for heightType 2 recomputes the height from the
	 * touch area as calcDialogPage does; siblings are rebuilt only when asked.
	 */
	public void recalcMainPage(Page pageRef, boolean recalculateSiblings) {
		page = mainStackItem.page.makeCopy();

		if(mHtmlLink != null) {
			page.panel.setUrl(mHtmlLink);
		}

		page.left = pageRef.left;
		page.top = pageRef.top;
		page.width = pageRef.width;
		page.height = pageRef.height;
		page.gravity = pageRef.gravity;

		if (page.heightType == 2) {
			if (page.position == 8) {
				page.height = height - mainStackItem.touchArea.bottom;
			} else if (page.position == 7) {
				page.height = mainStackItem.touchArea.top;
			} else {
				page.height = height;
			}
		}

		buildPage(page, mainStackItem);
		if(recalculateSiblings) {
			initSiblingPages();
		}
		main = new PageUITree(this, page, mainStackItem);
		main.startProcess();
	}

	/**
	 * Only the PageBuilder constructor is invoked; the object itself is not kept.
	 */
	private void buildPage(Page page, StackItem item) {
		new PageBuilder(this, page, item);
	}



}
