/*
 * Shows one BookPage as a scrolling list of items and turns keys, menu commands and pointer input
 * into page movement. setPage installs the page and its item list, and it must run before keys,
 * commands or pointer events arrive, since those paths dereference page without a check.
 * paintContent walks the items from the page's start index and hands each visible one to
 * paintItem, which draws it by itemType, shifted by the drag remainder pageOffset and the bounce
 * offset scrollOffset. handleKey forwards directional keys to the page and then calls
 * applyItemState, which sets the static active state of list, option and input items. Pointer
 * handlers hit-test items on press, turn drags into repeated UP or DOWN key steps, and on release
 * pick a swipe, item select or tap-zone action. Each isScrollable call advances the long-tap
 * timer, double-tap window, caret blink and bounce animation.
 */
package app.reader;

import app.dialog.DialogHelper;
import app.book.BookPage;
import app.book.PageManager;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.OptionItem;
import app.reader2.SelectListItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.store.UrlUtil;
import app.ui2.ReaderScreen;
import app.ui2.ScrollIndicator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import midlet.MkBookApp;

/**
 * 书籍阅读视图
 */
public final class BookView extends Widget {

	/**
	 * Item list of the current page, replaced by setPage. It stays null until then, which makes
	 * handleKey return at once.
	 */
	private ItemList items;
	/**
	 * Row buffer built for the view's height. It is re-initialised each time a new page is set.
	 */
	private FrameBuffer painter;

	/**
	 * scroll step of page
	 */
	private int rowHeight;
	/**
	 * Cleared at the start of each paint and set again after a drag moves the offset.
	 */
	private boolean dirty;

	/* blink counter for the focused input field */
	private int animTick;
	public boolean active;

	/* snap-back bounce */
	private int scrollOffset;
	/**
	 * Bounce offsets replayed one per tick after snap-back finishes. They are filled by the
	 * constructor.
	 */
	private int[] scrollSteps;
	private int stepIndex;
	/**
	 * While true, each tick moves scrollOffset toward zero by scrollSpeed.
	 */
	private boolean scrolling;
	private int scrollSpeed;
	/**
	 * While true, each tick copies the next scrollSteps entry into scrollOffset until the array is
	 * used up.
	 */
	private boolean stepping;

	/* pending double-tap detection */
	private boolean awaitingSecondTap;
	/**
	 * Counts ticks while a first tap waits for its partner. The wait ends at 3.
	 */
	private int tapTicks;

	/* pen down/up */
	private int pressX;
	/**
	 * Pointer-down position. Release compares against it for swipes and tap zones, and drag
	 * compares against it for slop checks.
	 */
	private int pressY;
	/**
	 * True only when the press landed on the scroll indicator and the bar has a height. Drags then
	 * scroll proportionally instead of following the finger.
	 */
	private boolean dragging;
	/**
	 * Reference y for the drag delta. It moves to the pointer after every applied drag step, so
	 * offsets add up in increments.
	 */
	private int dragStartY;
	private int lastX;
	/**
	 * Press time, used to reject taps held 400 ms or longer.
	 */
	private long pressTime;
	/**
	 * Armed on a content press. Release then checks horizontal travel for a page turn.
	 */
	private boolean pendingSwipe;
	private int swipeSlop;
	/**
	 * Horizontal travel a release must reach to count as a swipe.
	 */
	private int halfWidth;
	private int tapSlop;
	/**
	 * Set when a press lands on an actionable item. Release then replays FIRE, unless movement or
	 * a long hold cleared it first.
	 */
	private boolean targetMatched;

	public final void setDirty(boolean b) {
		dirty = b;
	}

	/**
	 * Places the widget at x 0 and the given top. It sizes the row buffer and the slop distances
	 * from the configured fonts.
	 */
	public BookView(int mode, int style, int top, int width, int height, boolean isActive, boolean wrapMode) {

		super(0, top, width, height);
		// One row is lineHeight plus lineGap. Drag code uses the same sum to convert offset into
		// key steps.
		rowHeight = AppConfig.lineHeight + AppConfig.lineGap;
		active = false;
		// The loop fills every slot but the last with alternating -1 and 1, then the last slot is
		// 0. With length 3 this gives [-1, 1, 0], a one-pixel wobble that settles at zero.
		scrollSteps = new int[3];
		for (int i = 0; i < scrollSteps.length - 1; i++) {
			if (i % 2 == 0) {
				scrollSteps[i] = -1;
			} else {
				scrollSteps[i] = 1;
			}
		}
		scrollSteps[scrollSteps.length - 1] = 0;
		// Row count for the buffer comes from DialogHelper.divideCeil of the view height and one
		// row's height.
		int pageRows = DialogHelper.divideCeil(this.height, rowHeight);

		painter = new FrameBuffer(this, pageRows, rowHeight, this.width, this.height, true);

		// With a width of 240, a swipe needs 120 pixels of horizontal travel.
		halfWidth = width / 2;
		swipeSlop = AppConfig.smallFont.getHeight();
		tapSlop = AppConfig.smallFont.getHeight();
	}

