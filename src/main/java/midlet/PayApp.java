package midlet;

import javax.microedition.midlet.MIDlet;

import app.ui.App;

/**
 * Starts the script page engine (payment platform) on its own: its canvas with this MIDlet, then
 * the local deck (base URL, global values, the account list card), whose first card goes on to the
 * server's first deck. App.exitToHome ends it.
 */
public class PayApp extends MIDlet {

    protected void startApp() {
        if (App.instance == null) {
            new App(this).loadDocument(getClass().getResourceAsStream("/local.xml"));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
