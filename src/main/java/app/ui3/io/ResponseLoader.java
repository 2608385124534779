package app.ui3.io;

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
         AppConfig.replyFailed = true;
         this.screen.onError(RequestDispatcher.current, 8);
         return;
      }

      if (type == 1) {
         this.screen.parseTextPage(stream, url, type, prefetch, !this.forceReload, this.forceReload);
      } else {
         this.screen.showContent(stream, (byte)0, type, prefetch, url, !this.forceReload, this.forceReload);
      }
   }
}