	/**
	 * Current page. paintContent checks it for null, but the key and pointer handlers do not.
	 */
	public BookPage page;
	/* delta of dragging panel */
	public int pageOffset;

	/**
	 * Takes the page's item list, re-initialises the buffer, and syncs the scrollbar with the
	 * current drag offset.
	 */
	public final void setPage(BookPage p) {
		page = p;
		items = null;
		items = page.getItems();
		if (painter != null) {
			painter.init();
		}
		page.updateScrollbar(height, pageOffset);
	}

	/**
	 * Clears the refresh flag, fills the background, copies the buffer, then paints the visible
	 * focusable items. It ends by resetting the clip to the full screen.
	 */
	protected final void paintContent(Graphics g) {
		try {
			AppConfig.isRefreshing = false;
			int itemIndex;

			boolean hidden = !(MkBookApp.controller.isReady()) || !(MkBookApp.controller.isReading());
			// While the controller is not ready or a menu is open, painting is skipped unless
			// forcePaint is set.
			if (hidden && !AppConfig.forcePaint) {
				return;
			}
			// In layout mode 1 while reading, this paint uses up the forcePaint request, so a
			// forced paint happens once.
			if (AppConfig.layoutMode == 1 && MkBookApp.controller.isReading()) {
				AppConfig.forcePaint = false;
			}
			dirty = false;
			/* fill the background and copy the buffer to screen */
			try {
				g.setColor(AppConfig.backgroundColor);
				// The fill starts at (-x, -y) and uses the full screen size. This is the same
				// rectangle the clip is reset to at the end.
				g.fillRect(-x, -y, ScreenManager.screenWidth, ScreenManager.screenHeight);
				FrameBuffer.fillClipped(g, 0, height + y, width, height, x, y);

				if (page != null) {
					itemIndex = page.startIndex;
					g.setFont(AppConfig.font);
					// Non-focusable items are skipped without painting. A focusable item is drawn
					// at item.x, item.y - scrollPos while it is laid out (x not -1) and its y
					// minus textAreaHeight is at or above scrollPos. The first one that fails ends
					// the loop.
					while (items != null && (itemIndex < items.size())) {
						MenuItem item = (MenuItem) items.elementAt(itemIndex);
						if (item.focusable) {
							if (item.x != -1 && ((item.y - AppConfig.textAreaHeight) <= page.scrollPos)) {
								paintItem(g, item, page.currentIndex == itemIndex, null, pageOffset,
										item.x, item.y - page.scrollPos);
							} else {
								break;
							}
							itemIndex++;
						} else {
							itemIndex++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			g.setClip(-x, -y, ScreenManager.screenWidth, ScreenManager.screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps run in order: select-list cursor, input-key handling, pause check, directional
	 * dispatch, then item state sync. Drag code passes usePageOffset as true, and key and tap
	 * paths pass false.
	 */
	public final void handleKey(int action, int keyCode, boolean usePageOffset) {
		try {
			if (items == null || items.size() == 0) return;
			// While a select list is active and the focused item is one (type 5), the list
			// consumes the action if it can move its cursor.
			if (SelectListItem.getActive()) {
				MenuItem item = (MenuItem) items.elementAt(page.currentIndex);
				if (item.itemType == 5) {
					SelectListItem selectList = (SelectListItem) item;
					if (selectList.moveCursor(action)) {
						return;
					}
				}
			}

			if (page.handleInputKey(action, keyCode)) {
				// A link-tap key is forwarded to onTap unless it equals leftSoftKeyCode, in which
				// case normal handling continues.
				if (action != AppConfig.leftSoftKeyCode) {
					page.onTap(action, keyCode, page.startIndex);
					return;
				}
			}
			// Pause blocks only the directional dispatch. List and input keys above are still
			// served.
			if (AppConfig.isPaused) {
				return;
			}
			BookPage currentPage = page;

			currentPage.resetPageTurns(0);

			// LEFT goes to scrollBy and RIGHT to processScroll. UP and DOWN move the focus, and
			// FIRE activates the focused item. Other actions only reach the state sync.
			switch (action) {
				case Canvas.LEFT: {
					currentPage.scrollBy(action, height, pageOffset);
				}
				break;
				case Canvas.UP: {
					currentPage.moveUp(usePageOffset, height, pageOffset);
				}
				break;
				case Canvas.FIRE: {
					currentPage.onTap(action, keyCode, currentPage.startIndex);
				}
				break;
				case Canvas.RIGHT: {
					currentPage.processScroll(action, height, pageOffset);
				}
				break;
				case Canvas.DOWN: {
					currentPage.moveDown(usePageOffset, height, pageOffset);
				}
				break;
			}
			// Runs after every dispatched action, so the static list, option and input state
			// follows the new focus index.
			applyItemState(action, currentPage.currentIndex, items);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts on the PageManager's current page, not the field. For each command it scrolls, pages
	 * forward, pages back or follows a link.
	 */
	public final void onCommand(int command) {
		PageManager manager = PageManager.getInstance();
		BookPage page = manager.getCurrentPage();
		switch (command) {
			case 1162: {
				page.scrollBy(AppConfig.keyLeft, height, pageOffset);
			}
			break;

			case 1161: {
				// On a book URL, the first link item whose text equals either literal is opened.
				// On other pages the command scrolls with keyRight instead.
				String nodeKey = page.getNodeKey();
				if (UrlUtil.isBookUrl(nodeKey)) {
					String nextText = "\u4E0B\u9875";
					String nextAlt = "\u4E0B\u4E00\u9875";
					ItemList itemList = page.getItems();
					int size = itemList.size();
					for (int i = 0; i < size; i++) {
						MenuItem item = (MenuItem) itemList.elementAt(i);
						if (item.itemType == 2) {
							LinkItem link = (LinkItem) item;
							if (link.text.equals(nextText) || (link.text.equals(nextAlt))) {
								manager.openUrl(link.url, false);
								break;
							}
						}
					}
				} else {
					page.processScroll(AppConfig.keyRight, height, pageOffset);
				}
			}
			break;

			case 1164: {
				// Moving forward or backward is followed by a scrollbar update using the current
				// drag offset.
				page.scrollForward(height);
				page.updateScrollbar(height, pageOffset);
			}
			break;

			case 1165: {
				page.scrollBackward();
				page.updateScrollbar(height, pageOffset);
			}
			break;
		}
	}

	/**
	 * itemIndex must be a valid position in container. Type 4 items turn input editing on, and any
	 * other type turns it off and hides the cursor.
	 */
	public static void applyItemState(int action, int itemIndex, ItemList container) {
		MenuItem item = (MenuItem) container.elementAt(itemIndex);
		if (item.itemType == 4) {
			InputField.setEditing(true);
		} else {
			InputField.setEditing(false);
			MkBookApp.controller.hideCursor();
		}

		int total = container.size();
		if (total > 0) {
			MenuItem curItem = (MenuItem) container.elementAt(itemIndex);
			if (curItem.itemType == 5) {
				SelectListItem selectList = (SelectListItem) curItem;
				selectList.scrollable = true;
				SelectListItem.setActive(true);
				// Entering a list with DOWN or RIGHT starts at its first entry, UP or LEFT at its
				// last. Leaving resets the index to -1.
				if (action == Canvas.DOWN || action == Canvas.RIGHT) {
					SelectListItem.navIndex = 0;
				} else if (action == Canvas.UP || action == Canvas.LEFT) {
					SelectListItem.navIndex = selectList.items.length - 1;
				}
			} else {
				SelectListItem.navIndex = -1;
				SelectListItem.setActive(false);
			}
			// Option items (type 17) follow the same entry rule as select lists, using
			// defaultIndex instead of navIndex.
			if (curItem.itemType == 17) {
				OptionItem optionItem = (OptionItem) curItem;
				OptionItem.setActive(true);
				if (action == Canvas.DOWN || action == Canvas.RIGHT) {
					OptionItem.defaultIndex = 0;
				} else if (action == Canvas.UP || action == Canvas.LEFT) {
					OptionItem.defaultIndex = optionItem.options.length - 1;
				}
			} else {
				OptionItem.defaultIndex = -1;
				OptionItem.setActive(false);
			}
		}
	}

	/**
	 * Starts the bounce only when there is an offset to return from, at 14 pixels per tick.
	 */
	public final void startSnapBack() {
		if (scrollOffset != 0) {
			scrolling = true;
			scrollSpeed = 14;
		}
	}

	/**
	 * Sets the offset to the last step value, 0, then restarts the step sequence from the first
	 * entry.
	 */
	private void finishScroll() {
		if (stepIndex < scrollSteps.length) {
			stepIndex = scrollSteps.length - 1;
			scrollOffset = scrollSteps[stepIndex];
			ReaderScreen.debugMode = true;
		}
		stepIndex = 0;
		stepping = true;
	}

	/**
	 * Always returns false. Its work is the per-tick bookkeeping for long taps, double taps, caret
	 * blink and the bounce.
	 */
	public final boolean isScrollable() {
		/* holding still on a long-tap target cancels the tap after 800 ms */
		if (longTapTarget) {
			// A hold counts as still when no move was recorded (-1) or the pointer stayed within 5
			// pixels on both axes. Every third still tick (holdCount 0, 1, 2) checks elapsed time,
			// and after 800 ms the pending select is dropped.
			if ((moveX == -1 && moveY == -1)
					|| ((moveX - downX) < 6 && (moveX - downX) > -6
					&& (moveY - downY) < 6 && (moveY - downY) > -6)) {
				if (holdCount < 2) {
					holdCount++;
				} else {
					holdCount = 0;
					if (System.currentTimeMillis() - longTapStart > 800L) {
						clearTouch();
						targetMatched = false;
					}
				}
			} else {
				// Moving away clears only the long-tap tracking. targetMatched is cleared
				// separately by the drag threshold.
				clearTouch();
			}
		}

		if (awaitingSecondTap) {
			tapTicks++;
			if (tapTicks == 3) {
				tapTicks = 0;
				awaitingSecondTap = false;
			}
		}

		try {
			if (InputField.getEditing() && MkBookApp.controller.isReading()) {
				// animTick cycles 0 to 4, and paintItem shows the caret when animTick % 4 is 0.
				// That is ticks 0 and 4, two of every five.
				animTick++;
				if (animTick == 5) {
					animTick = 0;
				}
				ReaderScreen.debugMode = true;
			}

			// Example at speed 14: an offset of 30 goes to 16, then 2, then -12. At -12 it clamps
			// to 0 and the step sequence begins.
			if (scrolling) {
				if (scrollOffset > 0) {
					scrollOffset -= scrollSpeed;
					if (scrollOffset <= 0) {
						scrolling = false;
						scrollOffset = 0;
						finishScroll();
					}
				} else {
					scrollOffset += scrollSpeed;
					if (scrollOffset >= 0) {
						scrolling = false;
						scrollOffset = 0;
						finishScroll();
					}
				}
				ReaderScreen.debugMode = true;
			}

			if (stepping) {
				if (stepIndex < scrollSteps.length) {
					scrollOffset = scrollSteps[stepIndex];
					stepIndex++;
					ReaderScreen.debugMode = true;
				} else {
					stepping = false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Resets all long-tap tracking to its idle values, with -1 marking no position.
	 */
	private void clearTouch() {
		longTapTarget = false;
		downX = -1;
		downY = -1;
		moveX = -1;
		moveY = -1;
		holdCount = 0;
	}

	/**
	 * Ignored until the controller is ready. A press on the scroll indicator starts a proportional
	 * drag and skips item hit-testing.
	 */
	public final void onPointerPressed(int px, int py) {
		if (!(MkBookApp.controller.isReady())) {
			return;
		}
		pressed = true;
		MkBookApp.controller.clearButtonSelection(-1);
		pressY = py;
		pressX = px;
		ScrollIndicator scrollBar = MkBookApp.controller.getIndicator();
		// The indicator rectangle is widened by 4 pixels on the left and top. The pointer is made
		// relative by subtracting the widget origin.
		if (DialogHelper.isPointInRect(scrollBar.x - 4, scrollBar.top - 4, scrollBar.getWidth() + 4, scrollBar.barHeight + 4, px - x, py - y)) {
			if (scrollBar.barHeight != 0) {
				dragging = true;
				dragStartY = py;
				lastX = px;
				return;
			}
		}
		dragging = false;
		pendingSwipe = true;
		pendingTap = true;

		MenuItem item;
		int itemHeight;
		/* find the item under the pointer */
		int itemIdx = page.startIndex;
		targetMatched = false;
		int startY;
		/* finger position to scrolled text area */
		startY = page.scrollPos;

		if (AppConfig.layoutMode == 0) {
			startY -= AppConfig.textTop;
		}
		// Items are scanned from the page's first index.
		// The scan stops at the first focusable item not yet laid out within view, matching the
		// paint loop.
		while (!targetMatched && (itemIdx < items.size())) {
			item = (MenuItem) items.elementAt(itemIdx);
			if (item.focusable) {
				if (item.x != -1 && ((item.y - AppConfig.textAreaHeight) <= page.scrollPos)) {
					itemHeight = item.narrow().measureHeight(rowHeight);
					// Link types add their line indent. Type 10 spans the full line width and
					// starts long-tap timing. Types 5 and 17 also pick the entry row under the
					// pointer.
					switch (item.itemType) {
						case 2:
						case 6:
						case 18:
							LinkItem linkItem = (LinkItem) item;
							if (DialogHelper.isPointInRect(item.x + linkItem.lineIndent, item.y - startY + pageOffset, item.width, itemHeight, px, py)) {
								page.currentIndex = itemIdx;
								targetMatched = true;
							}
							break;
						case 4:
							if (DialogHelper.isPointInRect(item.x, item.y - startY + pageOffset, item.width, itemHeight, px, py)) {
								targetMatched = true;
								page.currentIndex = itemIdx;
							}
							break;
						case 5:
							if (DialogHelper.isPointInRect(item.x, item.y - startY + pageOffset, item.width, itemHeight, px, py)) {
								SelectListItem selectList = (SelectListItem) item;
								targetMatched = true;
								page.currentIndex = itemIdx;
								SelectListItem.setActive(true);
								// Entry rows sit rowHeight apart, 4 pixels below the item top, as
								// wide as the text plus arrow plus 6. When rows overlap, the last
								// matching row wins.
								int top = selectList.y - page.scrollPos;
								for (int i = 0; i < selectList.items.length; i++) {
									if (DialogHelper.isPointInRect(0,
											top + i * rowHeight + 4 + pageOffset,
											AppConfig.font.stringWidth(selectList.items[i][0]) + SkinManager.arrowImage1.getWidth() + 6,
											AppConfig.lineHeight,
											px - x, py - y)) {
										SelectListItem.navIndex = i;
									}
								}
							}
							break;
						case 10:
							if (DialogHelper.isPointInRect(item.x, item.y - startY + pageOffset, AppConfig.lineWidth, itemHeight, px, py)) {
								targetMatched = true;
								longTapTarget = true;
								longTapStart = System.currentTimeMillis();
								downX = px;
								downY = py;
								page.currentIndex = itemIdx;
							}
							break;
						case 17:
							if (DialogHelper.isPointInRect(item.x, item.y - startY + pageOffset, item.width, itemHeight, px, py)) {
								OptionItem optionItem = (OptionItem) item;
								targetMatched = true;
								page.currentIndex = itemIdx;
								OptionItem.setActive(true);
								int top = optionItem.y - page.scrollPos;
								for (int i = 0; i < optionItem.options.length; i++) {
									if (DialogHelper.isPointInRect(0,
											top + i * rowHeight + 4 + pageOffset,
											AppConfig.font.stringWidth(optionItem.options[i][0]) + SkinManager.arrowImage1.getWidth() + 6,
											AppConfig.lineHeight,
											px - x, py - y)) {
										OptionItem.defaultIndex = i;
									}
								}
							}
							break;
						default:
							break;
					}
				} else { /* no targets under tapping position */
					break;
				}
				itemIdx++;
			} else {
				itemIdx++;
			}
		}

		// The drag reference and press time are recorded for content presses whether or not an
		// item matched.
		dragStartY = py;
		lastX = px;
		pressTime = System.currentTimeMillis();
	}

	/**
	 * Scroll-indicator drags scale movement to content height. Content drags follow the finger.
	 * Both turn whole rows of offset into UP or DOWN key steps and keep the remainder.
	 */
	public final void onPointerDragged(int px, int py) {
		if (!(MkBookApp.controller.isReady())) {
			return;
		}
		int borderThreshold = 10;
		if (longTapTarget) {
			moveX = px;
			moveY = py;
		}

		// A drag with no recorded press gets its reference set to the widget's bottom edge.
		if (!pressed) {
			pressed = true;
			dragStartY = y + height;
		}
		dragAccum -= lastX - px;
		lastX = px;
		ScrollIndicator scrollBar = MkBookApp.controller.getIndicator();
		if (dragging) {
			// Dragging toward the end while already at the last screen pins the bar to the bottom.
			// Dragging toward the start at the top discards the offset.
			if (py - dragStartY > 0 && page.scrollPos + height >= page.getTotalHeight()) {
				pageOffset = 0;
				page.updateScrollbar(height, pageOffset);
				scrollBar.top = scrollBar.getHeight() - scrollBar.barHeight;
				return;
			}
			if ((py - dragStartY < 0 && page.scrollPos <= page.getViewHeight()) || page.startIndex < 0) {
				pageOffset = 0;
				page.updateScrollbar(height, pageOffset);
				return;
			}

			int dragDelta = (dragStartY - py);
			// Scaled by content range over track length. Example: total 2000, view 0, height 300,
			// bar 60 gives range 1700 and track 240. A 24-pixel upward drag adds 24*1700/240 =
			// 170. With a 22-pixel row that is 7 UP steps and a remainder of 16.
			pageOffset += (dragDelta * (page.getTotalHeight() - page.getViewHeight() - height)) / (height - scrollBar.barHeight);
			if (pageOffset >= AppConfig.lineGap + AppConfig.lineHeight) {
				int steps = (pageOffset / (AppConfig.lineGap + AppConfig.lineHeight));
				for (int i = 0; i < steps; i++) {
					handleKey(Canvas.UP, AppConfig.keyUp, true);
				}
				// Java's % keeps the sign, so an offset of -50 leaves -6 after two DOWN steps.
				pageOffset %= (AppConfig.lineGap + AppConfig.lineHeight);
			} else if (pageOffset <= -AppConfig.lineGap - AppConfig.lineHeight) {
				int steps = (-pageOffset / (AppConfig.lineGap + AppConfig.lineHeight));
				for (int i = 0; i < steps; i++) {
					handleKey(Canvas.DOWN, AppConfig.keyDown, true);
				}
				pageOffset %= (AppConfig.lineGap + AppConfig.lineHeight);
			}
			dirty = true;
			// The offset is kept only while scrollPos is at least the view height and startIndex
			// is valid. Otherwise it is dropped to zero.
			if (page.scrollPos >= page.getViewHeight() && page.startIndex >= 0) {
				if (page.scrollPos + height >= page.getTotalHeight()) {
					scrollBar.top = scrollBar.getHeight() - scrollBar.barHeight;
				}
				MkBookApp.controller.requestRepaint();
				dragStartY = py;
				page.updateScrollbar(height, pageOffset);
			} else {
				pageOffset = 0;
			}
		} else {
			// Content drag: a downward finger move makes the offset positive and steps UP, which
			// is the reverse sign of the indicator path.
			int deltaY = py - pressY;
			// Only a downward move of swipeSlop cancels the pending swipe-release. An upward move
			// does not.
			if (deltaY >= swipeSlop) {
				pendingSwipe = false;
			}
			if ((deltaY > tapSlop
					|| px - pressX > tapSlop
					|| deltaY < -tapSlop
					|| px - pressX < -tapSlop)) {
				pendingTap = false;
			}
			/* a move beyond the threshold cancels the item tap */
			if ((deltaY > borderThreshold
					|| px - pressX > borderThreshold
					|| deltaY < -borderThreshold
					|| px - pressX < -borderThreshold)) {
				targetMatched = false;
			}
			if (py - dragStartY < 0 && page.scrollPos + height >= page.getTotalHeight()) {
				pageOffset = 0;
				page.updateScrollbar(height, pageOffset);
				scrollBar.top = scrollBar.getHeight() - scrollBar.barHeight;
				return;
			}
			if ((py - dragStartY > 0 && page.scrollPos <= page.getViewHeight()) || page.startIndex < 0) {
				pageOffset = 0;
				page.updateScrollbar(height, pageOffset);
				return;
			}
			pageOffset += py - dragStartY;
			if (pageOffset >= AppConfig.lineGap + AppConfig.lineHeight) {
				int steps = (pageOffset / (AppConfig.lineGap + AppConfig.lineHeight));
				for (int i = 0; i < steps; i++) {
					handleKey(Canvas.UP, AppConfig.keyUp, true);
				}
				pageOffset %= (AppConfig.lineGap + AppConfig.lineHeight);
			} else if (pageOffset <= -AppConfig.lineGap - AppConfig.lineHeight) {
				int steps = (-pageOffset / (AppConfig.lineGap + AppConfig.lineHeight));
				for (int i = 0; i < steps; i++) {
					handleKey(Canvas.DOWN, AppConfig.keyDown, true);
				}
				pageOffset %= (AppConfig.lineGap + AppConfig.lineHeight);
			}
			dirty = true;
			if (page.scrollPos >= page.getViewHeight() && page.startIndex >= 0) {
				MkBookApp.controller.requestRepaint();
				dragStartY = py;
				page.updateScrollbar(height, pageOffset);
			} else {
				pageOffset = 0;
			}
		}
	}

	/**
	 * Re-syncs the scrollbar with the page and the current drag offset.
	 */
	public final void refresh() {
		page.updateScrollbar(height, pageOffset);
	}

	/**
	 * Release runs in order: clear long-tap, check swipe, replay a matched item select, then tap
	 * zones. An item select returns before tap zones are checked.
	 */
	public final void onPointerReleased(int px) {
		if (!MkBookApp.controller.isReady()) {
			return;
		}
		if (longTapTarget) {
			clearTouch();
		}
		dragging = false;
		pressed = false;
		// Example at width 240: a press at 30 and release at 160 travel +130, at least 120, so the
		// page renders. A leftward travel of 120 or more shows the page instead.
		if (pendingSwipe) {
			if (px > pressX) {
				if (px - pressX >= halfWidth) {
					PageManager.getInstance().renderPage(MkBookApp.controller);
				}
			} else if (px - pressX <= -halfWidth) {
				PageManager.getInstance().showPage(MkBookApp.controller);
			}
			pendingSwipe = false;
		}

		// A tap on a matched item is replayed as FIRE in touch mode, so it takes the same path as
		// the select key.
		if (targetMatched) {
			targetMatched = false;
			MkBookApp.controller.setTouchMode(true);
			handleKey(Canvas.FIRE, 8, false);
			MkBookApp.controller.setTouchMode(false);
			MkBookApp.controller.requestRepaint();
			return;
		}
		/* single or double tap */
		if (pendingTap) {
			long now = System.currentTimeMillis();
			// A tap counts only if released within 400 ms without leaving tapSlop. The top
			// 4/11 of the screen scrolls one way and the bottom 4/11 the other. The band between
			// 4/11 and 7/11 arms or fires a double tap.
			if (now - pressTime < 400) {
				if (pressY < (4 * ScreenManager.screenHeight / 11)) {
					handleKey(Canvas.LEFT, AppConfig.keyLeft, false);
					pageOffset = 0;
				} else if (pressY > (7 * ScreenManager.screenHeight / 11) && pressY <= ScreenManager.screenHeight) {
					handleKey(Canvas.RIGHT, AppConfig.keyRight, false);
					pageOffset = 0;
				} else if (pressY >= (3 * ScreenManager.screenHeight / 11) && pressY <= (7 * ScreenManager.screenHeight / 11)) {
					// The first middle tap arms the wait. A second one before three ticks expire
					// fires the double-tap action.
					if (!awaitingSecondTap) {
						awaitingSecondTap = true;
					} else {
						awaitingSecondTap = false;
						MkBookApp.controller.onDoubleTap();
					}
				}
				MkBookApp.controller.requestRepaint();
			}
			pendingTap = false;
		}
	}

	/**
	 * True between press and release. A drag that arrives without it re-bases its reference.
	 */
	private boolean pressed;
	private boolean pendingTap;
	/**
	 * Running total of horizontal drag movement.
	 */
	private int dragAccum;
	/**
	 * Press position of a long-tap target, or -1 when none is tracked.
	 */
	private int downX = -1;
	private int downY = -1;
	private boolean longTapTarget;
	/**
	 * Latest drag position during a long tap, or -1 until the pointer moves.
	 */
	private int moveX = -1;
	private int moveY = -1;
	private long longTapStart;
	private int holdCount = 0;

	/**
	 * Most types draw at scrollLeft + 8 and scrollTop - scrollOffset + scrollOff. Link types
	 * rebuild the same position from their own x and y minus scrollPos.
	 */
	private void paintItem(Graphics g2d, MenuItem item, boolean focused, int[] buf, int scrollOff, int scrollLeft, int scrollTop) {
		switch (item.itemType) {
			case 1: {
				TextBlock textBlock = (TextBlock) item;
				textBlock.drawText(scrollLeft + 8, scrollTop - scrollOffset + scrollOff, textBlock.lineRanges, g2d, buf);
				break;
			}

			case 2:
			case 6:
			case 18: {
				LinkItem hyperText = (LinkItem) item;
				if (hyperText.lineRanges == null) {
					hyperText.paintText(hyperText.x + 8, hyperText.y - scrollOffset + scrollOff - page.scrollPos, null, focused, g2d);
				} else {
					hyperText.paintText(hyperText.x + 8, hyperText.y - scrollOffset + scrollOff - page.scrollPos, hyperText.lineRanges, focused, g2d);
				}
				break;
			}

			// A missing image is drawn as a grey box only in image mode 0. Anchor 20 is TOP|LEFT.
			case 3: {
				ImageItem imgItem = (ImageItem) item;
				if (imgItem.image == null) {
					if (AppConfig.imageMode == 0) {
						g2d.setColor(0xbdbdbd);
						g2d.fillRect(scrollLeft + 8, scrollTop - scrollOffset + scrollOff, imgItem.width, imgItem.height);
					}
				} else {
					if (focused) {
						g2d.drawImage(imgItem.image, scrollLeft + 8, scrollTop - scrollOffset + scrollOff, 20);
						g2d.setColor(AppConfig.focusColor);
						g2d.drawRect(scrollLeft + 8, scrollTop - scrollOffset + scrollOff, imgItem.image.getWidth(), imgItem.image.getHeight());
					} else {
						g2d.drawImage(imgItem.image, scrollLeft + 8, scrollTop - scrollOffset + scrollOff, 20);
					}
				}
				break;
			}

			case 5: {
				SelectListItem selectList = (SelectListItem) item;
				selectList.paintItems(g2d, scrollLeft, scrollTop - scrollOffset + scrollOff);
				break;
			}

			case 4: {
				InputField inputItem = (InputField) item;
				boolean caret = InputField.getEditing() && (animTick % 4 == 0);
				// Input types 3, 5 and 6 are underlined only when they have no label.
				boolean isUnderlined = ((inputItem.inputType == 3
						|| inputItem.inputType == 6
						|| inputItem.inputType == 5)
						&& inputItem.label == null);
				inputItem.paint(scrollLeft + 8, scrollTop - scrollOffset + scrollOff, focused, g2d, caret, isUnderlined, false);
				break;
			}

			case 8: {
				InputItem inputItem = (InputItem) item;
				// Marker type 4 repeats its value across the line width, 7 pixels higher. Example:
				// a line width of 220 and a value 30 pixels wide give 7 copies. Anchor 0x14 is
				// TOP|LEFT.
				int top = scrollTop - scrollOffset + scrollOff - 7;
				if (inputItem.markerType == 4) {
					g2d.setColor(AppConfig.textColor);
					int offsetWidth = AppConfig.font.stringWidth(inputItem.value);
					int iterations = AppConfig.lineWidth / offsetWidth;
					for (int i = 0; i < iterations; i++) {
						g2d.drawString(inputItem.value, scrollLeft + 8 + i * offsetWidth, top, 0x14);
					}
				}
				break;
			}
			case 9: {
				TextPage textPage = (TextPage) item;
				// Without line ranges the whole text is drawn. Otherwise drawLine uses the page's
				// visible window and ring-buffer positions.
				if (textPage.lineRanges == null) {
					textPage.drawText(scrollLeft + 8, scrollTop - scrollOffset + scrollOff, textPage.lineRanges, g2d, buf);
				} else {
					textPage.drawLine(scrollLeft + 8, scrollTop - scrollOffset + scrollOff,
							textPage.firstVisible, textPage.pageLines, textPage.ringStart, textPage.ringIndex,
							g2d, buf, 0);
				}
				break;
			}
		}
	}
}
