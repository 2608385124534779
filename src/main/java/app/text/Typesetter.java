/*
 * Lays out a list of page items as a job on a TaskQueue: setup stores the layout parameters and
 * queues this listener, and load later resets the run state and calls typesetLoop. The loop takes
 * one item per iteration, runs the forward pass until its items run out or it ends, and then
 * switches to the backward pass. Each item is sized by its type and positioned through typesetText
 * or placeItem, while type-8 markers move the cursors, open blocks or headers. The forward and
 * backward cursors are fields shared by all of these methods, and they push the laid-out height
 * into the BookPage as they go. Every yieldEvery items with a candidate, the loop may request a
 * repaint and sleeps or yields so each slice lasts at least frameDelayMs.
 */
package app.text;

import app.ui.task.LoadListener;
import app.ui.task.TaskQueue;
import app.reader.BookView;
import app.book.BookPage;
import app.book.PageManager;
import app.dialog.DialogHelper;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.reader2.ImageItem;
import app.reader2.InputField;
import app.reader2.InputItem;
import app.reader2.MenuItem;
import app.reader2.SelectListItem;
import app.reader2.TextBlock;
import app.reader2.TextPage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import midlet.MkBookApp;

/**
 * Lays out page items in two directions. A forward pass places items below one another using colX,
 * colY and maxY. A backward pass places items right to left and upward using rowX, rowY and minY,
 * where minY is the smallest top seen so far. For every placed item, x and y hold its left and
 * top, width and height its size. An item with both x and y at -1 has not been placed.
 */
public final class Typesetter implements LoadListener {

	/**
	 * When 0, remote images keep their own size and type-5 markers switch header layout on and
	 * off; in any other mode a remote image gets a 1x1 slot.
	 */
	private byte mode;
	/**
	 * Horizontal unit for type-2 indent markers and the divisor that turns lineWidth into
	 * charsPerLine.
	 */
	private int indentStep;
	/**
	 * One text row takes lineHeight + lineGap; with 20 and 4 a three-line block is 72 high.
	 */
	private int lineHeight;
	private int lineGap;

	/**
	 * Character offset where forward splitting of the first text page begins; a forward pass over
	 * a type-9 item sets it to -1.
	 */
	private int textOffset;

	/**
	 * Recomputed as lineWidth / indentStep whenever a header changes lineWidth.
	 */
	private int charsPerLine;

	/**
	 * Row count of the pageLines buffer allocated for a TextPage.
	 */
	private int maxLines;
	private Font font;

	/**
	 * Index where layout begins; resetLayout may move it back to the nearest break marker.
	 */
	private int startIndex;

	/**
	 * Direction of the current pass; the loop sets it to false once the forward items run out.
	 */
	private boolean forward;

	private ItemList items;

	/**
	 * Next item the forward pass will place; only ever incremented by the loop.
	 */
	private int forwardIndex;
	/**
	 * Next item the backward pass will place; only ever decremented by the loop, and -1 means none
	 * remain.
	 */
	private int backwardIndex;
	private int colX;
	private int colY;

	/**
	 * Bottom of the lowest item placed by the forward pass; a new row starts at maxY + lineGap.
	 */
	private int maxY;
	private int rowX;
	private int rowY;
	private int minY;

	/**
	 * Usable width; a header image narrows it, and savedWidth restores it.
	 */
	private int lineWidth;
	/**
	 * A repaint is requested when the latest item sits less than this far below view.scrollPos.
	 */
	private int flushThreshold;

	private boolean pendingSkip;

	private boolean cancelled;

	private BookPage view;

	/**
	 * Copy of startIndex as given to setup; the backward type-9 case compares backwardIndex
	 * against it.
	 */
	private int startCursor;

	/**
	 * True between the opening and closing type-3 markers of a forward block; inside it placeItem
	 * forces left alignment.
	 */
	private boolean inBlock; 
	/**
	 * Items placed inside the open forward block, type-3 markers excluded; adjustLine does nothing
	 * when it is 0.
	 */
	private int blockCount; 
	/**
	 * Index of the opening type-3 marker; adjustLine starts its search there.
	 */
	private int blockStart; 
	/**
	 * Backward counterpart of inBlock; inside it placeItem forces right alignment.
	 */
	private boolean inBackwardBlock;
	private int backwardBlockCount;
	/**
	 * Ends the forward pass before forwardIndex reaches the end of items.
	 */
	private boolean atEndForward;
	private boolean atEndBackward;
	/**
	 * Minimum length in milliseconds of a slice of yieldEvery items; the loop sleeps away what is
	 * left.
	 */
	private long frameDelayMs; 
	private int yieldEvery; 

	private TaskQueue owner;
	/**
	 * True while typesetLoop runs; reported by isTypesetting.
	 */
	private boolean typesetting;
	/**
	 * Type-5 markers alternate: when true the next one opens a header, otherwise it closes one.
	 */
	private boolean expectHeaderStart = true;
	private boolean inHeader;
	/**
	 * Added to the x of non-text items beside a left-aligned header image: the image width plus 4.
	 */
	private int headerIndent;
	/**
	 * Bottom y of the header image, or 0 while no header image has been placed.
	 */
	private int headerEnd;
	/**
	 * Full line width kept while a header narrows lineWidth.
	 */
	private int savedWidth;
	private boolean wrapEnabled;
	/**
	 * Lets the first focusable item of a run (types 2, 4, 5, 6, 18) set view.currentIndex once.
	 */
	private boolean firstPass;

	public Typesetter(TaskQueue taskQueue) {
		this.owner = taskQueue;
	}

	public final boolean isTypesetting() {
		return this.typesetting;
	}

	/**
	 * Stores the parameters and queues this listener, so layout runs later in load. With null
	 * items nothing is queued. Cursor positions are not cleared here; load clears the end flags
	 * through resetCursor, and resetLayout clears the cursors themselves.
	 */
	public final void setup(ItemList items, int colorMode, int padding, int lineWidth, int flushThreshold,
			Font font, int indentStep, int lineHeight, int lineGap, byte mode, int charsPerLine, int maxLines,
			int startIndex, int textOffset, int offsetX, int offsetY, BookPage view, boolean wrapEnabled,
			boolean forward, boolean boldArc) {
		this.firstPass = true;
		this.view = view;
		this.items = items;

		this.lineWidth = lineWidth;
		this.flushThreshold = flushThreshold;
		this.font = font;
		this.indentStep = indentStep;
		this.lineHeight = lineHeight;
		this.lineGap = lineGap;
		this.mode = mode;
		this.charsPerLine = charsPerLine;
		this.maxLines = maxLines;
		this.startIndex = startIndex;
		this.textOffset = textOffset;
		// Default slice: 20 items in at least 40 milliseconds.
		this.frameDelayMs = 40;
		this.yieldEvery = 20;
		this.forward = forward;
		this.pendingSkip = false;
		this.startCursor = startIndex;
		this.wrapEnabled = wrapEnabled;
		if (items != null) {
			this.owner.enqueue(this);
		}
	}

