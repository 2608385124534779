package app.net2;

import java.util.Vector;

/**
 * Sends the queued requests one at a time; current is the connection in flight.
 */
public final class RequestDispatcher {
   public static ConnectionThread current = null;
   public static byte state;
   private static Vector queue = new Vector();

   public final void enqueue(Request request) {
      synchronized(RequestDispatcher.class) {
         queue.addElement(request);
      }

      sendNext();
   }

   /**
    * Starts the first queued request unless one is still in flight.
    */
   public static synchronized void sendNext() {
      if (current == null && queue.size() > 0) {
         Request request = (Request)queue.elementAt(0);
         queue.removeElementAt(0);
         current = new ConnectionThread(request);
         current.start();
      }
   }

   public static synchronized void finishCurrent() {
      current = null;
   }

   public static synchronized void clearQueue() {
      queue.removeAllElements();
   }
}
