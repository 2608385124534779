/*
 * Collects one line of text on a separate MIDP form. OK passes the entered string to the
 * listener's validateInput, and both OK and Back restore full-screen mode and return to the screen
 * given at construction.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends Form implements CommandListener
{
    private TextField input;
    private Command okCommand;
    private Command backCommand;
    private TagElement listener;
    private Displayable returnScreen;

    public TextInputForm(String title, String value, int maxLength, int constraints, TagElement listener, Displayable returnScreen)
    {
        super(title);

        // The TextField constructor rejects initial text that is illegal for NUMERIC, such as the
        // text null, with an IllegalArgumentException.
        if (constraints == TextField.NUMERIC && "null".equals(value))
        {
            value = ""; // blank text field for initialized numeric input
        }

        input = new TextField("\u8bf7\u8f93\u5165", value, maxLength, constraints);

        okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        addCommand(okCommand);
        addCommand(backCommand);

        append(input);

        this.listener = listener;
        this.returnScreen = returnScreen;
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == okCommand) // user accepts
        {
            listener.validateInput(input.getString());
        }

        // Back skips validation but still returns; returnScreen is shown only when the display is
        // set.
        App.instance.setFullScreenMode(true);
        if (App.instance.display != null)
        {
            App.instance.display.setCurrent(returnScreen);
        }
    }
}
