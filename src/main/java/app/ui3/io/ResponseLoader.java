package app.ui3.io;

import app.book.PageManager;
import app.net2.ConnectionThread;
import app.net2.RequestDispatcher;
import app.ui2.ReaderScreen;
import app.ui3.AppConfig;

import java.io.DataInputStream;

/**
 * Reads the leading reply type of a binary reply (from the network or a saved snapshot) and hands
 * the rest to the page-list or the message parser.
 */
public final class ResponseLoader {
   private ReaderScreen screen;
   private ConnectionThread connection;
   private DataInputStream input;
   private boolean forceReload;
   private boolean keepScroll;

   public ResponseLoader(ReaderScreen screen) {
      this.screen = screen;
   }

   /**
    * stream null reads the connection's reply. forceReload marks a reply fresh from the network
    * (laid out and followed by chapter downloads); keepScroll a saved book page that is only cached.
    */
   public final void configure(ConnectionThread connection, DataInputStream stream, boolean forceReload, boolean keepScroll) {
      this.connection = connection;
      this.input = stream;
      this.forceReload = forceReload;
      this.keepScroll = keepScroll;
   }

   public final void load() {
      DataInputStream stream = this.input != null ? this.input : this.connection.inputStream;
      String url = this.connection != null ? this.connection.request.getUrl() : null;
      // a chapter fetched ahead (type 4) is cached like a restored one, not shown
      boolean prefetch = this.keepScroll || this.connection != null && this.connection.request.type == 4;

      byte type;
      try {
         type = stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
         AppConfig.hasToc = true;
         this.screen.onError(RequestDispatcher.current, 8);
         return;
      }

      if (type == 1) {
         // With history disabled, a type 1 request other than funid=2 (and funid=9) that is
         // answered by a page drops the oldest history entry, so a message leaves the page under
         // it current. History is re-enabled unless this is the guide page.
         if (this.connection != null && !PageManager.getInstance().isEnabled()
               && this.connection.request.type == 1
               && url.indexOf("funid=2") == -1 && url.indexOf("funid=9") == -1) {
            if (PageManager.getInstance().getHistory().size() > 0)
               PageManager.getInstance().getHistory().remove(0);
            if (url.indexOf("na=Guide_Page") == -1)
               PageManager.getInstance().setEnabled(true);
         }
         this.screen.parseTextPage(stream, url, type, prefetch, !this.forceReload, this.forceReload);
      } else {
         this.screen.showContent(stream, (byte)0, type, prefetch, url, !this.forceReload, this.forceReload);
      }
   }
}