	public final void load() {
		// Holds the lock for the whole run, so a second load on this object waits until the first
		// finishes.
		synchronized (this) {
			this.resetCursor(wrapEnabled);
			// Clamps the backward start to the last item, so the backward pass never reads past
			// the end of items.
			if (this.backwardIndex >= this.items.size()) {
				this.backwardIndex = this.items.size() - 1;
			}
			this.typesetLoop();
		}
	}

	public final void cancel() {
		// The wrapper gets the flag as well, so a split already in progress can stop. The loop
		// itself only exits on it once view.isModified() is true.
		this.cancelled = true;
		LineWrapper.getInstance().setCancelled(this.cancelled);
	}

	/**
	 * Each iteration first applies at most one pending page marker, then picks the next item of
	 * the current pass, sizes and places it, and moves that pass's index. The loop exits only
	 * through its break statements; any exception also ends it, clearing typesetting and the
	 * wrapper's cancel flag.
	 */
	private void typesetLoop() {
		try {
			this.cancelled = false;
			this.typesetting = true;

			int sliceCount = 0;
			while (true) {
				MenuItem candidate;
				++sliceCount;
				if (this.cancelled && this.view.isModified()) {
					break;
				}

				long sliceStart = System.currentTimeMillis();
				int k;
				// The page's first marker is an item index. It is applied only when that item is
				// already placed, that is, when it lies between backwardIndex and forwardIndex. It
				// is then removed whether or not it was applied, and the page is marked modified
				// once the list is empty.
				if (PageManager.getInstance().getCurrentPage() != null && PageManager.getInstance().getCurrentPage().getMarkers().size() > 0) {
					ItemList markers = PageManager.getInstance().getCurrentPage().getMarkers();
					if ((k = ((Integer)markers.get(0)).intValue()) > this.backwardIndex && k < this.forwardIndex) {
						boolean inputAtK = false;
						// When the item before k is a type-8 marker of type 5, the image belongs
						// to a header, and the whole page is laid out again instead of shifting
						// the items that follow it.
						if (k != 0) {
							MenuItem prev = (MenuItem)PageManager.getInstance().getCurrentPage().getItems().get(k - 1);
							if (prev.itemType == 8 && ((InputItem)prev).markerType == 5) {
								inputAtK = true;
							}
						}

						if (!inputAtK) {
							ImageItem image = (ImageItem)this.items.get(k);
							// The image's height beyond 60 is pushed onto the items after it; a
							// height of 100 moves them down by 40. The shift stops at the
							// first focusable item that has not been placed, where the forward
							// cursor takes it over instead.
							int delta = image.height - 60;
							// The item's x is half of AppConfig.centeringWidth minus the image width;
							// with 240 and 100 it becomes 70.
							int leftover = AppConfig.centeringWidth - image.width;
							((MenuItem)this.items.get(k)).x = leftover / 2;

							int q;
							MenuItem ref;
							// Moves every placed item after the image down by delta. At the first
							// focusable unplaced item it shifts the forward cursor instead,
							// because the items still to be placed follow that cursor.
							for (q = k + 1; q < this.items.size(); ++q) {
								if (this.items.get(q) == null) continue;
								if ((ref = (MenuItem)this.items.get(q)).focusable && ref.x == -1) {
									this.colY += delta;
									this.maxY += delta;
									break;
								}
								ref.y += delta;
							}
							this.view.setTotalHeight(this.view.getTotalHeight() + delta);
						} else {
							this.resetLayout();
							MkBookApp.controller.layoutPage(0, 0, false, true, null);
						}
					}
					markers.remove(0);
					if (markers.size() == 0) {
						PageManager.getInstance().getCurrentPage().setModified(true);
					}
				}
				candidate = null;
				// A null candidate means no item is placed in this iteration; the checks repeat in
				// the next iteration until one of the branches applies.
				if (this.forward) {
					// Once the forward pass is exhausted, the backward pass takes over if it has
					// items left; otherwise the run finishes, but only after the view reports
					// modified.
					if (this.forwardIndex >= this.items.size() || this.atEndForward) {
						if (this.backwardIndex >= 0 && !this.atEndBackward) {
							this.forward = false;
							candidate = (MenuItem)this.items.get(this.backwardIndex);
						} else if (this.view.isModified()) {
							DialogHelper.openCurrentBook();
							app.ui.widget.WidgetCanvas.debugMode = true;
							MkBookApp.controller.requestRepaint();
							this.view.setInitialized(true);
							this.typesetting = false;
							this.view.initPage();
							// Sets the view height from the first placed item. A negative y lies
							// above the start, so lineGap is added: y -120 with lineGap 4 gives
							// -116.
							if (!MkBookApp.controller.busy) {
								for (int m = 0; m < this.items.size(); ++m) {
									if (((MenuItem)this.items.get(m)).y == -1) continue;
									if (((MenuItem)this.items.get(m)).y < 0) {
										this.view.setViewHeight(((MenuItem)this.items.get(m)).y + AppConfig.lineGap);
										break;
									}
									this.view.setViewHeight(((MenuItem)this.items.get(m)).y);
									break;
								}
							}
							break;
						}
					} else {
						candidate = (MenuItem)this.items.get(this.forwardIndex);
					}
				} else if (this.backwardIndex >= 0 && !this.atEndBackward) {
					candidate = (MenuItem)this.items.get(this.backwardIndex);
				} else if (this.view.isModified()) {
					DialogHelper.openCurrentBook();
					app.ui.widget.WidgetCanvas.debugMode = true;
					MkBookApp.controller.requestRepaint();
					this.view.setInitialized(true);
					this.typesetting = false;
					if (!MkBookApp.controller.busy) {
						for (k = 0; k < this.items.size(); ++k) {
							if (((MenuItem)this.items.get(k)).y == -1) continue;
							if (((MenuItem)this.items.get(k)).y < 0) {
								this.view.setViewHeight(((MenuItem)this.items.get(k)).y + AppConfig.lineGap);
								break;
							}
							this.view.setViewHeight(((MenuItem)this.items.get(k)).y);
							break;
						}
					}
					this.view.initPage();
					break;
				}
				if (candidate != null) {
					switch (candidate.itemType) {
						// Text block: typesetText places it, and the block's size follows from its
						// line count. A null lineRanges means a single line, sized by its string
						// width.
						case 1: {
							this.typesetText((TextBlock)candidate);
							if (((TextBlock)candidate).lineRanges == null) {
								candidate.height = this.lineHeight + this.lineGap;
								candidate.width = this.font.stringWidth(((TextBlock)candidate).text);
								break;
							}
							candidate.height = ((TextBlock)candidate).lineRanges.length * (this.lineHeight + this.lineGap);
							candidate.width = this.lineWidth;
							break;
						}
						case 6: 
						case 18: 
						case 2: { 
							// Same sizing as type 1, but the first such item of a run also becomes
							// view.currentIndex.
							if (this.firstPass) {
								this.firstPass = false;
								if (this.forward) {
									this.view.currentIndex = this.forwardIndex;
								} else {
									this.view.currentIndex = this.backwardIndex;
								}
								BookView.applyItemState(Canvas.DOWN, this.view.currentIndex, this.items);
							}
							this.typesetText((TextBlock)candidate);
							if (((TextBlock)candidate).lineRanges == null) {
								candidate.height = this.lineHeight + this.lineGap;
								candidate.width = this.font.stringWidth(((TextBlock)candidate).text);
								break;
							}
							candidate.height = ((TextBlock)candidate).lineRanges.length * (this.lineHeight + this.lineGap);
							candidate.width = this.lineWidth;
							break;
						}
						case 3: { 
							ImageItem image = (ImageItem)candidate;
							// Non-local images with a non-empty key start a new row, unless the
							// neighbouring item is a type-1 break that has already moved the
							// cursor. After the image is placed, the next item also starts a row.
							// With maxY 0 the row starts at lineHeight + lineGap.
							if (this.mode == 0 || image.imageKey.startsWith("local")) {
								if (!image.imageKey.startsWith("local") && !image.imageKey.equals("")) {
									if (this.forward) {
										if (this.forwardIndex - 1 >= 0 && (((MenuItem)this.items.get(this.forwardIndex - 1)).itemType != 8 || ((InputItem)this.items.get(this.forwardIndex - 1)).markerType != 1)) {
											this.colX = 0;
											if (this.maxY == 0) {
												this.colY = this.lineHeight + this.lineGap;
											} else {
												this.colY = this.maxY + this.lineGap;
											}
										}
									} else if (this.backwardIndex + 1 < this.items.size() && (((MenuItem)this.items.get(this.backwardIndex + 1)).itemType != 8 || ((InputItem)this.items.get(this.backwardIndex + 1)).markerType != 1)) {
										this.rowX = this.lineWidth;
										this.rowY = this.minY - this.lineGap;
									}
								}
								this.placeItem(image.width, image.height, image.displayMode, image);
								if (!image.imageKey.startsWith("local") && !image.imageKey.equals("")) {
									if (this.forward) {
										if (this.forwardIndex < this.items.size() && (((MenuItem)this.items.get(this.forwardIndex)).itemType != 8 || ((InputItem)this.items.get(this.forwardIndex)).markerType != 1)) {
											this.colX = 0;
											if (this.maxY == 0) {
												this.colY = this.lineHeight + this.lineGap;
											} else {
												this.colY = this.maxY + this.lineGap;
											}
										}
									} else if (this.backwardIndex >= 0 && (((MenuItem)this.items.get(this.backwardIndex)).itemType != 8 || ((InputItem)this.items.get(this.backwardIndex)).markerType != 1)) {
										this.rowX = this.lineWidth;
										this.rowY = this.minY - this.lineGap;
									}
								}
								if (image.imageKey.startsWith("local")) {
									// A local image is centred on the text line. With lineHeight
									// 20 and height 12, it moves down by 4.
									image.y += (this.lineHeight - image.height) / 2;
								}
								break;
							}
							// remote images are not loaded in this mode: reserve a 1x1 slot
							image.image = null;
							this.placeItem(1, 1, image.displayMode, image);
							break;
						}
						case 4: { 
							if (this.firstPass) {
								this.firstPass = false;
								if (this.forward) {
									this.view.currentIndex = this.forwardIndex;
								} else {
									this.view.currentIndex = this.backwardIndex;
								}
								BookView.applyItemState(Canvas.DOWN, this.view.currentIndex, this.items);
							}
							// Height is one line plus 2. The width comes from a fixed sample
							// string measured in the current font, plus 34 for number-like input
							// types.
							InputField field = (InputField)candidate;
							field.height = this.lineHeight + 2;
							 
							if ((field.inputType == 3 || field.inputType == 6) && field.label == null && field.minHeight == 0) {
								field.width = this.font.stringWidth("12345") + 34;
							} else if (field.inputType == 3 && field.minHeight > 0) {
								// A minHeight above 11 selects the longer digit sample; 11 or less
								// selects the five-digit one.
								int digits = 11;
								if (digits < field.minHeight) {
									field.width = this.font.stringWidth("12345678910") + 34;
								} else {
									field.width = this.font.stringWidth("12345") + 34;
								}
							} else if (field.minHeight > 0) {
								field.width = this.font.stringWidth("移动阅读移动阅读");
							} else {
								field.width = this.lineWidth;
							}
							// The placed height includes lineGap, so the next row keeps the usual
							// spacing.
							this.placeItem(field.width, field.height + this.lineGap, field.displayMode, field);
							break;
						}
						case 5: { 
							if (this.firstPass) {
								this.firstPass = false;
								if (this.forward) {
									this.view.currentIndex = this.forwardIndex;
								} else {
									this.view.currentIndex = this.backwardIndex;
								}
								BookView.applyItemState(Canvas.DOWN, this.view.currentIndex, this.items);
							}
							SelectListItem list = (SelectListItem)candidate;
							// A list takes half the line width and one row per entry plus 4: three
							// entries with 20 and 4 give 76. It is always placed left-aligned.
							list.listWidth = this.lineWidth / 2;
							list.totalHeight = list.items.length * (this.lineHeight + this.lineGap) + 4;
							this.placeItem(list.listWidth, list.totalHeight, (byte)1, list);
							candidate.height = list.totalHeight;
							candidate.width = list.listWidth;
							break;
						}
						case 8: { 
							InputItem marker = (InputItem)candidate;
							switch (marker.markerType) {
								// Type-3 markers open and close an alignment block. On close,
								// adjustLine aligns the block unless markerValue already matches
								// the pass's default: 1 (left) forward, 3 (right) backward.
								case 3: {
									if (this.forward) {
										if (this.inBlock) {
											if (marker.markerValue != 1) {
												this.adjustLine(marker.markerValue);
											}
											this.blockCount = 0;
											this.inBlock = false;
										} else {
											this.blockStart = this.forwardIndex;
											this.inBlock = true;
										}
									} else if (this.inBackwardBlock) {
										if (marker.markerValue != 3) {
											this.adjustLine(marker.markerValue);
										}
										this.backwardBlockCount = 0;
										this.inBackwardBlock = false;
									} else {
										this.inBackwardBlock = true;
									}
									break;
								}
								case 5: {
									// In mode 0, the closing marker restores the full width and
									// moves the forward cursor below the header image, so later
									// items are not placed beside it.
									this.view.wholePage = true;
									if (this.mode == 0) {
										if (this.expectHeaderStart) {
											this.inHeader = true;
											this.expectHeaderStart = false;
										} else {
											app.ui.widget.WidgetCanvas.debugMode = true;
											MkBookApp.controller.requestRepaint();
											MkBookApp.controller.serviceRepaints();
											this.expectHeaderStart = true;
											this.inHeader = false;
											this.headerIndent = 0;
											this.lineWidth = this.savedWidth;
											this.charsPerLine = this.lineWidth / this.indentStep;
											if (this.colY < this.headerEnd) {
												this.colY = this.headerEnd;
												this.maxY = this.headerEnd + this.lineGap;
											}
											this.headerEnd = 0;
											this.view.setTotalHeight(this.maxY);
										}
									}
									break;
								}
								case 1: 
								case 9: { 
									int step = 11;
									if (marker.markerType == 9) {
										step = 5;
									}
									// With nothing placed yet, the break sets colY to markerValue
									// * step directly: markerValue 2 on a type-9 marker gives 10.
									if (this.forward) {
										this.colX = 0;
										if (this.maxY == 0) {
											this.colY = marker.markerValue * step;
										} else {
											int firstBreak = 1;
											// firstBreak is 0 when the previous item is also a
											// type-1 break, so a run of breaks adds one extra step.
											// For example, maxY 100, markerValue 2, step 11,
											// firstBreak 1 and lineGap 4 give colY 115.
											if (this.forwardIndex - 1 >= 0 && ((MenuItem)this.items.get(this.forwardIndex - 1)).itemType == 8 && ((InputItem)this.items.get(this.forwardIndex - 1)).markerType == 1) {
												firstBreak = 0;
											}
											this.colY = this.maxY + (marker.markerValue - firstBreak) * step + this.lineGap;
										}
										if (this.maxY < this.colY) {
											this.maxY = this.colY;
										}
										this.view.setTotalHeight(this.maxY);
										break;
									}
									this.rowX = this.lineWidth;
									// For example, minY -50, markerValue 2, firstBreak 1 and
									// lineGap 4 give rowY -65, which also becomes minY.
									int firstBreak = 1;
									if (this.backwardIndex + 1 < this.items.size() && ((MenuItem)this.items.get(this.backwardIndex + 1)).itemType == 8 && ((InputItem)this.items.get(this.backwardIndex + 1)).markerType == 1) {
										firstBreak = 0;
									}
									// The backward break always uses a step of 11, even for
									// marker type 9.
									this.rowY = this.minY - (marker.markerValue - firstBreak) * 11 - this.lineGap;
									if (this.minY > this.rowY) {
										this.minY = this.rowY;
									}
									this.view.setViewHeight(this.minY);
									break;
								}
								case 2: {
									// The indent moves the cursor by markerValue * indentStep;
									// when it reaches the line width, the cursor wraps to a new
									// row.
									if (this.forward) {
										this.colX += marker.markerValue * this.indentStep;
										if (this.colX >= this.lineWidth) {
											this.colX = 0;
											this.colY = this.maxY + this.lineGap;
										}
										break;
									}
									this.rowX -= marker.markerValue * this.indentStep;
									if (this.rowX <= 0) {
										this.rowX = this.lineWidth;
										this.rowY = this.minY - this.lineGap;
										this.minY = this.rowY;
									}
									break;
								}
								case 4: {
									// Forward: the marker gets its own slot 10 below maxY, is made
									// focusable, and the cursor continues 10 below it. Backward:
									// rowY moves to 15 above minY only when rowY is not 0, and the
									// marker sits one line above it.
									if (this.forward) {
										this.colX = 0;
										if (this.maxY != 0) {
											this.colY = this.maxY + 10;
										}
										marker.x = 0;
										marker.y = this.colY;
										this.colY += 10;
										marker.focusable = true;
										this.colX = 0;
										break;
									}
									if (this.rowY != 0) {
										this.rowY = this.minY - 15;
									}
									marker.x = 0;
									marker.y = this.rowY - this.lineHeight;
									marker.focusable = true;
									this.rowX = this.lineWidth;
									break;
								}
							}
							break;
						}
						case 9: { 
						    TextPage textItem = (TextPage)candidate;
						    boolean reparse = true;
						    // When pendingSkip is set, the pass ends at this text page. Backward,
						    // the page is only split again when it is the page the run started at.
						    if (this.pendingSkip) {
						        if (this.forward) {
						            this.atEndForward = true;
						        } else {
						            this.atEndBackward = true;
						            if (this.backwardIndex != this.startCursor) {
						                reparse = false;
						            }
						        }
						    }

						    // Placeholder size; the real height is assigned after splitting.
						    textItem.height = 1000000;
						    textItem.width = this.lineWidth;

						    if (reparse) {
						        if (textItem.text != null && !textItem.text.equals("")) {
						            if (this.forward) {
						                textItem.x = this.colX;
						                textItem.y = this.colY;
						                textItem.reset(true);
						                // When textOffset is positive, only the text from
						                // textOffset onward is split, starting at the middle of
						                // the reset line table. textOffset is set to -1 after the
						                // forward pass, so this applies to the first forward text
						                // page only.
						                if (this.textOffset > 0) {
						                    textItem.lineCount = textItem.lineRanges.length / 2;
						                    textItem.baseLine = textItem.lineCount - 1;
						                    textItem.lineRanges[textItem.lineCount][0] = this.textOffset;
						                    textItem.lineRanges[textItem.baseLine][1] = this.textOffset;
						                } else {
						                    textItem.baseLine = -1;
						                }
						                // The first line has only lineWidth - colX of room, so the
						                // text continues after whatever already sits on the
						                // current row.
						                textItem.lineRanges = LineWrapper.getInstance().splitLines(textItem.text, textItem.lineRanges[textItem.lineCount][0], -1, this.font, this.lineWidth, this.lineWidth - this.colX, this.charsPerLine, textItem, this);
						                textItem.loaded = true;
						                if (textItem.text != null && textItem.lineRanges != null) {
						                    if (!textItem.text.equals("")) {
						                        if (textItem.lineRanges.length > 0) {
						                            // The cursor ends after the last line, and colY
						                            // moves down by appendedLines - 1 rows: 5 lines with
						                            // 20 and 4 add 96.
						                            this.colX = this.font.stringWidth(textItem.text.substring(textItem.lineRanges[textItem.lineRanges.length - 1][0], textItem.lineRanges[textItem.lineRanges.length - 1][1]));
						                            this.colY += (textItem.appendedLines - 1) * (this.lineHeight + this.lineGap);
						                            this.maxY = this.colY + this.lineHeight;
						                            this.view.setTotalHeight(this.colY - (this.lineHeight + this.lineGap));
						                            textItem.lineCount = textItem.lineRanges.length;
						                            // When the appended lines fit in maxLines, they
						                            // become the visible window, and loadRange fills a
						                            // new maxLines-row buffer from them.
						                            if (textItem.appendedLines < this.maxLines) {
						                                textItem.lastVisible = textItem.lineRanges.length - 1;
						                                textItem.firstVisible = textItem.lineRanges.length - textItem.appendedLines;
						                                textItem.pageLines = new char[this.maxLines][];
						                                textItem.ringIndex = -1;
						                                textItem.loadRange(0, textItem.lastVisible - textItem.firstVisible + 1);

						                                if (this.textOffset == 0) {
						                                    // Five appended lines with 20 and 4 add 5 * 24 - 4 =
						                                    // 116.
						                                    this.view.setTotalHeight(this.view.getTotalHeight() + (textItem.appendedLines * (this.lineHeight + this.lineGap) - this.lineGap));
						                                }
						                            }
						                        } else {
						                            textItem.lineRanges = null;
						                        }
						                    }
						                }
						            } else {
						                // A last range ending at 0 has no end yet. The base line
						                // becomes the last range, ending at the text length, so
						                // the reversed split starts at the end of the text;
						                // otherwise rowY moves up by one lineGap.
						                if (textItem.lineRanges == null) {
						                    textItem.reset(true);
						                }
						                if (textItem.lineRanges[textItem.lineRanges.length - 1][1] == 0) {
						                    textItem.firstVisible = textItem.lineRanges.length - 1;
						                    textItem.lastVisible = textItem.firstVisible;
						                    textItem.baseLine = textItem.lineRanges.length - 1;
						                    textItem.lineCount = textItem.lineRanges.length;
						                    textItem.lineRanges[textItem.baseLine][1] = textItem.text.length();
						                } else {
						                    this.rowY -= this.lineGap;
						                }
						                if (textItem.baseLine == -1) {
						                    textItem.firstVisible = textItem.lineRanges.length - 1;
						                    textItem.lastVisible = textItem.firstVisible;
						                    textItem.baseLine = textItem.lineRanges.length - 1;
						                    textItem.lineCount = textItem.lineRanges.length;
						                    textItem.lineRanges[textItem.baseLine][1] = textItem.text.length();
						                }
						                // Splits backward from the end of the base line, with rowX
						                // as the room left on the current row.
						                textItem.lineRanges = LineWrapper.getInstance().splitLinesReversed(textItem.text, textItem.lineRanges[textItem.baseLine][1], -1, this.font, this.lineWidth, this.rowX, this.charsPerLine, textItem);
						                textItem.loaded = true;
						                textItem.baseLine = -1;
						                this.rowX = this.lineWidth - this.font.stringWidth(textItem.text.substring(textItem.lineRanges[0][0], textItem.lineRanges[0][1]));
						                // When the next item is an already placed text page at
						                // another y and textOffset equals this text's length, rowY
						                // continues from that page's y.
						                if (this.backwardIndex + 1 <= this.items.size() - 1 && this.textOffset == textItem.text.length() && ((MenuItem)this.items.get(this.backwardIndex + 1)).itemType == 9 && ((TextPage)this.items.get(this.backwardIndex + 1)).y != -1 && ((TextPage)this.items.get(this.backwardIndex + 1)).y != this.rowY) {
						                    this.rowY = ((TextPage)this.items.get(this.backwardIndex + 1)).y;
						                }
						                // rowY moves up by prependedLines - 1 rows, and the item's
						                // top is one more line and gap above.
						                this.rowY -= (textItem.prependedLines - 1) * (this.lineHeight + this.lineGap);
						                textItem.x = this.rowX;
						                textItem.y = this.rowY - this.lineHeight - this.lineGap;
						                this.minY = textItem.y;
						                // Less than indentStep of room left on the row means the
						                // next item starts on a new row above.
						                if (this.rowX - this.indentStep <= 0) {
						                    this.rowX = this.lineWidth;
						                    this.rowY = this.minY - this.lineGap;
						                }
						                this.view.setViewHeight(this.minY + 4 * this.lineHeight + this.lineGap);
						                app.ui.widget.WidgetCanvas.debugMode = true;
						                MkBookApp.controller.requestRepaint();
						                MkBookApp.controller.serviceRepaints();
						            }
						        } else {
						            if (this.forward) {
						                this.atEndForward = true;
						            } else {
						                this.atEndBackward = true;
						            }
						        }
						    }

						    // Height covers the lines after baseLine: with baseLine -1 and 10
						    // lines, 10 rows, which is 240 with 20 and 4.
						    if (textItem.lineRanges == null) {
						        textItem.height = this.lineHeight + this.lineGap;
						    } else {
						        textItem.height = (textItem.lineCount - textItem.baseLine - 1) * (this.lineHeight + this.lineGap);
						    }

						    if (reparse) {
						        // When fewer characters than 2 * maxLines * charsPerLine remain
						        // after textOffset, the end flag set by pendingSkip is cleared
						        // again: 300 characters with 10 and 15.
						        if (textItem.text != null && textItem.text.length() - this.textOffset < 2 * this.maxLines * this.charsPerLine && this.pendingSkip) {
						            if (this.forward) {
						                this.atEndForward = false;
						            } else {
						                this.atEndBackward = false;
						            }
						        }
						        if (this.forward) {
						            this.textOffset = -1;
						        }
						    }
						    break;
						}
					}
					// The first image after a header opens narrows the line by its width plus 2
					// and records its bottom as headerEnd. The cursor returns to the image's top,
					// so text flows beside it: lineWidth 240 and image width 80 give 158.
					if (this.inHeader) {
						if (this.headerEnd == 0) {
							if (candidate.itemType == 3 && this.mode == 0) {
								ImageItem image = (ImageItem)candidate;
								this.savedWidth = this.lineWidth;
								this.lineWidth = this.lineWidth - image.width - 2;
								this.charsPerLine = this.lineWidth / this.indentStep;
								this.headerEnd = image.height + image.y;
								if (image.displayMode == 1) {
									this.headerIndent = image.width + 4;
								}
								this.colX = 0;
								this.colY = image.y;
								this.maxY = image.y;
							}
						} else if (candidate.itemType != 8) {
							// The header ends with the first non-marker item at or below
							// headerEnd. Until then, non-text items are shifted right by
							// headerIndent.
							if (candidate.y >= this.headerEnd) {
								this.inHeader = false;
								this.headerIndent = 0;
								this.lineWidth = this.savedWidth;
								this.charsPerLine = this.lineWidth / this.indentStep;
							}
							if (this.headerIndent > 0 && candidate.itemType != 1 && candidate.itemType != 6 && candidate.itemType != 18 && candidate.itemType != 2) {
								candidate.x += this.headerIndent;
							}
						}
					}
					// After each item, a full row wraps the cursor, items inside an open block are
					// counted (type-3 markers excluded), and the pass's index moves on.
					if (this.forward) {
						if (this.colX >= this.lineWidth) {
							this.colX = 0;
							this.colY = this.maxY + this.lineGap;
						}
						if (this.inBlock && (candidate.itemType != 8 || ((InputItem)candidate).markerType != 3)) {
							++this.blockCount;
						}
						++this.forwardIndex;
					} else {
						if (this.rowX <= 0) {
							this.rowX = this.lineWidth;
							this.rowY = this.minY - this.lineGap;
						}
						if (this.inBackwardBlock && (candidate.itemType != 8 || ((InputItem)candidate).markerType != 3)) {
							++this.backwardBlockCount;
						}
						--this.backwardIndex;
					}
				}
				// A slice ends after yieldEvery iterations but only on one that placed an item;
				// otherwise the loop continues at once.
				if (sliceCount < yieldEvery || candidate == null) continue;
				sliceCount = 0;
				if (this.forwardIndex != 0 && candidate.y - this.view.scrollPos < this.flushThreshold) {
					app.ui.widget.WidgetCanvas.debugMode = true;
					MkBookApp.controller.requestRepaint();
				}
				// sliceStart is taken in the current iteration, so only the last item's time
				// counts: 15 ms leaves a sleep of 25 ms with the default 40.
				long now = System.currentTimeMillis();
				if (now - sliceStart < this.frameDelayMs) {
					try {
						Thread.sleep(this.frameDelayMs - (now - sliceStart));
					}
					catch (Exception exception) {
					}
					continue;
				}
				Thread.yield();
			}
			this.typesetting = false;
			LineWrapper.getInstance().setCancelled(false);
		}
		catch (Exception exception) {
			System.out.println("==TypesetEnigner==typeset:" + exception.getMessage());
			this.typesetting = false;
			LineWrapper.getInstance().setCancelled(false);
		}
	}

