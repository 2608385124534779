package app.ui.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import midlet.MkBookApp;

// This class centralizes the screen control.
// The static display variable keeps track of the current Screen of the application.
public final class ScreenManager
{
    public static Display display;
    public static int screenWidth, screenHeight;
    
    public static void showScreen(Displayable s)
    {
        // display must be assigned before the first call; the controller is told only after the
        // screen is set.
        display.setCurrent(s);
        MkBookApp.controller.resetState();
    }
}
