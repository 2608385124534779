/*
 * Shows a one-field text form over a canvas and, on OK, routes the text by mode: into an
 * InputField's value in modes 1 and 6, to the StringListener with a code in modes 2, 3, 5 and 7 to
 * 10, or as a text message to the entered number in mode 4. OK and Back both show the stored
 * canvas again and set AppConfig.forcePaint. The constructor sets AppConfig.inputFormShown, and
 * only Back clears it.
 */
package app.ui2;

import app.reader2.InputField;
import app.ui.screen.ScreenManager;
import app.ui.task.StringListener;
import app.ui3.AppConfig;
import app.ui3.SmsSender;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import midlet.MkBookApp;

public final class InputForm extends Form implements CommandListener {
    private TextField input;
    private Canvas canvas;
    /**
     * Kept only in modes 1 and 6 to 10, but written back on OK only in modes 1 and 6.
     */
    private InputField target;
    /**
     * Selects both the prompt built in the constructor and the action in commandAction, so the two
     * switches must stay in step.
     */
    private int mode;
    private StringListener callback;
    /**
     * Built and shown above the text field only when an image is supplied.
     */
    private ImageItem imageItem;
    /**
     * Shared by every form; commandAction tells the commands apart by identity.
     */
    private static final Command okCommand = new Command("确认", Command.OK, 1);
    private static final Command backCommand = new Command("返回", Command.BACK, 1);

    public InputForm(String title, String defaultText, Canvas canvas, InputField target, int constraints, int mode, StringListener callback, Image image) {
        super(title);
        // Set before the form is built; the OK path leaves it set, and only Back clears it.
        AppConfig.inputFormShown = true;
        if (image != null) {
            this.imageItem = new ImageItem("", image, ImageItem.LAYOUT_LEFT, "");
        }
        this.canvas = canvas;
        this.mode = mode;
        this.callback = callback;
        switch (mode) {
            case 1: {
                this.target = target;
                // In mode 1, constraints picks the entry kind, prefilled from target.value: 1
                // allows any text up to 200 characters, while 2 (password), 3 (numeric) and 4
                // (phone number) allow 30.
                switch (constraints) {
                    case 1: {
                        this.input = new TextField("", target.value, 200, TextField.ANY);
                        this.input.setMaxSize(this.input.getMaxSize());
                        break;
                    }
                    case 2: {
                        this.input = new TextField("", target.value, 30, TextField.PASSWORD);
                        break;
                    }
                    case 3: {
                        this.input = new TextField("", target.value, 30, TextField.NUMERIC);
                        break;
                    }
                    case 4: {
                        this.input = new TextField("", target.value, 30, TextField.PHONENUMBER);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Search mode always starts empty and ignores defaultText.
                this.input = new TextField("请输入搜索关键字： ", "", 20, TextField.ANY);
                break;
            }
            case 3: {
                this.input = new TextField("请输入书签的名字： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 4: {
                // Only dial characters can be entered.
                this.input = new TextField("请输入你想要推荐的好友的手机号: ", defaultText, 20, TextField.PHONENUMBER);
                break;
            }
            case 5: {
                this.input = new TextField("请输入书签的名字： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 6: {
                this.target = target;
                this.input = new TextField("请输入验证码： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 7: {
                this.target = target;
                this.input = new TextField("请输入关键字快速搜索： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 8: {
                this.target = target;
                this.input = new TextField("请输入分类的名字： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 9: {
                this.target = target;
                this.input = new TextField("请输入要搜索的书籍名字： ", defaultText, 100, TextField.ANY);
                break;
            }
            case 10: {
                this.target = target;
                // The page number arrives as digits only.
                this.input = new TextField("请输入页码： ", defaultText, 100, TextField.NUMERIC);
                break;
            }
        }
        // The image is appended first, so it appears above the text field.
        if (image != null) {
            this.append(this.imageItem);
        }
        this.append(this.input);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Handles the two form commands; the entered text is passed on as typed, with no trimming or
     * checks.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            switch (this.mode) {
                case 1: {
                    this.target.value = this.input.getString();
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 2: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 3: {
                    // Mode 3 alone passes code 3 to the listener; the other listener modes pass 1.
                    this.callback.onValue(3, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 4: {
                    // Sends a fixed recommendation message to the number typed in the field.
                    SmsSender.send(this.input.getString(), "嗨，我在用一款超炫超省流量且免费的阅读软件看书，推荐你也用一下http://reader.example");
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 5: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 6: {
                    this.target.value = this.input.getString();
                    ScreenManager.showScreen(this.canvas);
                    break;
                }
                case 7: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    // The text is shown only after the canvas is shown again.
                    MkBookApp.controller.showText(true);
                    break;
                }
                case 8: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    MkBookApp.controller.showText(true);
                    break;
                }
                case 9: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    MkBookApp.controller.showText(true);
                    break;
                }
                case 10: {
                    this.callback.onValue(1, this.input.getString());
                    ScreenManager.showScreen(this.canvas);
                    MkBookApp.controller.showText(true);
                    break;
                }
            }
        } else if (command == backCommand) {
            AppConfig.inputFormShown = false;
            ScreenManager.showScreen(this.canvas);
            if (this.mode == 7) {
                // Back in mode 7 also asks PageManager to render the page on the controller.
                app.book.PageManager.getInstance().renderPage(MkBookApp.controller);
            }
        }
        // Set after either command so the canvas is painted again on return.
        AppConfig.forcePaint = true;
    }
}
