/*
 * Drives the reader screen: it owns the reading widgets, sends page requests through a
 * RequestDispatcher, and receives their results through onResponse and onError. It also runs a
 * frame loop on its own thread that handles key input and repaints. Setup needs the constructor,
 * initialize and loadLibrary to have run before the first layoutPage, because layoutPage uses the
 * renderer, toolbar, content page and popup. Responses are routed by request type to
 * handleResponse or to loader classes, which end in layoutPage; the first layoutPage swaps the
 * progress view for the reading widgets. Key events are stored by keyPressed and taken by the
 * frame loop, while pointer events are handled at once. State is shared through static AppConfig
 * flags, chiefly pageLoading, and through the static repaint flag ReaderScreen.debugMode, which
 * run() clears after each repaint.
 */
package app.ui2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import midlet.MkBookApp;
import app.book.BookPage;
import app.book.BookPageLoader;
import app.book.PageManager;
import app.cache.MarkTable;
import app.cache.MobileStore;
import app.cache.PageIndex;
import app.cache.PageLinks;
import app.cache.VisitCounter;
import app.dialog.CommandHandler;
import app.dialog.PageMenu;
import app.dialog.ServerUrls;
import app.reader.BookView;
import app.util.ServerList;
import app.filter.ElementFilter;
import app.menu.MenuBuilder;
import app.store.CookieStore;
import app.store.StatsClient;
import app.store.UrlUtil;
import ui.page.ContentPage;
import app.ui3.AccountService;
import app.ui3.AppConfig;
import app.ui3.ItemList;
import app.ui3.SkinManager;
import app.book.io.ResponseHandler;
import app.ui3.io.ResponseLoader;
import app.book.io.StreamLoader;
import app.net2.ConnectionThread;
import app.net2.Request;
import app.net2.RequestDispatcher;
import app.net2.RequestListener;
import app.net2.RetryHandler;
import app.reader2.InputField;
import app.reader2.LinkItem;
import app.reader2.MenuItem;
import app.reader2.TextBlock;
import app.store2.BackgroundTasks;
import app.ui.task.TaskQueue;
import app.text.Typesetter;
import app.ui.screen.ScreenManager;
import app.ui.widget.Widget;
import app.ui.widget.WidgetCanvas;
import app.ui.widget.WidgetGroup;
import wml.parser.WmlParser;

public final class ReaderScreen extends WidgetCanvas implements RequestListener, Runnable {
	/**
	 * When set, openUrl and openPage return without sending anything, and a type 14 response
	 * leaves firstLoad set.
	 */
	public boolean stopped = false;
	/**
	 * Public flag cleared at the start of every onResponse; while set, the first-load page-view
	 * report is skipped.
	 */
	public boolean busy = false;
	/**
	 * True until the first page has been handled; a type 14 response while it is set opens the
	 * one-page URL, and showMainScreen clears it before sending the entrance request.
	 */
	private boolean firstLoad = true;
	/**
	 * Only the first /book URL built by openUrl gets &if=1; every later one gets &if=0.
	 */
	private boolean firstRequest = true;
	private PageManager pageManager = PageManager.getInstance();
	/**
	 * Default typesetter; layoutPage uses a fresh one instead when AppConfig.isSaved is set or
	 * this one is still typesetting.
	 */
	private Typesetter renderer;
	public ReaderPanel menu;
	public ContentPage currentView;
	private PopupDialog popup;
	public StatusBar toolbar;
	/**
	 * One queue shared by the default typesetter and every replacement built in layoutPage.
	 */
	private TaskQueue taskQueue;
	private RequestDispatcher dispatcher = new RequestDispatcher();
	private RetryHandler retryHandler;
	private TipScreen progressView;
	private ScrollIndicator pageIndicator;
	/**
	 * Sum of frame delays rather than wall time; past 60000 the run loop refreshes the clock
	 * digits and resets it.
	 */
	private long idleMillis;
	/**
	 * Frame period in milliseconds: 200 normally, 40 once a key has been held more than three
	 * frames, back to 200 on key release.
	 */
	private int frameDelay = 200;
	private int lastKeyCode;
	/**
	 * 0 means no held key; setKeyState sets 1, each frame adds one, and above 3 the last key
	 * repeats every frame.
	 */
	private short keyHoldTicks = 0;
	/**
	 * lastAction, lastKeyCode and keyPending form a mailbox: the event callbacks fill it and the
	 * frame loop empties it.
	 */
	private int lastAction = 0;
	private boolean keyPending;
	private boolean touchMode;

	/**
	 * Only the full-screen progress view is built here; the argument is ignored.
	 */
	public ReaderScreen(int unused) {
		progressView = new TipScreen(0, 0, 0, ScreenManager.screenWidth,
				ScreenManager.screenHeight);
	}

