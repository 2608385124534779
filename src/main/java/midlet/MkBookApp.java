/*
 * Runs the MIDlet lifecycle: the first startApp creates one ReaderScreen and exposes it and the
 * MIDlet through static fields. It then shows that screen unless AppConfig.inputFormShown is set.
 * exit saves page data before notifyDestroyed, and openUrl resets controller state whether
 * platformRequest succeeds or throws.
 */
package midlet;

import app.ui2.ReaderScreen;

import app.ui.screen.ScreenManager;
import app.ui3.AppConfig;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MkBookApp — main MIDlet entry point.
 */
public class MkBookApp extends MIDlet {

    /**
     * Both statics stay null until the first startApp runs.
     */
    public static MkBookApp instance;
    public static ReaderScreen controller;

    public MkBookApp() {
    }

    protected void startApp() {
        // first start only: create the controller; on resume just show it again
        if (controller == null) {
            instance = this;
            ScreenManager.display = Display.getDisplay(this);
            controller = new ReaderScreen(0);
            controller.start();
        }
        // When AppConfig.inputFormShown is set, startApp never shows the controller itself.
        if (!AppConfig.inputFormShown) {
            ScreenManager.showScreen(controller);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Called from exit with true, so page data is saved before the MIDlet is destroyed.
        controller.savePageData();
    }

    public final void exit (){
		try {
			// If this throws MIDletStateChangeException, notifyDestroyed is skipped and the
			// exception is swallowed, so the MIDlet keeps running.
			this.destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
		}
	  }

    public final void openUrl(String url) {
        try {
             platformRequest(url);
             controller.resetState();
        } catch (Exception ex) {
        	// Resetting in both paths leaves the controller in the same state even when
        	// platformRequest fails.
        	controller.resetState();
        }
    }

}
