package app.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.collections.AttributeUtil;
import app.expr.ExprException;
import app.model.Bounds;
import app.net.PageLoader;
import app.net.Request;
import app.ui3.ItemList;
import app.wml.WmlParser;

/**
 * Full-screen canvas of the script engine: shows the current card under the logo with the soft-key
 * bar, and the dialog over it. Keys, shown documents and timer events run on a worker thread, one
 * after another, because script actions (alert, print, post) wait there; while the dialog is up,
 * keys go to it directly.
 */
public final class App extends Canvas implements Runnable {
	public static App instance;
	public static Image logo;
	public static Hashtable logoImages = new Hashtable();

	public AlertDialog dialog;
	public MIDlet midlet;
	public Display display;
	public CardPage currentPage;
	public int blinkTick;
	public int animFrame;

	private Hashtable decks = new Hashtable();
	private Stack history = new Stack();
	private ItemList bases = new ItemList();
	// Integer key codes, CardPages to show and ActionElements whose timer fired, in order
	private ItemList tasks = new ItemList();
	private Bounds bounds = new Bounds();
	private Timer ticker = new Timer();
	private boolean running = true;
	private Thread worker = new Thread(this);

	public App(MIDlet midlet) {
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		Bounds.screenHeight = getHeight();
		try {
			logo = Image.createImage("/logo.png");
			logoImages.put("logo", logo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		dialog = new AlertDialog(getWidth(), getWidth() - 10);
		PageLoader.instance = PageLoader.create();
		worker.start();
		// 250 ms ticks: input cursor blink, progress frames and the dialog countdown
		ticker.schedule(new TimerTask() {
			public void run() {
				blinkTick = (blinkTick + 1) % 6;
				animFrame = (animFrame + 1) % 5;
				if (dialog.showing && dialog.countdown > 0 && --dialog.countdown == 0) {
					answer(0);
				}
				repaint();
			}
		}, 250, 250);
		display.setCurrent(this);
	}

	public static App getInstance() {
		return instance;
	}

	public void exitToHome() {
		running = false;
		ticker.cancel();
		PageLoader.instance.stop();
		synchronized (tasks) {
			tasks.notify();
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Parses a script document; its base and wap (global values) elements are taken in, its decks
	 * register themselves, and its first card is shown.
	 */
	public void loadDocument(InputStream in) {
		TagElement document;
		synchronized (WmlParser.INSTANCE) {
			WmlParser.INSTANCE.parse(in);
			try {
				WmlParser.INSTANCE.parseDocument();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = WmlParser.INSTANCE.document;
		}
		CardPage first = scan(document);
		if (first != null) {
			post(first);
		}
	}

	private CardPage scan(TagElement element) {
		if (element == null) {
			return null;
		}
		if (element.kind == 26) {
			bases.add(element);
		} else if (element.kind == 16) {
			for (int i = 0; i + 1 < element.args.length; i += 2) {
				AttributeUtil.defineStoredValue(element.args[i], element.args[i + 1]);
			}
		}
		CardPage first = null;
		if (element instanceof CardPage && !(element instanceof SoftKeyButton)) {
			first = (CardPage) element;
		}
		if (element.children != null) {
			for (int i = 0; i < element.children.size(); i++) {
				CardPage page = scan((TagElement) element.children.get(i));
				if (first == null) {
					first = page;
				}
			}
		}
		return first;
	}

	public void registerDeck(Deck deck) {
		decks.put(deck.id == null ? "" : deck.id, deck);
	}

	/**
	 * "deck#card": the card of a registered deck, or null.
	 */
	public CardPage findPage(String path) {
		int index = path.indexOf('#');
		if (index < 0) {
			return null;
		}
		Deck deck = (Deck) decks.get(path.substring(0, index));
		return deck == null ? null : (CardPage) deck.cards.get(path.substring(index + 1));
	}

	/**
	 * The base element of the highest priority (the latest of equals); its args[1] prefixes "/" URLs.
	 */
	public TagElement pickPriorityItem() {
		TagElement best = null;
		for (int i = 0; i < bases.size(); i++) {
			TagElement base = (TagElement) bases.get(i);
			if (best == null || AttributeUtil.parseInt(base.args[0]) >= AttributeUtil.parseInt(best.args[0])) {
				best = base;
			}
		}
		return best;
	}

	public void showElement(CardPage page, boolean forward) {
		if (forward && currentPage != null && currentPage != page) {
			history.push(currentPage);
		}
		currentPage = page;
		try {
			page.execute();
			page.focusCurrent();
			repaint();
			if (page.eventHandlers != null) {
				for (int i = 0; i < page.eventHandlers.size(); i++) {
					((ActionElement) page.eventHandlers.get(i)).fireEvent(forward ? "onenterforward" : "onenterbackward");
				}
			}
		} catch (ExprException e) {
			e.printStackTrace();
		}
		repaint();
	}

	/**
	 * Back to the previous card; with none left the engine ends.
	 */
	public void goBack() {
		if (history.empty()) {
			exitToHome();
		} else {
			showElement((CardPage) history.pop(), false);
		}
	}

	public void restoreDisplay() {
		display.setCurrent(this);
		repaint();
	}

	public void setDialogLabels(String ok, String cancel) {
		dialog.setLabels(ok, cancel);
		repaint();
	}

	boolean onWorker() {
		return Thread.currentThread() == worker;
	}

	/**
	 * Closes the dialog with this key (0: its countdown ran out). The script it wakes waits on its
	 * target (a request's listener), so it goes on, and may show the next dialog, only once the
	 * dialog has let go of it.
	 */
	private void answer(int keyCode) {
		Object target = dialog.target instanceof Request ? ((Request) dialog.target).listener : dialog.target;
		synchronized (target == null ? dialog : target) {
			if (keyCode == 0) {
				dialog.dismiss();
			} else {
				dialog.handleKey(keyCode);
			}
		}
	}

	void post(Object task) {
		synchronized (tasks) {
			tasks.add(task);
			tasks.notify();
		}
	}

	public void run() {
		while (running) {
			Object task = null;
			synchronized (tasks) {
				if (tasks.size() == 0) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					task = tasks.remove(0);
				}
			}
			if (task instanceof CardPage) {
				showElement((CardPage) task, true);
			} else if (task instanceof ActionElement) {
				try {
					((ActionElement) task).fireEvent("ontimer");
				} catch (ExprException e) {
					e.printStackTrace();
				}
			} else if (task != null) {
				int keyCode = ((Integer) task).intValue();
				if (dialog.showing) {
					answer(keyCode);
				} else if (currentPage != null) {
					bounds.offset = currentPage.scrollOffset;
					currentPage.handleKeyEvent(keyCode, bounds);
				}
				repaint();
			}
		}
	}

	protected void keyPressed(int keyCode) {
		if (dialog.showing) {
			answer(keyCode);
			repaint();
		} else {
			post(new Integer(keyCode));
		}
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		Bounds.screenHeight = height;
		g.setClip(0, 0, width, height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setFont(TagElement.defaultFont);
		int top = 0;
		if (logo != null) {
			g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
			top = logo.getHeight();
		}
		g.setColor(0xdde4e8);
		g.fillRect(0, height - 22, width, 22);
		CardPage page = currentPage;
		if (page != null) {
			if (page.title != null) {
				g.setColor(0x111111);
				g.drawString(page.title, width / 2, (top - TagElement.defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			Bounds b = new Bounds();
			b.top = top + 5;
			b.bottom = height - 22;
			b.left = 5;
			b.right = width - 5;
			b.width = b.right - b.left;
			b.offset = page.scrollOffset;
			b.x = b.left;
			b.y = b.top + b.offset;
			g.setClip(0, b.top, width, b.bottom - b.top);
			g.setColor(0x111111);
			page.paint(g, b);
			bounds = b;
			g.setClip(0, 0, width, height);
		}
		if (dialog.showing) {
			dialog.paint(g, dialog.bounds);
		}
	}
}