	/**
	 * Resets the block, splits its text into line ranges with LineWrapper, and positions it with
	 * the cursor of the current pass. A single line is placed like an inline item through
	 * placeItem, and its lineRanges is set to null.
	 */
	private void typesetText(TextBlock item) {
		item.reset(true);
		if (this.forward) {
			int linesAvail;
			int[][] combinedRanges;
			int[][] segment;
			int startOffset;
			int i;
			if (this.inHeader) {
				int j;
				int newStart = 0;
				segment = new int[1][2];
				// Number of rows left beside the header image: headerEnd 100, colY 20 and row 24
				// give 80 / 24 + 1 = 4.
				linesAvail = (this.headerEnd - this.colY) / (this.lineHeight + this.lineGap) + 1;
				startOffset = 0;
				boolean firstSegment = true;
				while (true) {
					combinedRanges = LineWrapper.getInstance().splitLines(item.text, startOffset, linesAvail, this.font, this.lineWidth, this.lineWidth - this.colX, this.charsPerLine, item, null);
					if (firstSegment) {
						segment = item.lineRanges;
						if (this.headerIndent > 0) {
							item.indentedLines = item.indentedLines + combinedRanges.length;
							item.lineIndent = this.headerIndent;
						}
					}
					// A split starting where the first segment starts replaces it; otherwise the
					// new ranges are appended after the saved segment.
					if (segment[0][0] == combinedRanges[0][0]) {
						item.lineRanges = new int[combinedRanges.length][2];
						newStart = 0;
					} else {
						item.lineRanges = new int[segment.length + combinedRanges.length][2];
						for (i = 0; i < segment.length; ++i) {
							item.lineRanges[i] = segment[i];
						}
						newStart = segment.length;
					}
					for (i = newStart; i < item.lineRanges.length; ++i) {
						item.lineRanges[i] = combinedRanges[i - newStart];
					}
					if (item.lineRanges == null) {
						return;
					}
					// Stops once the header is over or the split returned fewer lines than there
					// was room for.
					if (!this.inHeader || item.lineRanges.length != linesAvail) break;
					if (item.lineRanges[item.lineRanges.length - 1][1] < item.text.length()) {
						// text runs past the header image: continue with the full line width
						this.inHeader = false;
						this.headerIndent = 0;
						this.lineWidth = this.savedWidth;
						this.charsPerLine = this.lineWidth / this.indentStep;
						startOffset = item.lineRanges[item.lineRanges.length - 1][1];
						linesAvail = -1;
						segment = new int[item.lineRanges.length][2];
						for (j = 0; j < segment.length; ++j) {
							segment[j][0] = item.lineRanges[j][0];
							segment[j][1] = item.lineRanges[j][1];
						}
						firstSegment = false;
					} else if (item.lineRanges[item.lineRanges.length - 1][1] == item.text.length()) {
						break;
					}
					linesAvail -= item.lineRanges.length;
				}
			} else {
				item.lineRanges = LineWrapper.getInstance().splitLines(item.text, 0, -1, this.font, this.lineWidth, this.lineWidth - this.colX, this.charsPerLine, item, null);
			}
			if (item.lineRanges == null || item.lineRanges.length == 1) {
				item.lineRanges = null;
				this.placeItem(this.font.stringWidth(item.text), this.lineHeight, item.displayMode, item);
				return;
			}
			// Two ranges whose first is empty mean the text begins on the next row: the item is
			// placed at x 0 one row down, and it is treated as a single line.
			if (0 == item.lineRanges[0][0] && 0 == item.lineRanges[0][1] && item.lineRanges.length == 2) {
				this.colX = this.font.stringWidth(item.text);
				this.colY += (item.lineRanges.length - 1) * (this.lineHeight + this.lineGap);
				item.x = this.colX - this.font.stringWidth(item.text);
				item.y = this.colY;
				item.lineRanges = null;
				this.maxY = this.colY + this.lineHeight;
				this.view.setTotalHeight(this.maxY);
				return;
			}
			// A multi-line block starts at the cursor. The cursor then moves to the end of its
			// last line, and maxY to that line's bottom.
			item.x = this.colX;
			item.y = this.colY;
			this.colX = this.font.stringWidth(item.text.substring(item.lineRanges[item.lineRanges.length - 1][0], item.lineRanges[item.lineRanges.length - 1][1]));
			this.colY += (item.lineRanges.length - 1) * (this.lineHeight + this.lineGap);
			this.maxY = this.colY + this.lineHeight;
			this.view.setTotalHeight(this.maxY);
			return;
		}
		// Backward splitting runs from the end of the text, with rowX as the room left on the
		// current row.
		item.lineRanges = LineWrapper.getInstance().splitLinesReversed(item.text, item.text.length(), -1, this.font, this.lineWidth, this.rowX, this.charsPerLine, item);
		if (item.lineRanges == null) {
			return;
		}
		if (item.lineRanges.length == 1) {
			item.lineRanges = null;
			this.placeItem(this.font.stringWidth(item.text), this.lineHeight, item.displayMode, item);
			return;
		}
		this.rowX = this.lineWidth - this.font.stringWidth(item.text.substring(item.lineRanges[0][0], item.lineRanges[0][1]));
		// The block's first line sits n - 1 rows above minY: 3 lines with 20 and 4 and minY 0 give
		// rowY -48 and item.y -68.
		this.rowY = this.minY - (item.lineRanges.length - 1) * (this.lineHeight + this.lineGap);
		item.x = this.rowX;
		item.y = this.rowY - this.lineHeight;
		this.minY = item.y;
		this.view.setViewHeight(this.minY);
	}

