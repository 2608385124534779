/*
 * Draws one check box of a selection group and keeps the group's value in step with it. paintItem
 * picks one of four 16 x 16 images by focus and selection and writes the label built from the
 * children's text after it. The fire key toggles the box or goes through the parent. It then
 * rebuilds the parent's args[2] as the semicolon-joined values of all selected sibling boxes.
 */
package app.ui;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.collections.AttributeUtil;
import app.expr.ExprException;
import app.model.Bounds;
import app.wml.ParseContext;

public final class CheckBox extends TagElement
{
    String value;
    boolean selected = false;

    /**
     * Set by setMultiple; chooses in handleKey between toggling this box and selecting through the
     * parent.
     */
    private boolean toggleOnly = false;

    public static Image focusUncheckedImage;

    private static Image focusCheckedImage, uncheckedImage,
            checkedImage;

    private Image currentImage;

    static
    {
        try
        {
            // Four 16 x 16 images sit side by side: focused unchecked, focused checked, unchecked,
            // checked.
            Image sheet = Image.createImage("/select.jpg");

            focusUncheckedImage = Image.createImage(sheet, 0, 0, 16, 16, 0);
            focusCheckedImage = Image.createImage(sheet, 16, 0, 16, 16, 0);
            uncheckedImage = Image.createImage(sheet, 32, 0, 16, 16, 0);
            checkedImage = Image.createImage(sheet, 48, 0, 16, 16, 0);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public final void loadAttributes(ParseContext pc, Hashtable dict)
    {
        super.loadAttributes(pc, dict);
        
        // A box without a value attribute can be selected but adds nothing to the parent's value.
        value = (String) dict.get("value");
        selected = AttributeUtil.parseBool((String) dict.get("selected")); // change 'true' to boolean value 
    }
    
    /**
     * Empty: drawing happens in paintItem, which also receives the focus state.
     */
    public final void paint(Graphics g, Bounds bb){}
    public final void paintItem(Graphics g, Bounds b, boolean focused)
    {
        currentY = b.y;

        int originColor = g.getColor();

        if (emphasized)
        {
            g.setColor(0x4bbcff);
        }

        if (focused && selected)
        {
            currentImage = focusCheckedImage;
        }
        else if (focused && !selected)
        {
            currentImage = focusUncheckedImage;
        }
        else if (!focused && selected)
        {
            currentImage = checkedImage;
        }
        else
        {
            currentImage = uncheckedImage;
        }

        // The image is centred vertically on the line, e.g. lineHeight 20 and a 16 px image give
        // an offset of 2.
        g.drawImage(currentImage,
                    b.x, b.y + (lineHeight - currentImage.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);

        int originX = b.x;

        // The label starts 22 px right of the box: 16 for the image and 6 of gap.
        b.x = b.x + focusUncheckedImage.getWidth();
        b.x += 6;

        // drawTextRun unescapes the label itself; the width is that of the text drawn
        String label = getLabel();
        drawTextRun(label, g, b, defaultFont.stringWidth(unescape(label)), true, true);

        // x is restored so the caller's bounds are left as they came in.
        b.x = originX;

        g.setColor(originColor);
    }

    /**
     * The select's multiple flag decides fire-key behaviour: true toggles this box alone, false
     * passes the key to the parent and then forces selection on.
     */
    public final void setMultiple(boolean multiple)
    {
        toggleOnly = multiple;

        if (getPage() != null)
        {
            // The box registers with its page on each call while it is attached to one.
            page.addItem(this);
        }
    }

    public final String getLabel()
    {
        StringBuffer result = new StringBuffer();
        TagElement kid;

        if (children != null)
        {
            // The label is the concatenated first argument of the children, skipping those where
            // it is null.
            for (int i = 0; i < children.size(); i++)
            {
                kid = (TagElement) children.get(i);

                if (kid.args[0] != null)
                {
                    result.append(kid.args[0]);
                }
            }
        }

        try
        {
            return expandTextWithDefault(result.toString());
        }
        catch (ExprException ex)
        {
            ex.printStackTrace();

            // On a failed expansion the literal text null is shown as the label.
            return "null";
        }
    }

    public final boolean handleKey(int keyCode) throws ExprException
    {
        if (keyCode == -5) // fire key: toggle selection or select through the parent
        {
            if (toggleOnly)
            {
                selected = !selected;
            }
            else
            {
                // The parent handles the key first; selection is forced on afterward, so this box
                // ends selected whatever the parent did.
                parent.handleKey(keyCode);
                selected = true;
            }

            StringBuffer sb = new StringBuffer();

            // join the values of the selected check boxes into the parent's value
            TagElement p = parent;
            // Example: siblings with values a, b and c where a and c are selected give a;c, and
            // boxes with a null value are skipped.
            for (int i = 0; i < p.children.size(); i++)
            {
                if (p.children.get(i) instanceof CheckBox)
                {
                    CheckBox cb = (CheckBox) p.children.get(i);
                    if (cb.selected && cb.value != null)
                    {
                        if (sb.length() > 0)
                        {
                            sb.append(";");
                        }
                        sb.append(cb.value);
                    }
                }
            }
            p.args[2] = sb.toString();

            // The joined text is expanded only when the parent has a first argument and belongs to
            // a page; on failure the unexpanded text stays.
            if (p.args[0] != null && p.getPage() != null)
            {
                try
                {
                    p.args[2] = p.expandTextWithDefault(p.args[2]);
                }
                catch (ExprException ex)
                {
                    ex.printStackTrace();
                }
            }

            return true;
        }
        // Other keys are not handled here, so the caller can use them.
        return false;
    }
}