	public final void start() {
		// The progress view is added first so it is the only widget until layoutPage replaces it;
		// the frame thread then starts.
		try {
			addWidget(progressView);
			new Thread(this).start();
			if (progressView.state != 1)
				progressView.startWorker();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void initialize() {
		// The queue must exist before the typesetter that is given it.
		taskQueue = new TaskQueue();
		renderer = new Typesetter(taskQueue);
		retryHandler = new RetryHandler();
	}

	public final void loadLibrary() {
		// These widgets are created but not added; layoutPage adds them on its first call.
		try {
			currentView = new ContentPage(1, 0, 0, ScreenManager.screenWidth,
					ScreenManager.screenHeight);
			pageIndicator = new ScrollIndicator(1);
			toolbar = new StatusBar(1, 0, 0, ScreenManager.screenWidth,
					AppConfig.titleBarHeight);
			menu = new ReaderPanel(0, 0, ScreenManager.screenWidth,
					ScreenManager.screenHeight);
			// The popup is screenWidth - 40 wide and as tall as the screen minus both bars: a
			// 240x320 screen with 30-pixel bars gives 200 by 260.
			popup = new PopupDialog(0, 20, 0, ScreenManager.screenWidth - 40,
					ScreenManager.screenHeight - AppConfig.titleBarHeight
							- AppConfig.buttonBarHeight, this);
			// The MarkTable instance is created for its side effect; the next two calls load
			// stored cookies and visit counts.
			MarkTable.getInstance();
			CookieStore.load();
			VisitCounter.getInstance().load();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Synchronized handler for types 8, 10 and 11. It parses the WML body, maps its nodes to menu
	 * items through the page links for the URL, and inserts the result as a BookPage. Every path,
	 * early returns included, passes through the finally block, which clears pageLoading, updates
	 * the menu and asks for a repaint.
	 */
	private synchronized void handleResponse(ConnectionThread response) {
		byte type = response.request.type;
		String url = response.request.getUrl();
		// A response for a URL holding both "cmread" and "index.jsp" is not shown; the W page is
		// opened instead.
		if (-1 != url.indexOf("cmread")
				&& -1 != url.indexOf("index.jsp")) {
			this.openUrl(ServerUrls.getInstance().getWPageUrl(), null,
					3, (byte) 1);
			return;
		}
		// Type 10 results are prefetched pages, kept only if the page the user is on is still a
		// book URL.
		if (type == 10) {
			if (!UrlUtil.isBookUrl(PageManager.getInstance().getCurrentPage().getNodeKey())) {
				return;
			}
		}
		WmlParser wmlParser = null;
		try {
			(wmlParser = WmlParser.newInstance()).loadStream(response.inputStream, "utf-8");
			wmlParser.parse();
			ItemList nodes = wmlParser.getNodes();
			// A null node list, or a single node whose title is the fixed placeholder string,
			// means an empty page; nothing is inserted.
			if (nodes == null
					|| (nodes.size() == 1 && wmlParser.getTitle().equals("未命名"))) {
				AppConfig.pageLoading = false;
				return;
			}
			PageLinks links;
			// Links come from the in-memory index. Failing that, the index is rebuilt from
			// MobileStore. With no stored index, the URL is requested again as type 8 through
			// openPage, which also counts a visit.
			if ((links = PageIndex.parseLinks(url)) == null) {
				MobileStore mobileStore = new MobileStore();
				if (mobileStore.load() == null) {
					AppConfig.pageLoading = false;
					this.openPage(url, null, 3, (byte) 8);
					return;
				}
				PageIndex.getInstance(mobileStore.load());
				// Even with the stored index loaded, an unmatched URL yields no page.
				if ((links = PageIndex.parseLinks(url)) == null) {
					return;
				}
			}
			ElementFilter elementFilter = new ElementFilter(links);
			int i;
			String baseUrl = (i = url.indexOf("/", 14)) >= 0 ? url.substring(0, i) : url;
			ItemList nodeList = MenuBuilder.getInstance().buildItems(
					nodes, elementFilter, baseUrl, url);
			// On a type 11 response, when getSearchMode() returns 3 and the page holds no view link,
			// a search-result page is requested instead of showing this one.
			if ((type == 11) && (3 == PageIndex.getSearchMode())) {
				boolean hasViewLink = false;
				// Items of itemType 2 are LinkItems; i is reused as the loop index.
				for (i = 0; i < nodeList.size(); i++) {
					MenuItem item;
					if ((item = (MenuItem) nodeList.get(i)).itemType == 2) {
						LinkItem linkItem = (LinkItem) item;
						if (UrlUtil.isViewUrl(linkItem.url)) {
							hasViewLink = true;
							break;
						}
					}
				}
				if (!hasViewLink) {
					AppConfig.pageLoading = false;
					this.openUrl(ServerUrls.getInstance().getBookHostBase()
							+ "book30/Auto?na=search_result&pn=1&proID=111", UrlUtil
									.buildPostBody(), 3, (byte) 1);
					return;
				}
			}
			// The inserted page keeps the full URL as its node key and the base as its url, with
			// fixed mode 22, kind 2 and layout 2.
			BookPage page = new BookPage();
			page.setMode((byte) 22);
			page.setKind((byte) 2);
			page.setTitle(wmlParser.getTitle());
			page.setBaseUrl("");
			page.setLayout((byte) 2);
			page.setNodeKey(url);
			page.setUrl(baseUrl);
			page.setItems(nodeList);
			page.setModified(true);
			// Type 10 pages are inserted prefetched without layout, and the loader's requesting
			// flag is cleared. Other types become the pending page and are laid out from the first
			// item.
			if (type == 10) {
				page.prefetched = true;
				PageManager.getInstance().insertPage(page, true);
				BookPageLoader.getInstance(this).resetRequesting(false);
			} else {
				// As for a type 1 page, the history page shown so far is dropped, or it would come
				// back as the current page under the next history page.
				if (!PageManager.getInstance().isEnabled()
						&& PageManager.getInstance().getHistory().size() > 0)
					PageManager.getInstance().getHistory().remove(0);
				PageManager.getInstance().insertPage(page, false);
				// Enabling the manager keeps onResponse from dropping another history entry on the
				// next type 1 response.
				PageManager.getInstance().setEnabled(true);
				PageManager.getInstance().setPendingPage(page);
				// Layout restarts from item 0 with no saved position and scrolling on.
				this.layoutPage(0, 0, false, true, null);
			}
			if (UrlUtil.isBookUrl(url)) {
				// The visit is recorded against the next-page URL found among the new items.
				StatsClient.recordVisit(UrlUtil.findNextPageUrl(nodeList, baseUrl));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (wmlParser != null) {
				// The parser is closed and ended even when parsing threw.
				wmlParser.close();
				wmlParser.end();
			}
			AppConfig.pageLoading = false;
			updateMenuState();
			ReaderScreen.debugMode = true;
			System.gc();
		}
	}

	/**
	 * Routes by request type. Type 15 is ignored, 14 carries the service list, and 13 carries the
	 * page index, which is stored. Types 8, 10 and 11 go to handleResponse, a funid=9 URL is
	 * parsed without the state resets, and every other type takes the general path.
	 */
	public final void onResponse(ConnectionThread response) {
		// Any response, even one ignored below, resets the retry count.
		retryHandler.resetRetry();
		if (busy)
			busy = false;
		byte type = response.request.type;
		String url = response.request.getUrl();
		if (type == 15)
			return;
		if (type == 14) {
			// The service list is loaded first; on first load the one-page URL is opened next,
			// later responses only report a page view.
			ServerList.getInstance().loadServiceList(response.inputStream);
			if (firstLoad) {
				this.openUrl(ServerUrls.getInstance()
						.getOnePageUrl(), null, 3, (byte) 1);
				return;
			}
			reportPageView();
			AppConfig.pageLoading = false;
			if (this.stopped)
				return;
			firstLoad = false;
			return;
		}
		// The alignment prefix is submitted once, guarded by the static AppConfig.prefixSent.
		if (!AppConfig.prefixSent) {
			String prefix = AppConfig.alignment + "T";
			BackgroundTasks.getInstance().submit(prefix);
			AppConfig.prefixSent = true;
		}
		// A cancelled request is dropped here and its flag cleared, so resumeRequest only marks the
		// request and this method does the cleanup.
		if (response.request != null && !response.request.isCancelled()) {
			if (response != null && type == 13) {
				// The type 13 body is the page index; its bytes are saved in MobileStore so
				// handleResponse can rebuild it later, and the stats URL is then opened as type 1.
				byte[] indexData = PageIndex.getInstance(
						response.inputStream).toBytes();
				new MobileStore().save(indexData);
				this.openUrl(ServerUrls.getInstance().getStatsUrl(), null,
						3, (byte) 1);
				return;
			}
			if ((response != null && type == 8)
					|| type == 10
					|| type == 11) {
				handleResponse(response);
				// handleResponse has already cleared pageLoading; only the loading indicator is
				// left to hide.
				this.menu.setLoadingShown(false);
				return;
			}
			if (url.indexOf("funid=9") != -1) {
				// funid=9 responses skip every flag reset and history change below.
				parseResponse(response, null, true, false);
			} else {
				if (type == 6) {
					AppConfig.soundOn = false;
				}
				if (this.currentView != null
						&& this.currentView.textView != null) {
					// A new page starts scrolled to its top.
					this.currentView.textView.pageOffset = 0;
				}
				AppConfig.isSearching = false;
				AppConfig.isDirty = false;
				AppConfig.vibrate = false;
				// With empty history, any page except the guide page enables the manager.
				if (PageManager.getInstance().getHistory().size() == 0
						&& url.indexOf("na=Guide_Page") == -1) {
					PageManager.getInstance().setEnabled(true);
				}
				// Like handleResponse, a type 1 response while the manager is disabled drops the
				// first history entry; funid=2 URLs are exempt.
				if (!PageManager.getInstance().isEnabled()
						&& type == 1
						&& url.indexOf("funid=2") == -1) {
					if (PageManager.getInstance().getHistory().size() > 0)
						PageManager.getInstance().getHistory()
								.remove(0);
					if (url.indexOf("na=Guide_Page") == -1)
						PageManager.getInstance().setEnabled(true);
				}
				AppConfig.pageLoading = false;
				ReaderScreen.debugMode = true;
				parseResponse(response, null, true, false);
				this.menu.reloadButtons(true);
				updateMenuState();
				// On first load the page view is reported only when the URL has no page-links
				// entry; a pending replyFailed skips this once and is then cleared.
				if (firstLoad && !AppConfig.replyFailed && type != 6) {
					if (busy)
						return;
					if (null == PageIndex.parseLinks(url)) {
						reportPageView();
					}
					AppConfig.pageLoading = false;
					if (!this.stopped)
						firstLoad = false;
				} else if (AppConfig.replyFailed) {
					AppConfig.replyFailed = false;
				}
			}
		} else {
			RequestDispatcher.current.setCancelled(false);
		}
		// Reached by all paths except the early returns for types 13, 14 and 15, and for 8, 10 and
		// 11, which hide the indicator themselves.
		this.menu.setLoadingShown(false);
	}

	private static void reportPageView() {
		// The visit count goes out as a type 13 request, e.g. count 7 appends "&pv=7"; the counter
		// is reset once the request is sent.
		int count = VisitCounter.getInstance().getCount();
		StringBuffer url = new StringBuffer(ServerUrls
				.getInstance().getYdUrl());
		url.append("&pv=");
		url.append(count);
		UrlUtil.sendRequest(url.toString(), null, 3, (byte) 13);
		VisitCounter.getInstance().reset();
	}

	public final void onError(ConnectionThread response, int errorCode) {
		// The queue is advanced before the retry handler decides, so later requests are not held
		// up by the failed one.
		RequestDispatcher.finishCurrent();
		RequestDispatcher.sendNext();
		retryHandler.handleError(response.request, errorCode);
	}

	public final void parseResponse(ConnectionThread connectionThread,
			DataInputStream dataInputStream, boolean forceReload,
			boolean keepScroll) {
		// connectionThread may be null when a stored stream is passed in, as showMainScreen does.
		ResponseLoader loader = new ResponseLoader(this);
		loader.configure(connectionThread, dataInputStream,
				forceReload, keepScroll);
		loader.load();
	}

	public final void parseTextPage(DataInputStream dataInputStream,
			String url, byte type, boolean prefetch, boolean suppressLayout, boolean autoDownload) {
		StreamLoader loader = new StreamLoader(this);
		loader.configure(
				dataInputStream, url, type, prefetch, suppressLayout, autoDownload);
		loader.load();
	}

	public final void showContent(DataInputStream dataInputStream,
			byte requestKind, byte type, boolean prefetch,
			String url, boolean suppressLayout, boolean autoDownload) {
		ResponseHandler responseHandler = new ResponseHandler(this);
		responseHandler.configure(dataInputStream, requestKind,
				type, prefetch, url, suppressLayout, autoDownload);
		responseHandler.load();
	}

	/**
	 * Lays out the current page from startIndex and positions. On the first call it swaps the
	 * progress view for the reading widgets; later calls only refresh the text. The toolbar gets
	 * the clock digits and the page title each time.
	 */
	public final void layoutPage(int startIndex, int positions,
			boolean flag, boolean isScrollable, Typesetter typesetter) {
		// Saved pages always lay out with view mode 0, whatever the image mode.
		byte viewMode = AppConfig.imageMode;
		if (AppConfig.isSaved)
			viewMode = 0;
		checkView();
		refreshPopup();
		BookPage page = PageManager.getInstance().getCurrentPage();
		updateMenuState();
		ItemList items = page.getItems();
		int[] timeDigits = AccountService
				.clockDigits(this.toolbar.getMinutes());
		this.toolbar.setTimeDigits(timeDigits);
		this.toolbar.setTitle(page.getTitle());
		// First call only: the progress view is dropped and the content page, popup, toolbar, menu
		// and indicator are added in this order.
		if (progressView != null) {
			removeWidget(progressView);
			progressView.setVisible(false);
			progressView = null;
			currentView.createView();
			addWidget(currentView);
			pageIndicator.setVisible(true);
			addWidget(popup);
			addWidget(toolbar);
			addWidget(menu);
			addWidget(pageIndicator);
			// Layout mode 1 hides the toolbar.
			if (AppConfig.layoutMode == 1)
				toolbar.setVisible(false);
		} else {
			currentView.refreshText();
		}
		int lineGap = AppConfig.lineGap;
		// A typesetter still at work is cancelled, and a fresh one on the same task queue lays out
		// this page; this.renderer keeps the cancelled instance.
		if (AppConfig.isSaved || renderer.isTypesetting()) {
			if (this.renderer.isTypesetting()) {
				this.renderer.cancel();
			}
			new Typesetter(
					this.taskQueue).setup(items, 0, 0, AppConfig.lineWidth,
					AppConfig.textAreaHeight, AppConfig.font,
					AppConfig.charWidth, AppConfig.lineHeight, lineGap, viewMode,
					AppConfig.columnCount, AppConfig.pageLineCount, startIndex,
					positions, 40, 20, page, flag,
					isScrollable, false);
			return;
		}
		this.renderer.setup(items, 0, 0, AppConfig.lineWidth,
				AppConfig.textAreaHeight, AppConfig.font, AppConfig.charWidth,
				AppConfig.lineHeight, lineGap, viewMode, AppConfig.columnCount,
				AppConfig.pageLineCount, startIndex, positions, 40, 20, page, flag,
				isScrollable, false);
	}

	/**
	 * The first matching condition sets the left and right button modes; later branches are not
	 * checked. Info pages use left mode -1. Nothing changes while a popup is visible or no page is
	 * current.
	 */
	public final void updateMenuState() {
		BookPage page;
		if ((page = PageManager.getInstance()
				.getCurrentPage()) != null && !isPopupActive()) {
			byte mode = page.getMode();
			String key = page.getNodeKey();
			// Defaults 1 and 5 stay only when no branch below matches.
			int leftMode = 1;
			int rightMode = 5;
			// A load in progress outranks every page mode.
			if (AppConfig.pageLoading) {
				leftMode = 9;
				rightMode = 4;
			} else if (mode == 20) {
				leftMode = 9;
				rightMode = 3;
			} else if (AppConfig.isSaved) {
				if (InputField.getEditing()) {
					leftMode = 9;
					rightMode = 7;
				} else {
					leftMode = 9;
					rightMode = 0;
				}
			} else if (AppConfig.isDirty) {
				leftMode = 2;
				rightMode = 3;
			} else if (AppConfig.isSearching) {
				leftMode = 1;
				rightMode = 3;
			} else if (AppConfig.isDirty) {
				leftMode = 1;
				rightMode = 3;
			} else if (mode == 2) {
				if (AppConfig.hasBorder) {
					leftMode = 1;
					rightMode = 0;
				} else {
					leftMode = 1;
					rightMode = 3;
				}
			} else if (mode == 3) {
				if (isInfoPage()) {
					leftMode = -1;
					rightMode = 3;
				} else {
					leftMode = 2;
					rightMode = 3;
				}
			} else if (isInfoPage()) {
				leftMode = -1;
				rightMode = 3;
			} else if (0 == PageManager.getInstance().getCursor()
					&& key.indexOf("na=W_Page") != -1) {
				leftMode = 1;
				rightMode = 6;
			}
			// Showing a protected or book URL clears the offline flag.
			if (null != page
					&& (AccountService.isProtectedUrl(key) || UrlUtil
							.isBookUrl(key))) {
				AppConfig.isOffline = false;
			}
			menu.setLeftButtons((byte) leftMode);
			menu.setRightButtons((byte) rightMode);
			// false is passed here, where onResponse passes true after parsing.
			menu.reloadButtons(false);
		}
	}

	/**
	 * Updates the clock, title and text like layoutPage does, without typesetting; a current page
	 * must exist.
	 */
	public final void refreshLayout() {
		BookPage page = PageManager.getInstance().getCurrentPage();
		int[] timeDigits = AccountService
				.clockDigits(this.toolbar.getMinutes());
		this.toolbar.setTimeDigits(timeDigits);
		this.toolbar.setTitle(page.getTitle());
		this.currentView.refreshText();
	}

	public final void enqueueRequest(Request request) {
		// Everything after "&ct=" is replaced by the current language. With language 2,
		// "x?a=1&ct=0&w=240" becomes "x?a=1&ct=2", and the w parameter is lost.
		if (request.getUrl().indexOf("&ct=") != -1) {
			request
					.setUrl(request.getUrl().substring(0,
									(request.getUrl().indexOf("&ct=") + 4))
									+ AppConfig.language);
		}
		// Unlike openRequest, this path never shows the loading indicator.
		dispatcher.enqueue(request);
	}

	/**
	 * /book URLs get tracking parameters added to the query string and the rest of the request
	 * data in a POST body. Other URLs take their type from the AppConfig.pageUrls table, or become
	 * type 8 when they use the cmread scheme.
	 */
	public final void openUrl(String url, byte[] postData,
			int headerParam, byte type) {
		if (this.stopped) {
			return;
		}
		byte nextType = type;
		int index;
		// A stored page key (history, bookmark, recent read) has no host: it goes to the book host.
		if (url.startsWith("/book")) {
			url = ServerUrls.getInstance().getBookHostBase() + url.substring(1);
		}
		if ((index = url.indexOf("/book")) >= 0) {
			/* extra parameters travel in the POST body */
			StringBuffer params = new StringBuffer();
			int i;
			int proId = 140;
			// Bag_Page needs a stored query; without one the login form is shown and nothing is
			// sent.
			if ((i = url.indexOf("na=Bag_Page", index)) != -1) {
				if (AppConfig.lastQuery == null || AppConfig.lastQuery.equals("")) {
					PageMenu.getInstance().showLoginForm();
					return;
				}
				params.append("&sid=" + AppConfig.userName);
				// The search starts 11 characters past i, the length of "na=Bag_Page": ac=2 shows
				// the removal wait dialog and ac=1 the add wait dialog.
				if (url.indexOf("&ac=2", 11 + i) != -1)
					MkBookApp.controller.showDialog("请稍候，正在删除书籍…", "",
							"取消", (byte) 9, (byte) 4, null);
				else if (url.indexOf("&ac=1", 11 + i) != -1) {
					MkBookApp.controller.showDialog("请稍候，正在加入书包…", "",
							"取消", (byte) 9, (byte) 4, null);
				}
			}
			// Any existing proID is cut off along with everything after it, so the fixed 140
			// appears exactly once.
			if ((i = url.indexOf("&proID=", index)) >= 0) {
				url = url.substring(0, i);
			}
			StringBuffer fullUrl = new StringBuffer(url);
			fullUrl.append("&proID=");
			fullUrl.append(proId);
			fullUrl.append("&cs=");
			fullUrl.append(8);
			fullUrl.append("&vps=");
			fullUrl.append(AppConfig.deviceId);
			String source;
			if (this.pageManager.getCurrentPage() != null) {
				fullUrl.append("&ref=");
				// ref is the URL's own na parameter, and empty when no page is current.
				source = AccountService.getParam(url, "na");
				fullUrl.append(source);
			} else {
				fullUrl.append("&ref=");
			}
			if (this.firstRequest) {
				this.firstRequest = false;
				fullUrl.append("&if=1");
			} else {
				fullUrl.append("&if=0");
			}
			fullUrl.append("&fm=shw");
			String pageUrl = fullUrl.toString();
			params.append("&pver=");
			params.append(3);
			params.append("&softid=");
			params.append(14);
			params.append("&ps=");
			// Page size grows with the list size: listSizeIndex 0 gives 10, listSizeIndex 2 gives 30.
			params.append(10 * (AppConfig.listSizeIndex + 1));
			params.append("&down=1");
			if (AccountService.isProtectedUrl(pageUrl)) {
				// useTime=1 is sent only once, on the first protected request after startupState
				// was 1.
				if (1 == AppConfig.startupState) {
					params.append("&useTime=1");
					AppConfig.startupState = 0;
				} else {
					params.append("&useTime=0");
				}
				params.append("&gzip=");
				params.append(1);
			}
			params.append("&ver=2.0&stp=10&w=");
			params.append(ScreenManager.screenWidth);
			params.append("&h=");
			params.append(ScreenManager.screenHeight);
			params.append("&ct=");
			params.append(AppConfig.language);
			if (AppConfig.hasCover) {
				int lct = AppConfig.language;
				// lct is the language minus one, wrapping 0 to 2: language 0 gives lct 2, language
				// 2 gives 1; it is sent only once per hasCover.
				if (--lct < 0) {
					lct = 2;
				}
				params.append("&lct=");
				params.append(lct);
				AppConfig.hasCover = false;
			}
			params.append("&ggnum=");
			params.append(AppConfig.lastQuery);
			params.append("&sid=");
			params.append(AppConfig.userName);
			// Anonymous funid=2 requests carry the bookmarked book IDs.
			if (pageUrl.indexOf("funid=2") != -1
					&& (AppConfig.userName == null || AppConfig.userName.equals(""))) {
				params.append("&bookids=");
				params.append(buildBookIds());
			}
			// The caller's POST data comes first and the built parameters follow it.
			openRequest(pageUrl, concatBytes(postData, params.toString().getBytes()),
					headerParam, type);
			params.delete(0, params.length());
			// Read as (type not 2 and not 9) or isSaved: types 2 and 9 leave pageLoading alone
			// unless the page is saved.
			if (type != 2 && type != 9 || AppConfig.isSaved) {
				AppConfig.pageLoading = true;
			}
			return;
		}
		if (!url.startsWith("cmread")) {
			// pageUrls and pageCodes are parallel arrays; the first matching entry sets the type,
			// and type 5 gets an encoded download-path serial.
			for (index = 0; index < AppConfig.pageUrls.length; index++)
				if (url.indexOf(AppConfig.pageUrls[index]) >= 0) {
					nextType = AppConfig.pageCodes[index];
					if (5 == nextType) {
						url = new StringBuffer().append(url).append("?serial=")
								.append(
										AccountService
												.encodeSerial(AppConfig.downloadPath))
								.toString();
					}
					break;
				}
		} else {
			nextType = 8;
			url = new StringBuffer().append("http").append(url.substring(6))
					.toString();
		}

		updateMenuState();

		openRequest(url, postData, headerParam, nextType);
	}

	/**
	 * A null prefix returns suffix itself, not a copy; suffix must not be null. A 3-byte prefix
	 * and a 4-byte suffix give 7 bytes, prefix first.
	 */
	private static byte[] concatBytes(byte[] prefix, byte[] suffix) {
		byte[] result;
		if (prefix != null) {
			byte[] mergedByteArray = new byte[prefix.length + suffix.length];
			int index;
			for (index = 0; index < prefix.length; index++) {
				mergedByteArray[index] = prefix[index];
			}
			int keyIndex = 0;
			while (index < mergedByteArray.length) {
				mergedByteArray[index] = suffix[keyIndex];
				index++;
				keyIndex++;
			}
			result = mergedByteArray;
		} else {
			result = suffix;
		}
		return result;
	}

	public final void openPage(String url, byte[] postData,
			int headerParam, byte type) {
		if (stopped) {
			return;
		}
		// Type 13 requests are sent unchanged and are not counted as visits.
		if (type == 13) {
			openRequest(url, postData, headerParam, type);
			return;
		}
		// Every other type counts a visit and gets the cm parameter appended.
		VisitCounter.getInstance().increment();
		openRequest(UrlUtil.appendCmParam(url), postData, headerParam, type);
		if (AppConfig.soundOn) {
			AppConfig.pageLoading = false;
		}
	}

	public final void openRequest(String url, byte[] postData,
			int headerParam, byte type) {
		// The loading indicator is shown only for pages the user waits on. Bag_Page without a
		// query, types 2, 3, 4, 10, 13 and 15, funid=2, funid=10, the verification-image URL and
		// one fixed URL prefix are all sent without it.
		if ((url.indexOf("na=Bag_Page") == -1 || (AppConfig.lastQuery != null && !AppConfig.lastQuery.equals("")))
				&& type != 2
				&& type != 3
				&& type != 4
				&& type != 10
				&& type != 13
				&& type != 15
				&& url.indexOf("funid=2") == -1
				&& url.indexOf("VacodeJPG.aspx") == -1
				&& url.indexOf("funid=10") == -1
				&& !url.startsWith("http://paygateway.example/")) {
			AppConfig.pageLoading = true;
			this.menu.setLoadingShown(true);
			this.menu.reloadButtons(true);
		}
		Request request = new Request(url, postData, headerParam, this, type);
		dispatcher.enqueue(request);
		// With soundOn set, pageLoading is cleared again right after queuing.
		if (AppConfig.soundOn) {
			AppConfig.pageLoading = false;
		}
	}

	/**
	 * Marks only the in-flight request as cancelled; onResponse drops its result and clears the
	 * flag.
	 */
	public final void resumeRequest() {
		if (RequestDispatcher.current == null)
			return;
		menu.reloadButtons(true);
		this.menu.setLoadingShown(false);
		RequestDispatcher.current.setCancelled(true);
	}

	public final void showMainScreen() {
		if (AppConfig.isFirstRun) {
			// The stored message keeps only the part of the date-time string before its first
			// space.
			AppConfig.lastMessage = AccountService.currentDateTime();
			AppConfig.lastMessage = AppConfig.lastMessage.substring(0,
					AppConfig.lastMessage.indexOf(" "));
			AppConfig.maxRetries++;
		}
		// Restores the saved page from the "PageData" record: a byte that must be 0, an int
		// length, the page bytes, two ints for start index and position count, then an int flag
		// that is 1 when loader state follows. With no record or a zero length, the entrance URL
		// is requested as type 14 instead.
		DataInputStream dataInputStream = null;
		try {
			// the page tree's root, the home page, on every start
			String homeUrl = AccountService.normalizeUrl(ServerUrls.getInstance().getWPageUrl());
			// The home page is set up as the root on every start, before any restore.
			PageManager.getInstance().initHomePage(homeUrl, (byte) 0);
			BackgroundTasks.getInstance();
			if ((dataInputStream = BackgroundTasks.openRecord("PageData")) == null) {
				AppConfig.enabled = true;
				this.openUrl(ServerUrls.getInstance().getEntranceUrl(),
						null, 3, (byte) 14);
				return;
			}
			AppConfig.enabled = false;
			// A non-zero first byte ends the restore silently, and the record is not deleted.
			if (dataInputStream.readByte() != 0) {
				return;
			}
			int length;
			if ((length = dataInputStream.readInt()) == 0) {
				openUrl(ServerUrls.getInstance().getEntranceUrl(), null,
						3, (byte) 14);
				return;
			}
			byte[] pageData = new byte[length];
			dataInputStream.readFully(pageData, 0, pageData.length);
			AppConfig.isAuthorized = true;
			AppConfig.isPrivate = false;
			if (AppConfig.isFirstRun) {
				AppConfig.isFirstRun = false;
				AppConfig.loginCount = 1;
			}
			parseResponse(null, AccountService.toStream(pageData),
					false, false);
			// A restored protected page with a protected list is not shown; the home URL is opened
			// through openLink instead.
			if (AccountService.isProtectedUrl(PageManager.getInstance().getCurrentPage()
					.getNodeKey())
					&& AccountService.isProtectedList(this.pageManager
							.getCurrentPage().getItems())) {
				if (this.currentView.textView == null) {
					this.currentView.createView();
				}
				openLink(homeUrl);
				return;
			}
			if (UrlUtil.isBookUrl(homeUrl)) {
				String val = UrlUtil.findNextPageUrl(PageManager.getInstance()
						.getCurrentPage().getItems(), PageManager.getInstance()
						.getCurrentPage().getUrl());
				StatsClient.recordVisit(val);
			}
			int[] restored = new int[2];
			restored[0] = dataInputStream.readInt();
			restored[1] = dataInputStream.readInt();
			if (dataInputStream.readInt() == 1) {
				BookPageLoader.getInstance(this).restoreState(
						dataInputStream);
			}
			// Start and current index both return to the saved start index after relayout.
			if (PageManager.getInstance().getCurrentPage()
					.needsRelayout()) {
				this.layoutPage(restored[0], restored[1],
						false, true, null);
				menu.reloadButtons(true);
				PageManager.getInstance().getCurrentPage().startIndex = restored[0];
				PageManager.getInstance().getCurrentPage().currentIndex = restored[0];
			}
			if (this.progressView != null) {
				removeWidget(progressView);
				progressView.setVisible(false);
				progressView = null;
				addWidget(currentView);
			}
			BackgroundTasks.getInstance();
			// The record is deleted once restored, so the next start fetches fresh data.
			BackgroundTasks.deleteRecord("PageData");
			if (firstLoad && !AppConfig.replyFailed) {
				firstLoad = false;
				openUrl(ServerUrls.getInstance().getEntranceUrl(), null,
						3, (byte) 14);
			} else if (AppConfig.replyFailed) {
				AppConfig.replyFailed = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// Any failure also deletes the record and falls back to the entrance request.
			BackgroundTasks.getInstance();
			BackgroundTasks.deleteRecord("PageData");
			this.openUrl(ServerUrls.getInstance().getEntranceUrl(), null,
					3, (byte) 14);
		} finally {
			try {
				if (dataInputStream != null)
					dataInputStream.close();
			} catch (IOException iox) {
			}
		}
	}

	/**
	 * Frame loop on the thread started by start(). Each frame handles pending or held keys, clears
	 * the pause flag, refreshes the clock after idle, calls isScrollable on visible widgets,
	 * repaints when flagged and sleeps out the rest of frameDelay.
	 */
	public final void run() {
		try {
			long time;
			while (true) {
				time = System.currentTimeMillis();

				// A press sets ticks to 1, and the next two frames raise it to 2 and 3 while
				// handling the key normally. On the third frame it reaches 4, and from then on the
				// last key repeats every frame at the 40 ms period.
				if (this.keyHoldTicks > 0) {
					if ((++this.keyHoldTicks) > 3) {
						/* key held down: repeat the last key without waiting for a new press */
						try {
							paused = true;
							dispatchKey();
							paused = false;
							if (isPopupActive()) {
								ReaderScreen.debugMode = true;
							} else if (!handleBookKey()) {
								requestRepaint();
							}
						} catch (Exception exception) {
						}
					} else
						processKeyInput();
				} else {
					processKeyInput();
				}
				if (3 < keyHoldTicks) {
					frameDelay = 40;
				}
				// After four paused frames, if the current item is an input field it gets a click
				// at -1000,-1000, a point outside the screen.
				if (AppConfig.isPaused && ++AppConfig.pausedFrames >= 4) {
					MenuItem item;
					if ((item = (MenuItem) PageManager.getInstance().getCurrentPage().getItems()
							.get(PageManager.getInstance().getCurrentPage().currentIndex)).itemType == 4)
						AccountService.clickField(-1000, -1000, (InputField) item);
					AppConfig.pausedFrames = 0;
					AppConfig.isPaused = false;
				}
				long endTime = System.currentTimeMillis();
				// 60000 ms of summed delay is 300 frames at 200 ms.
				this.idleMillis += frameDelay;
				if (this.idleMillis > 60000L) {
					if (toolbar != null) {
						int[] timeDigits = AccountService
								.clockDigits(this.toolbar.getMinutes());
						toolbar.setTimeDigits(timeDigits);
						this.idleMillis = 0L;
						this.showText(true);
						ReaderScreen.debugMode = true;
					}
				}
				// isScrollable is called for its side effect on each visible widget and each child
				// of a visible group; the return value is ignored.
				for (int i = 0; i < this.widgets.size(); i++) {
					Widget widget = (Widget) this.widgets.get(i);
					if (widget.isVisible()) {
						if ((widget instanceof WidgetGroup)) {
							ItemList children = ((WidgetGroup) widget).children;
							for (int j = 0; j < children.size(); j++) {
								((Widget) children.get(j)).isScrollable();
							}
						}
						widget.isScrollable();
					}
				}

				// Repaint requests made during the frame are merged into one repaint.
				if (ReaderScreen.debugMode) {
					requestRepaint();
					ReaderScreen.debugMode = false;
				}
				// Only the part of the frame measured up to endTime counts against frameDelay; a
				// frame that ran long yields instead of sleeping.
				if (endTime - time < frameDelay) {
					try {
						Thread.sleep(frameDelay - (endTime - time));
					} catch (Exception x) {
					}
					continue;
				}
				Thread.yield();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void refreshClock() {
		int[] timeDigits = AccountService.clockDigits(this.toolbar.getMinutes());
		this.toolbar.setTimeDigits(timeDigits);
	}

	/**
	 * The progress view, while loading, gets the press first; otherwise the popup, then the menu,
	 * then the text view.
	 */
	protected final void pointerPressed(int x, int y) {
		if (!isPopupActive() && AppConfig.soundEnabled)
			AppConfig.soundEnabled = false;
		if (isLoading() && !isPopupActive()) {
			progressView.handlePointer(x, y);
			return;
		}
		if (isPopupActive()) {
			this.popup.onPress(x, y);
		} else if (!this.menu.handlePress(x, y)) {
			ContentPage view = this.currentView;
			if (view.textView != null) {
				view.textView.onPointerPressed(x, y);
			}
		}
		ReaderScreen.debugMode = true;
	}

	protected final void pointerReleased(int x, int y) {
		// Same order as pointerPressed, except that the sound flag is left untouched.
		if (isLoading() && !isPopupActive()) {
			progressView.handlePointerReleased();
			return;
		}
		if (isPopupActive()) {
			this.popup.releaseAction();
		} else if (!this.menu.handleRelease(x, y)) {
			ContentPage view = this.currentView;
			if (view != null) {
				if (view.textView != null) {
					view.textView.onPointerReleased(x);
				}
			}
		}
		ReaderScreen.debugMode = true;
	}

	/**
	 * Drags skip the progress view: the popup, then the menu, then the text view.
	 */
	protected final void pointerDragged(int x, int y) {
		if (isPopupActive()) {
			this.popup.onDrag(x, y);
		} else if (!this.menu.handleDrag(x, y)) {
			ContentPage view = this.currentView;
			if (view.textView != null) {
				view.textView.onPointerDragged(x, y);
			}
		}
		ReaderScreen.debugMode = true;
	}

	protected final void keyPressed(int keyCode) {
		if (AppConfig.soundEnabled) {
			AppConfig.soundEnabled = false;
		}
		int action = getGameAction(keyCode);
		// While the progress view is up, the only key acted on here is the right soft key, and
		// only in phase 3, where it exits the application.
		if (progressView != null && progressView.state != 1
				&& !isPopupActive()) {
			if (action != AppConfig.rightSoftKeyCode)
				return;
			if (progressView.getPhase() != 3) {
				return;
			}
			MkBookApp.instance.exit();
		}
		// Printable codes from 35 to 57 and from 65 to 122, minus 91 to 96 (so '#', '*', digits
		// and letters), act as shortcuts only in menu view state 1 and outside text editing.
		// Navigation keys in that set still go to setKeyState, and in other view states these
		// codes are dropped.
		if (!isPopupActive() && progressView == null
				&& ((34 < keyCode && 58 > keyCode) || (64 < keyCode && 91 > keyCode) || (96 < keyCode && 123 > keyCode))
				&& (this.currentView == null || !InputField.getEditing())) {
			byte state = this.menu.viewState;
			if (state == 1) {
				if (keyCode == AppConfig.keyDown || keyCode == AppConfig.keyUp
						|| keyCode == AppConfig.keyLeft || keyCode == AppConfig.keyRight
						|| keyCode == AppConfig.keyFire) {
					setKeyState(action, keyCode);
					return;
				}
				if (keyCode == AppConfig.keyNum9) {
					// Bookmarking is skipped while a search or network operation is running.
					if (!AppConfig.isSearching && !AppConfig.isNetworkBusy)
						CommandHandler.getInstance().addBookmark();
				} else if (keyCode == AppConfig.keyNum7) {
					menu.showSkinMenu();
					requestRepaint();
					refreshView();
				} else if (keyCode == AppConfig.keyNum1) {
					if (!isInfoPage()) {
						CommandHandler.getInstance();
						CommandHandler.showLastRead();
					}
				} else if (keyCode == AppConfig.keyNum3) {
					if (!isInfoPage())
						PageMenu.getInstance().showHistoryPage();
				} else if (keyCode == AppConfig.keyHash)
					PageMenu.getInstance().showSearchForm();
				else if (keyCode == AppConfig.keyStar)
					PageMenu.getInstance().showCommentEntry();
				else if (keyCode == AppConfig.keyNum0) {
					menu.toggleFullScreen();
				}
				return;
			}
			return;
		}
		setKeyState(action, keyCode);
	}

	private static boolean isInfoPage() {
		BookPage bookPage = PageManager.getInstance().getCurrentPage();
		if (bookPage
				.getNodeKey().indexOf("local://help") != -1
				|| bookPage.getNodeKey().indexOf("local://about") != -1)
			return true;
		else {
			return false;
		}
	}

	public final void handleCommand(int command) {
		// Requires a text view on the current content page.
		this.currentView.textView.onCommand(command);
	}

	protected final void keyReleased(int keyCode) {
		// Zeroing the ticks stops key repeat, and the text view snaps back unless the controller
		// shows a popup.
		keyHoldTicks = 0;
		if (this.currentView != null && this.currentView.textView != null)
			frameDelay = 200;
		if (this.currentView != null) {
			ContentPage view = this.currentView;
			if (view.textView != null) {
				if (!MkBookApp.controller.isPopupActive()) {
					view.textView.startSnapBack();
				}
			}
		}
	}

	private void setKeyState(int action, int keyCode) {
		// A key already repeating keeps its tick count; FIRE always resets to 0, so it never
		// repeats.
		if (keyHoldTicks == 0) {
			keyHoldTicks = 1;
		}
		if (action == Canvas.FIRE) {
			keyHoldTicks = 0;
		}
		this.lastAction = action;
		this.lastKeyCode = keyCode;
		keyPending = true;
	}

	public final boolean isKeyPending() {
		return keyPending;
	}

	public final void setKeyPending(boolean flag) {
		keyPending = flag;
	}

	/**
	 * Runs the stored key once. After dispatch, a visible popup only needs a repaint. Otherwise
	 * the current page's handleBookKey runs, and a repaint is requested when it returns false.
	 */
	private void processKeyInput() {
		try {
			if (!keyPending)
				return;
			// paused is held true while the key is dispatched.
			paused = true;
			dispatchKey();
			keyPending = false;
			paused = false;
			if (isPopupActive()) {
				ReaderScreen.debugMode = true;
				return;
			}
			if (!handleBookKey())
				requestRepaint();
		} catch (Exception exception) {
			System.out.println("==usScreen=singleKeyException=="
					+ exception.getMessage());
			exception.printStackTrace();
		}
	}

	/**
	 * Keys go to the first taker in this order: popup, progress view, icon menu, settings page,
	 * button bar, then the text view. Each earlier branch returns so a key is consumed once.
	 */
	private void dispatchKey() {
		if (isPopupActive()) {
			this.popup.handleKey(lastAction, lastKeyCode);
			keyPending = false;
			ReaderScreen.debugMode = true;
			paused = false;
			this.currentView.setTextVisible(true);
			return;
		}
		if (this.currentView != null)
			this.currentView.setTextVisible(true);
		if (progressView != null) {
			progressView.handleKey(lastAction);
			keyPending = false;
			paused = false;
			ReaderScreen.debugMode = true;
			return;
		}
		if (menu.iconMenu != null && menu.iconMenu.isVisible()) {
			// With the icon menu open, the right soft key activates the last button instead of
			// reaching the menu.
			if (this.lastAction == AppConfig.rightSoftKeyCode) {
				this.menu.buttonBar.activateLast();
				return;
			}
			this.menu.iconMenu.handleKey(this.lastAction);
			return;
		}
		if (menu.settingsPage != null && menu.settingsPage.isVisible()) {
			if (this.lastAction == AppConfig.rightSoftKeyCode) {
				this.menu.buttonBar.activateLast();
				return;
			}
			this.menu.settingsPage.onKey(this.lastAction);
			return;
		}
		// The soft keys drive the button bar in four cases: left presses an inactive bar, right
		// activates its last button, right on an active bar releases it, and any other key on an
		// active bar goes to the bar.
		if (null != this.menu.buttonBar && !this.menu.buttonBar.isActive()
				&& this.lastAction == AppConfig.leftSoftKeyCode) {
			this.menu.buttonBar.press();
			return;
		}
		if (null != this.menu.buttonBar && !this.menu.buttonBar.isActive()
				&& this.lastAction == AppConfig.rightSoftKeyCode) {
			this.menu.buttonBar.activateLast();
			return;
		}
		if (null != this.menu.buttonBar && this.menu.buttonBar.isActive()
				&& this.lastAction == AppConfig.rightSoftKeyCode) {
			this.menu.buttonBar.release();
			return;
		}
		if (null != this.menu.buttonBar && (this.menu.buttonBar.isActive())) {
			this.menu.buttonBar.onKey(this.lastAction);
			return;
		}
		// Only keys no earlier branch took reach the text view, and only when the controller shows
		// no popup.
		if (this.currentView != null) {
			ContentPage view = this.currentView;
			int action = this.lastAction;
			int keyCode = this.lastKeyCode;
			if (view.textView != null) {
				if (!MkBookApp.controller.isPopupActive())
					view.textView.handleKey(action, keyCode, false);
			}
		}
	}

	public final boolean handleBookKey() {
		BookPage page;
		if ((page = PageManager.getInstance().getCurrentPage()) != null)
			return page.handleInputKey(this.lastAction, this.lastKeyCode);
		else
			return false;
	}

	public final boolean isPageLoaded() {
		ContentPage view = this.currentView;
		if (view.textView != null) {
			// The flag read here is the one handleResponse sets with setModified(true).
			return view.textView.page.isModified();
		}
		return false;
	}

	public final boolean isPopupActive() {
		if (popup != null && popup.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * The reading widgets are in place once the progress view is gone.
	 */
	public final boolean isReady() {
		return progressView == null;
	}

	/**
	 * Focus left an input field; the next frame paints it without the caret.
	 */
	public final void hideCursor() {
		ReaderScreen.debugMode = true;
	}

	public final void setTouchMode(boolean touch) {
		this.touchMode = touch;
	}

	public final int getGameAction(int keyCode) {
		int action;
		// If the platform throws, the raw code stands in as the action.
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
			action = keyCode;
		}
		// Platform game actions are replaced by the raw key code unless they are one of the four
		// directions or FIRE. Codes -6 and -7 are never taken as FIRE, even when the platform
		// reports them so. Two groups of raw codes fold into AppConfig.rightSoftKeyCode and
		// AppConfig.leftSoftKeyCode, so dispatchKey only compares against those two values.
		if (action != Canvas.UP && action != Canvas.DOWN && action != Canvas.LEFT
				&& action != Canvas.RIGHT
				&& (action != Canvas.FIRE || keyCode == -6 || keyCode == -7)) {
			action = keyCode;
			// A raw -7 returns rightSoftKeyCode straight away, skipping the configured-key mapping
			// below.
			switch (keyCode) {
			case -203:
			case -22:
			case -11:
			case -7:
			case 22:
				return AppConfig.rightSoftKeyCode;
			case -202:
			case -21:
			case -10:
			case -6:
			case 21:
				return AppConfig.leftSoftKeyCode;
			default:
				break;
			}
		}
		// Configured keys override the platform: if keyCode equals AppConfig.keyUp, UP is returned
		// whatever the platform reported.
		if (keyCode == AppConfig.keyUp) {
			action = Canvas.UP;
		} else if (keyCode == AppConfig.keyDown) {
			action = Canvas.DOWN;
		} else if (keyCode == AppConfig.keyLeft) {
			action = Canvas.LEFT;
		} else if (keyCode == AppConfig.keyRight) {
			action = Canvas.RIGHT;
		} else if (keyCode == AppConfig.keyFire) {
			action = Canvas.FIRE;
		}
		return action;
	}

	public final ContentPage getCurrentView() {
		return this.currentView;
	}

	public final void checkView() {
		ContentPage v;
		if ((v = this.currentView).textView != null) {
			BookView b = v.textView;
		}
	}

	public final void showPage(int x, int y, int width, int height) {
		this.currentView.setArea(x, y, width, height);
	}

	public final void refreshView() {
		if (this.currentView != null) {
			ContentPage v;
			if ((v = this.currentView).textView != null) {
				BookView b = v.textView;
			}
		}
	}

	public final void resetView() {
		ContentPage view = this.currentView;
		// Relayout, then toolbar visibility follows layout mode: hidden in mode 1, shown
		// otherwise.
		view.layoutPage();
		if (AppConfig.layoutMode == 1)
			toolbar.setVisible(false);
		else
			toolbar.setVisible(true);
		this.pageIndicator.layoutForState(1);
		this.redrawView();
	}

	public final void moveCursorTo(boolean flag, int index) {
		renderer.moveCursorTo(flag, index);
	}

	public final ScrollIndicator getIndicator() {
		return this.pageIndicator;
	}

	public final void redrawView() {
		if (this.currentView != null) {
			ContentPage view = this.currentView;
			if (view.textView != null) {
				view.textView.refresh();
			}
		}
	}

	public final void refreshPopup() {
		if (isPopupActive()) {
			popup.reset();
			this.currentView.setTextVisible(true);
			ReaderScreen.debugMode = true;
			updateMenuState();
		}
	}

	public final void savePageData() {
		if (this.menu != null) {
			this.menu.savePageData();
		}
	}

	public final void prepareView() {
		ContentPage view = this.currentView;
		view.layoutPage();
		// In layout mode 0 the text sits below the title bar: a 30-pixel bar puts it at y 34;
		// other modes use y 4.
		if (AppConfig.layoutMode == 0) {
			view.textView.y = 4 + AppConfig.titleBarHeight;
			view.textView.x = 0;
		} else {
			view.textView.y = 4;
			view.textView.x = 0;
		}
		view.textView.setSize(AppConfig.lineWidth, AppConfig.textAreaHeight);
		this.pageIndicator.layoutForState(1);
		menu.layout(ScreenManager.screenWidth,
				ScreenManager.screenHeight);
		toolbar.layout();
		// The bottom bar is rebuilt after the menu and toolbar have their new sizes.
		SkinManager.getInstance().createBottomBar();
	}

	public final boolean isLoading() {
		if (progressView != null && progressView.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * force is not used; the text is always made visible.
	 */
	public final void showText(boolean force) {
		if (this.currentView != null)
			this.currentView.setTextVisible(true);
	}

	public final void resetState() {
		ReaderScreen.debugMode = true;
		this.showText(true);
		this.refreshView();
		this.requestRepaint();
		this.keyHoldTicks = 0;
		if (this.currentView != null
				&& this.currentView.textView != null)
			this.frameDelay = 200;
	}

	public final void clearFlags() {
		AppConfig.soundOn = false;
		AppConfig.pageLoading = false;
		updateMenuState();
	}

	public final boolean isReading() {
		// Every view state except 2 and 3 counts as reading.
		return menu.viewState != 2 && menu.viewState != 3;
	}

	public final void closeMenu(boolean unused) {
		menu.setViewState((byte) 1);
	}

	public final void clearButtonSelection(int unused) {
		menu.setSelectedButton(-1);
	}

	public final void onDoubleTap() {
		menu.toggleFullScreen();
	}

	/**
	 * Shows a one-text popup. A left key is offered only when leftLabel is non-empty and leftCode
	 * is not -1; otherwise the arrays hold only the right label and code. With leftCode -1, for
	 * example, the labels are [rightLabel] and the codes are [rightCode].
	 */
	public final void showDialog(String text, String leftLabel, String rightLabel,
			byte leftCode, byte rightCode, String target) {
		this.recreatePopup();
		String[] keyLabels = buildKeyStrings(leftLabel, rightLabel, leftCode);
		byte[] keyCodes = buildKeyBytes(leftLabel, leftCode, rightCode);
		ItemList items = new ItemList(1);
		TextBlock textBlock = new TextBlock();
		textBlock.text = text;
		textBlock.displayMode = 1;
		items.add(textBlock);
		this.popup.setContent(items, keyLabels, keyCodes, target, null);
		this.finishLoading();
	}

	public final void showMessageList(ItemList itemList, String leftLabel, String rightLabel,
			byte leftCode, byte rightCode, String target, String waitText,
			boolean sink) {
		AppConfig.isRefreshing = true;
		AppConfig.forcePaint = true;
		this.recreatePopup();
		// Message lists are shown in a popup with scrolling turned off.
		this.popup.setScrollable(false);
		String[] keyLabels = buildKeyStrings(leftLabel, rightLabel, leftCode);
		byte[] keyCodes = buildKeyBytes(leftLabel, leftCode, rightCode);
		this.popup.setContent(itemList, keyLabels, keyCodes, target, waitText);
		this.finishLoading();
	}

	public final void openLink(String url) {
		// The queue is emptied, and any in-flight request is marked cancelled so its response is
		// dropped, before the new link is sent.
		RequestDispatcher.clearQueue();
		BookPageLoader loader = BookPageLoader
				.getInstance(this);
		if (RequestDispatcher.current != null) {
			RequestDispatcher.current
					.setCancelled(true);
			AppConfig.hasBookmark = true;
			loader.resetRequesting(false);
		}
		if (AccountService.isProtectedUrl(url)
				|| UrlUtil.isBookUrl(url)) {
			loader.reset();
		}
		// cmread links are resolved and sent through openPage as type 8; http links holding cmread
		// go the same way unresolved; all others go through openUrl as type 1.
		if (url.startsWith("cmread")) {
			this.openPage(UrlUtil.resolveUrl(url), null,
					3, (byte) 8);
		} else if ((url.startsWith("http:")) && (-1 != url.indexOf("cmread"))) {
			this.openPage(url, null,
					3, (byte) 8);
		} else
			this.openUrl(url, null,
					3, (byte) 1);
	}

	private void finishLoading() {
		// Showing the popup ends any loading state and requests a repaint.
		popup.setVisible(true);
		AppConfig.pageLoading = false;
		ReaderScreen.debugMode = true;
	}

	/**
	 * Kept in step with buildKeyStrings: the same condition yields arrays of the same length.
	 */
	private static byte[] buildKeyBytes(String leftLabel, byte leftCode, byte rightCode) {
		byte[] codes;
		if (!leftLabel.equals("") && leftCode != -1) {
			codes = new byte[2];
			codes[0] = leftCode;
			codes[1] = rightCode;
		} else {
			codes = new byte[1];
			codes[0] = rightCode;
		}
		return codes;
	}

	private static String[] buildKeyStrings(String leftLabel, String rightLabel,
			byte leftCode) {
		String[] labels;
		if (!leftLabel.equals("") && leftCode != -1) {
			labels = new String[2];
			labels[0] = leftLabel;
			labels[1] = rightLabel;
		} else {
			labels = new String[1];
			labels[0] = rightLabel;
		}
		return labels;
	}

	/**
	 * Each call adds a fresh popup with the same size as the one built in loadLibrary.
	 */
	private void recreatePopup() {
		if (isPopupActive())
			popup.reset();
		popup = null;
		popup = new PopupDialog(0, 20, 0, ScreenManager.screenWidth - 40,
				ScreenManager.screenHeight - AppConfig.titleBarHeight
						- AppConfig.buttonBarHeight, this);
		addWidget(popup);
	}

	/**
	 * Joins the bookid parameter from the second column of each bookmark with commas: two entries
	 * give "12,34". With no bookmarks the result is empty.
	 */
	private static String buildBookIds() {
		StringBuffer stringBuffer = new StringBuffer();
		String bookEntries[][] = null;

		if ((bookEntries = BackgroundTasks.getInstance().getBookmarks()) != null) {
			for (int i = 0; i < bookEntries.length; i++) {
				if (i > 0)
					stringBuffer.append(",");
				String bid = AccountService.getParam(bookEntries[i][1], "bookid");
				stringBuffer.append(bid);
			}
		}
		return stringBuffer.toString();
	}
}