	/**
	 * Gives the item x and y from the current pass's cursor and alignment (1 left, 2 centre, 3
	 * right), then advances that cursor and updates the page height. Forward, an item wraps to
	 * maxY + lineGap when it would overlap the cursor. Inside a block, the alignment is forced to
	 * the pass's default.
	 */
	private void placeItem(int width, int height, byte alignment, MenuItem item) {
		if (this.forward) {
			if (this.inBlock) {
				alignment = 1;
			}
			switch (alignment) {
				case 2: {
					// Centring 100 in 240 gives x 70; if the cursor is already past 70, the item
					// goes to the next row.
					item.x = (this.lineWidth - width) / 2;
					if (this.colX > item.x) {
						item.y = this.maxY + this.lineGap;
					} else {
						item.y = this.colY;
					}
					break;
				}
				case 3: {
					item.x = this.lineWidth - width;
					if (this.colX > item.x) {
						item.y = this.maxY + this.lineGap;
					} else {
						item.y = this.colY;
					}
					break;
				}
				case 1: {
					if (this.colX + width >= this.lineWidth) {
						item.x = 0;
						item.y = this.maxY + this.lineGap;
					} else {
						item.x = this.colX;
						item.y = this.colY;
					}
					break;
				}
			}
			// The cursor moves to the item's right edge on its row, and maxY grows to cover the
			// item's bottom.
			this.colX = item.x + width;
			this.colY = item.y;
			if (this.maxY < item.y + height) {
				this.maxY = item.y + height;
			}
			this.view.setTotalHeight(this.maxY);
			return;
		}
		if (this.inBackwardBlock) {
			alignment = 3;
		}
		switch (alignment) {
			case 1: {
				item.x = 0;
				if (this.rowX < item.x + width) {
					item.y = this.minY - this.lineGap - height;
				} else {
					item.y = this.rowY - height;
				}
				break;
			}
			case 2: {
				item.x = (this.lineWidth - width) / 2;
				if (this.rowX < item.x + width) {
					item.y = this.minY - this.lineGap - height;
				} else {
					item.y = this.rowY - height;
				}
				break;
			}
			case 3: {
				// Right flow: rowX 240, width 50, rowY 0 and height 20 give x 190 and y -20;
				// afterwards rowX is 190 and rowY is 0.
				if (width > this.rowX) {
					this.rowX = this.lineWidth;
					this.rowY = this.minY - this.lineGap;
				}
				item.x = this.rowX - width;
				item.y = this.rowY - height;
				break;
			}
		}
		this.rowX = item.x;
		this.rowY = item.y + height;
		// An item left of 0 starts a new row above; rowX goes back to the full width.
		if (this.rowX < 0) {
			this.rowX = this.lineWidth;
			this.rowY = this.rowY - height - this.lineGap;
			this.minY = this.rowY;
		}
		if (this.minY > item.y) {
			this.minY = item.y;
		}
		this.view.setViewHeight(this.minY);
	}

