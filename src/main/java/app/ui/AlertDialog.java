/*
 * Shows a modal panel above the bottom soft-key bar. showMessage or showOptions fill it with
 * elements, then show measures the content and sizes the panel. paint draws the frame, the clipped
 * content, an optional five-frame indicator and the OK and Cancel labels, and handleKey closes the
 * panel. The buttonFlags bits drive all of this: 0x1 enables OK on the left soft key, 0x10 enables
 * Cancel on the right, 0x100 starts a countdown of 5, and 0x1000 shows the indicator. A button
 * press reports 1 for OK or 2 for Cancel to the target given at show time.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui3.ItemList;
import app.expr.ExprException;
import app.model.Bounds;
import app.net.PageLoader;
import app.net.Request;

public final class AlertDialog extends CardPage
{
    /**
     * True from the end of show until a button closes the dialog or dismiss is called.
     */
    public boolean showing = false;
    private int left;
    private int width;
    /**
     * Panel height computed in show and capped at two thirds of the screen; paint places the
     * panel's top at screen height minus 22 minus this value.
     */
    private int height;
    public Bounds bounds;
    public int countdown = 0;
    /**
     * Receiver of the button result: a Request, TagElement or PageLoader, or anything else, which
     * gets no notice; cleared after a button closes the dialog.
     */
    public Object target;
    public int buttonFlags = 1;
    public Request request;
    
    /**
     * Both frames are cut from one sheet in the static block; if loading fails they stay null.
     */
    private static Image frameImage = null;

    private static Image highlightedFrameImage = null;

    String okLabel;
    String cancelLabel;

    static
    {
        try
        {
            // The sheet holds two 20 x 19 frames side by side: plain at x 0, highlighted at x 20.
            Image sheet = Image.createImage("/loading.jpg");
            frameImage = Image.createImage(sheet, 0, 0, 20, 19, 0);
            highlightedFrameImage = Image.createImage(sheet, 20, 0, 20, 19, 0);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public AlertDialog(int dialogWidth, int panelWidth)
    {
        bounds = new Bounds();
        bounds.x = 13; // 5 + 8
        bounds.left = bounds.x;
        // Content width leaves 8 px of padding on each side of the panel, e.g. panelWidth 240
        // gives 224.
        bounds.width = panelWidth - 16; // 8 * 2
        bounds.right = bounds.x + bounds.width;
        bounds.bottom = Bounds.screenHeight - 22 - 8; // px

        width = panelWidth;
        left = 5;
    }

    public final void paint(Graphics gr, Bounds b)
    {
        b.x = left + 8;
        // The panel sits directly above the 22 px bar at the bottom of the screen, where the
        // button labels are drawn.
        b.y = App.instance.getHeight() - 22 - height; 

        gr.setColor(0x2d3032);
        drawFrame(gr, b, left, width, height);

        gr.setColor(0xffffff);
        // Content starts 8 px below the top frame edge plus one line spacing.
        b.y += b.lineSpacing;
        b.y += 8;

        int originalClipX = gr.getClipX();
        int originalClipY = gr.getClipY();
        int originalClipWidth = gr.getClipWidth();
        int originalClipHeight = gr.getClipHeight();

        // Children are clipped to the panel inset 8 px top and bottom so long content cannot spill
        // over the frame; the caller's clip is put back right after.
        gr.setClip(left, App.instance.getHeight() - 22 - height + 8, width, height - 16);
        super.paint(gr, b); 

        gr.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);

        gr.setColor(0x111111);

        // five-frame indicator, the current frame highlighted
        if (0x1000 == (buttonFlags & 0x1000))
        {
            // Frames are centred in the panel: with left 5, width 240 and 20 px frames the row
            // starts at 5 + (240 - 100) / 2 = 75, each next frame 20 px further, 2 px above the
            // bar.
            for (int i = 0; i < 5; i++)
            {
                if (i == App.instance.animFrame)
                {
                    gr.drawImage(highlightedFrameImage,
                        left + (width - 5 * highlightedFrameImage.getWidth()) / 2
                                + i * highlightedFrameImage.getWidth(),
                        App.instance.getHeight() - 22 - highlightedFrameImage.getHeight() - 2,
                        Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    gr.drawImage(frameImage,
                        left + (width - 5 * highlightedFrameImage.getWidth()) / 2 + i * highlightedFrameImage.getWidth(),
                        App.instance.getHeight() - 22 - highlightedFrameImage.getHeight() - 2,
                        Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Top of a text line centred in the 22 px bar, e.g. a 16 px font gives screen height minus
        // 3 minus 16.
        int y = App.instance.getHeight()
                    - (22 - TagElement.defaultFont.getHeight()) / 2
                    - TagElement.defaultFont.getHeight();

        // draw buttons 
        if ((buttonFlags & 1) == 1) // 'OK':: 第一位为1的话，能进其中，否则否.
        {
            // A fixed default label is used when none was set through setLabels.
            okLabel = (okLabel == null) ? "\u540c\u610f" : okLabel;
            gr.drawString(okLabel, left, y, Graphics.LEFT | Graphics.TOP); // left button on panel
        }

        if ((buttonFlags & 0x10) == 0x10) // 'CANCEL':: 第五位为1的话，能进其中，否则跳过
        {
            cancelLabel = (cancelLabel == null) ? "\u53d6\u6d88" : cancelLabel;
            // The Cancel label is right-aligned, inset by the same margin as OK on the left.
            gr.drawString(cancelLabel, App.instance.getWidth() - TagElement.defaultFont.stringWidth(cancelLabel) - left,
                    y, Graphics.LEFT | Graphics.TOP); // right button on panel
        }
    }

    public final boolean handleKey(int keyCode)
    {
        // Focus movement inside the content gets the key first; every other key is swallowed,
        // since this method always returns true.
        if (super.handleKeyEvent(keyCode, bounds))
        {
            return true;
        }

        switch (keyCode)
        {
            case -6: // left softkey
                {
                    if ((buttonFlags & 1) == 1) // 第一位为1的话，能进其中，否则否.
                    {
                        showing = false;
                        // 256 is 0x100, so the OK and Cancel bits are cleared and a repeated key
                        // press does nothing until the next show.
                        buttonFlags = 256;
                        if (target instanceof Request)
                        {
                            ((Request) target).abort(1);
                        }
                        else if (target instanceof TagElement)
                        {
                            ((TagElement) target).onDialogResult(1);
                        }
                        else if (target instanceof PageLoader)
                        {
                            // A PageLoader target only restores the display; the Cancel branch
                            // below has no such case.
                            App.getInstance().restoreDisplay();
                        }
                        target = null;
                        setLabels(null, null); // reset button labels
                    }

                    break;
                }
            case -7: // right softkey
                {
                    if ((buttonFlags & 0x10) == 0x10) // 第五位为1的话，能进其中，否则跳过
                    {
                        showing = false;
                        buttonFlags = 256;
                        if (target instanceof Request)
                        {
                            ((Request) target).abort(2);
                        }
                        else if (target instanceof TagElement)
                        {
                            ((TagElement) target).onDialogResult(2);
                        }
                        target = null;
                        setLabels(null, null); // reset button labels
                    }
                    break;
                }
        }

        return true;
    }

    private void show(int buttons, Object dialogTarget)
    {
        buttonFlags = buttons;
        if (0x100 == (0x100 & buttonFlags))
        {
            countdown = 5;
        }

        target = dialogTarget;

        try
        {
            // execute builds the content as for any card; a failure is printed and the dialog
            // still shows.
            execute();
        }
        catch (ExprException ex)
        {
            ex.printStackTrace();
        }
        // the soft-key menus execute() gives every page would take the dialog's OK and Cancel keys
        leftMenu = rightMenu = null;

        bounds.y = 0;
        bounds.x = left + 8;
        bounds.lineSpacing = 0;

        scrollOffset = 0;
        // With a null Graphics this is a measuring pass: painting from y 0 leaves bounds.y at the
        // content height used below.
        super.paint(null, bounds);

        if (0x1000 == (0x1000 & buttonFlags))
        {
            // The indicator row adds 14 px over the plain 16 px of padding.
            height = 30 + bounds.y + lineHeight;
        }
        else
        {
            height = 16 + bounds.y + lineHeight;
        }

        // Cap at two thirds of the screen, e.g. 320 px gives 640 / 3 = 213; longer content is cut
        // off by the clip in paint.
        if (height > (App.instance.getHeight() << 1) / 3) // max 2/3
        {
            height = (App.instance.getHeight() << 1) / 3;
        }

        // Labels are reset here, so custom labels must be set with setLabels after showMessage
        // or showOptions returns.
        setLabels(null, null);

        showing = true;
        focusCurrent();
    }

    /**
     * Closes without a key press; only a TagElement target is told, always with result 1, and any
     * other target stays set.
     */
    final void dismiss()
    {
        showing = false;
        buttonFlags = 256;
        if (target instanceof TagElement)
        {
            ((TagElement) target).onDialogResult(1);
            target = null;
        }
    }

    public final void showMessage(String text, int buttons, Object dialogTarget)
    {
        if (text == null)
        {
            text = "NO message!";
        }

        clearDialog(); 
        addChild(new TagElement(text));
        show(buttons, dialogTarget);
    }

    final void showOptions(ItemList items, int option, Object dialogTarget)
    {
        if (items == null)
        {
            // A null list leaves the dialog unchanged and does not show it.
            return;
        }

        clearDialog();

        for (int i = 0; i < items.size(); i++)
        {
            // Every item must be a TagElement, or the cast fails.
            addChild((TagElement) items.get(i));
        }

        show(option, dialogTarget);
    }

    public final void setLabels(String ok, String cancel)
    {
        // Null for either label makes paint fall back to its default text.
        okLabel = ok;
        cancelLabel = cancel;
    }

    private void clearDialog()
    {
        // Children, items and the name map are all emptied, so names from the previous dialog no
        // longer resolve.
        detachChildren(children);
        detachChildren(items);

        elementsByName.clear();
    }
}
