/*
 * Builds a tree of TagElement nodes from a markup stream read through a ParseContext. parse resets
 * the root and hands the stream to the reader, and parseDocument must follow to walk the reader's
 * events. Each start tag creates an element that becomes current, text events add leaf nodes, and
 * end tags move current back to its parent. The first node created becomes document, and every
 * later node is a child of whichever element is current.
 */
package app.wml;

import app.expr.ExprException;
import app.ui.ActionElement;
import app.ui.CardPage;
import app.ui.CheckBox;
import app.ui.Deck;
import app.ui.LabelItem;
import app.ui.SoftKeyButton;
import app.ui.TagElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class WmlParser {
   /**
    * Scratch table reused for each start tag's attributes and emptied after the element has read
    * it.
    */
   private Hashtable attributes = null;
   /**
    * Names of all tags opened so far; entries are never removed, so an end tag counts if its name
    * was opened at any earlier point.
    */
   private Hashtable openTags = null;
   private ParseContext reader = new ParseContext();
   /**
    * One shared parser whose fields carry state between calls, so only one parse can run at a
    * time.
    */
   public static final WmlParser INSTANCE = new WmlParser();
   public TagElement document;
   /**
    * Element that receives new children; it moves down on start tags and back up on end tags.
    */
   private TagElement current;

   private WmlParser() {
      this.attributes = new Hashtable(16);
      this.openTags = new Hashtable(32);
   }

   public final void parse(InputStream stream) {
      try {
         this.document = null;
         this.reader.parse(stream, "UTF-8");
      } catch (ExprException e) {
         e.printStackTrace();
      }
   }

   public final void parseDocument() throws IOException {
      int event = this.reader.nextEvent();

      while(true) {
         switch(event) {
         case 1:
            return;
         case 2:
            String tagName;
            if ((tagName = this.reader.getTagName()) != null) {
               TagElement element = null;
               // Some tag names map to specialised element classes; any other name gets a plain
               // TagElement.
               if ("anchor".equals(tagName)) {
                  element = new LabelItem();
               } else if ("card".equals(tagName)) {
                  element = new CardPage();
               } else if ("onevent".equals(tagName)) {
                  element = new ActionElement();
               } else if ("option".equals(tagName)) {
                  element = new CheckBox();
               } else if ("interface".equals(tagName)) {
                  element = new Deck();
               } else if ("soft".equals(tagName)) {
                  element = new SoftKeyButton();
               } else {
                  element = new TagElement();
               }

               int count = this.reader.getAttributeCount();

               for(int index = 0; index < count; ++index) {
                  this.attributes.put(this.reader.getAttributeName(index), this.reader.getAttributeValue(index));
               }

               // Attached before it becomes current, so it lands as a child of the enclosing
               // element.
               this.attach(element);
               // loadAttributes gets the shared table, which is cleared just after, so it must
               // copy any values it needs.
               element.loadAttributes(this.reader, this.attributes);
               this.current = element;
               this.openTags.put(tagName, tagName);
               this.attributes.clear();
            }
            break;
         case 3:
            // An end tag climbs only when its name was opened and a current node exists; otherwise
            // control falls into the cases below and the event is ignored.
            if (this.openTags.get(this.reader.getTagName()) != null && this.current != null) {
               if (this.current.parent != null) {
                  this.current = this.current.parent;
                  break;
               }

               // Closing the root leaves current null.
               this.current = null;
               break;
            }
         case 4:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            break;
         case 6:
            this.addText(this.reader.getText(), false);
            break;
         case 15:
            this.addText(this.reader.getUnescapedText(), true);
            break;
         }

         event = this.reader.nextEvent();
      }
   }

   private void addText(String text, boolean unescaped) {
      try {
         // Skips null and whitespace-only text; args[0] gets the trimmed text and args[2] gets
         // "true" or "false" for whether it came from the unescaped event.
         if (!this.reader.isWhitespace() && text != null) {
            TagElement element = new TagElement(29, 3);
            element.args[0] = text.trim();
            element.args[2] = String.valueOf(unescaped);
            // Text nodes are attached but never become current, so they stay leaves.
            this.attach(element);
         }
      } catch (ExprException e) {
         e.printStackTrace();
      }

   }

   /**
    * The first node becomes both root and current; each later node is added to current.
    */
   private void attach(TagElement element) {
      if (this.document == null) {
         this.document = element;
         this.current = element;
      } else {
         this.current.addChild(element);
      }
   }
}