	/**
	 * Re-aligns the items of a block that has just closed, but only while it sits on one row with
	 * the cursor. Forward, it shifts the block's non-marker items right; backward, it shifts them
	 * left. Type-8 and type-7 items are skipped when looking for the first item of the block.
	 */
	private void adjustLine(byte alignment) {
		if (this.forward) {
			if (this.blockCount == 0) {
				return;
			}
			int i = this.blockStart;
			MenuItem nextItem = (MenuItem)this.items.get(i);
			while (nextItem.itemType == 8 || nextItem.itemType == 7) {
				++i;
				nextItem = (MenuItem)this.items.get(i);
			}
			if (((MenuItem)this.items.get(i)).y == this.colY) {
				switch (alignment) {
					case 2: {
						if (((MenuItem)this.items.get(i)).x > (this.lineWidth - (this.colX - ((MenuItem)this.items.get(i)).x)) / 2) {
							this.colX = 0;
							this.colY = this.maxY + this.lineGap;
						}
						// Centring: a block from x 20 to colX 120 in width 240 gives (240 - 120 +
						// 20) / 2 - 20 = 50, which moves it to 70 through 170.
						int offset = (this.lineWidth - this.colX + ((MenuItem)this.items.get(i)).x) / 2;
						offset -= ((MenuItem)this.items.get(i)).x;
						for (int k = i; k < this.forwardIndex; ++k) {
							MenuItem menuItem;
							if ((menuItem = (MenuItem)this.items.get(k)).itemType == 8 || menuItem.itemType == 7) continue;
							menuItem.x += offset;
						}
						this.colX += offset;
						break;
					}
					case 3: {
						// Each item moves by lineWidth - colX, so the block ends at the right
						// edge: 240 - 120 moves it by 120.
						int offset = this.lineWidth - this.colX + ((MenuItem)this.items.get(i)).x;
						int currentStart = ((MenuItem)this.items.get(i)).x;
						for (int j = i; j < this.forwardIndex; ++j) {
							MenuItem menuItem;
							if ((menuItem = (MenuItem)this.items.get(j)).itemType == 8 || menuItem.itemType == 7) continue;
							menuItem.x += offset - currentStart;
						}
						this.colX = this.lineWidth;
						break;
					}
				}
			}
		} else {
			if (this.backwardBlockCount == 0) {
				return;
			}
			int i = 1;
			MenuItem nextItem = (MenuItem)this.items.get(this.backwardIndex + i);
			while (nextItem.itemType == 8 || nextItem.itemType == 7) {
				++i;
				nextItem = (MenuItem)this.items.get(this.backwardIndex + i);
			}
			MenuItem startItem = (MenuItem)this.items.get(this.backwardIndex + i);
			MenuItem endItem = (MenuItem)this.items.get(this.backwardIndex + i + this.backwardBlockCount - 1);
			// The block is re-aligned when its first item overlaps the last one vertically, or
			// when the last item is unplaced. Unlike the forward case, these loops shift every
			// item in the range, markers included.
			if (startItem.y + startItem.height > endItem.y || endItem.y == -1) {
				switch (alignment) {
					case 1: {
						int offset = ((MenuItem)this.items.get(this.backwardIndex + i)).x;
						for (int j = this.backwardIndex + i; j < this.backwardIndex + i + this.backwardBlockCount; ++j) {
							((MenuItem)this.items.get(j)).x -= offset;
						}
						this.rowX = 0;
						break;
					}
					case 2: {
						// Centring shifts the block left by half of its first item's x; left
						// alignment shifts it by the whole x.
						int offset = ((MenuItem)this.items.get(this.backwardIndex + i)).x / 2;
						for (int j = this.backwardIndex + i; j < this.backwardIndex + i + this.backwardBlockCount; ++j) {
							((MenuItem)this.items.get(j)).x -= offset;
						}
						this.rowX -= offset;
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears the end flags and the backward block. Without reflow, the layout restarts through
	 * resetLayout. With reflow, the cursors are kept, and the TextPage at startIndex is reset and
	 * split again; that item must be a TextPage. Backward, the forward pass is marked as done.
	 */
	private void resetCursor(boolean reflow) {
		this.view.redraw = true;
		this.atEndForward = false;
		this.atEndBackward = false;
		this.inBackwardBlock = false;
		if (!reflow) {
			this.resetLayout();
			return;
		}
		if (this.forward) {
			this.atEndForward = false;
			this.forwardIndex = this.startIndex;
			((TextPage)this.items.get(this.forwardIndex)).reset(true);
			if (this.forwardIndex <= 0) return;
			this.atEndBackward = false;
			return;
		}
		this.atEndBackward = false;
		this.atEndForward = true;
		this.forwardIndex = this.startIndex;
		this.backwardIndex = this.forwardIndex;
		((TextPage)this.items.get(this.backwardIndex)).reset(true);
	}

	/**
	 * Zeroes both cursors and all block and header state, then chooses where each pass starts.
	 */
	private void resetLayout() {
		int i;
		view.startIndex = startIndex;
		expectHeaderStart = true;
		inHeader = false;
		headerIndent = 0;
		headerEnd = 0;
		colX = 0;
		colY = 0;
		maxY = 0;
		rowX = 0;
		rowY = 0;
		minY = 0;
		inBlock = false;
		blockCount = 0;
		blockStart = 0;
		inBackwardBlock = false;
		backwardBlockCount = 0;
		if (DialogHelper.isChapterPage()) {
			// A chapter page resumed mid-text places the same text page in both passes; with
			// textOffset 0 the backward pass starts one item earlier. rowX starts at the full
			// width.
			if (textOffset > 0 || startIndex > 0) {
				forwardIndex = startIndex;
				if (textOffset == 0) {
					backwardIndex = forwardIndex - 1;
				} else {
					backwardIndex = forwardIndex;
				}
				rowX = lineWidth;
			} else if (forward) {
				forwardIndex = startIndex;
				backwardIndex = forwardIndex - 1;
			} else {
				backwardIndex = startIndex;
				forwardIndex = backwardIndex + 1;
			}
		}
		else {
			forwardIndex = startIndex;
			if (startIndex > 0) {
				// walk back to the nearest break marker (type 8, not marker type 2)
				int n = forwardIndex;
				i = forwardIndex;
				while (true) {
					// Walks back to the nearest type-8 marker whose marker type is not 2.
					// Layout restarts at that marker, or just after it when the marker is a type-1
					// break. If no marker exists, the original index is kept.
					if (((MenuItem)items.get(i)).itemType != 8 || ((InputItem)items.get(i)).markerType == 2) {
						if (--i < 0) {
							i = n;
							break;
						}
					} else {
						if (((InputItem)items.get(i)).markerType == 1) {
							i = i + 1;
						}
						break;
					}
				}
				forwardIndex = i;
				startIndex = forwardIndex;
				backwardIndex = forwardIndex - 1;
				// A restart at the first item leaves nothing for the backward pass and resets the
				// view height to 0.
				if (forwardIndex == 0) {
					view.setViewHeight(0);
					backwardIndex = -1;
				}
			} else {
				backwardIndex = -1;
			}
		}
		if (startIndex > 0) {
			atEndBackward = false;
		}
	}

	/**
	 * Moves one pass's cursor to an already placed item; an unplaced item or an index past the end
	 * leaves everything unchanged.
	 */
	public final void moveCursorTo(boolean forward, int index) {
		if (this.items == null || index >= this.items.size()) {
			return;
		}
		MenuItem item = (MenuItem)this.items.get(index);
		if (item.x == item.y && item.x == -1) {
			return;
		}
		if (forward) {
			this.view.setTotalHeight(item.y);
			this.colX = item.x;
			this.colY = item.y;
			this.maxY = item.y;
		} else {
			this.view.setViewHeight(item.y);
			this.rowX = item.x;
			this.rowY = item.y + this.lineHeight;
			this.minY = item.y;
			// Near the left edge the backward cursor starts a row higher: y 100 with 20 and 4
			// gives rowY 96 and minY 76.
			if (this.rowX < this.indentStep) {
				this.rowY -= this.lineHeight + this.lineGap;
				this.minY -= this.lineHeight + this.lineGap;
			}
		}
	}
}
