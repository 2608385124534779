/*
 * Runs one HTTP exchange on its own thread: it opens the request's URL with the kept cookies and
 * any post body, stores each reply's Set-Cookie values, and re-opens the Location of a 3xx reply
 * until a reply is final. A 200 reply's stream goes to the listener's onResponse; any other code
 * or exception goes to onError. After onResponse, if this thread is still
 * RequestDispatcher.current, it frees that slot and starts the next queued request. The stream and
 * connection close in finally, after the listener returns, so the listener must read the body
 * inside onResponse.
 */
package app.net2;

import app.store.CookieStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one request: sends it (with the kept cookies), follows redirects and hands the reply
 * stream to the request's listener.
 */
public final class ConnectionThread extends Thread {
   public Request request;
   public DataInputStream inputStream;

   public ConnectionThread(Request request) {
      this.request = request;
   }

   public final void setCancelled(boolean cancelled) {
      this.request.setCancelled(cancelled);
   }

   public final void run() {
      HttpConnection connection = null;
      // Stays 0 when the failure comes before any reply, so onError then gets code 0.
      int responseCode = 0;

      try {
         try {
            while(true) {
               connection = (HttpConnection)Connector.open(this.request.getUrl(), Connector.READ_WRITE, true);
               connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
               connection.setRequestProperty("Access", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
               // The Cookie header is sent only when at least one cookie has been kept.
               if (CookieStore.cookies != null && !CookieStore.cookies.equals("")) {
                  connection.setRequestProperty("Cookie", CookieStore.cookies);
               }

               if (this.request.postData == null) {
                  connection.setRequestMethod("GET");
               } else {
                  connection.setRequestMethod("POST");
                  connection.setRequestProperty("Content-Type", "application/octet-stream");
                  connection.setRequestProperty("Content-Length", String.valueOf(this.request.postData.length));
                  DataOutputStream output;
                  (output = connection.openDataOutputStream()).write(this.request.postData);
                  output.close();
               }

               responseCode = connection.getResponseCode();
               keepCookies(connection);
               String location;
               // Only 300 to 307 with a Location header loop again; a 304 has no Location, so it
               // breaks and then fails the 200 check below.
               if (responseCode < HttpConnection.HTTP_MULT_CHOICE || responseCode > HttpConnection.HTTP_TEMP_REDIRECT
                     || (location = connection.getHeaderField("Location")) == null) {
                  break;
               }

               // The request keeps the redirected URL, so a retry of this same request goes
               // straight to the new address.
               this.request.setUrl(location.trim());
               connection.close();
               // Cleared so that, if the next open fails, finally does not close this connection a
               // second time.
               connection = null;
            }

            if (responseCode != HttpConnection.HTTP_OK) {
               throw new IOException("response code " + responseCode);
            }

            // Kept in a field so the listener can read the body through this thread.
            this.inputStream = connection.openDataInputStream();
         } catch (Exception e) {
            e.printStackTrace();
            // The queue is not advanced here; onError is left to re-enqueue or move on.
            this.request.listener.onError(this, responseCode);
            return;
         }

         try {
            // Exceptions from the listener are only printed, so the dispatcher below still moves
            // on to the next request.
            this.request.listener.onResponse(this);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // a listener that reported an error has already moved the queue on
         synchronized(RequestDispatcher.class) {
            if (RequestDispatcher.current == this) {
               RequestDispatcher.finishCurrent();
               RequestDispatcher.sendNext();
            }
         }
      } finally {
         try {
            if (this.inputStream != null) {
               this.inputStream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Keeps the name=value part of every Set-Cookie header in CookieStore.cookies, replacing an
    * older cookie of the same name.
    */
   private static void keepCookies(HttpConnection connection) throws IOException {
      String key;
      for(int i = 0; (key = connection.getHeaderFieldKey(i)) != null; ++i) {
         if (!key.toLowerCase().equals("set-cookie")) {
            continue;
         }

         // With cookies "a=1; b=2" and a header "a=3; Path=/": the attributes after ';' are
         // dropped, the name is "a=", "a=1" is left out, "b=2" is kept, and the result is "b=2;
         // a=3".
         String cookie = connection.getHeaderField(i);
         int end = cookie.indexOf(';');
         if (end >= 0) {
            cookie = cookie.substring(0, end);
         }

         cookie = cookie.trim();
         int equals = cookie.indexOf('=');
         // A value with no '=' or with an empty name is ignored.
         if (equals <= 0) {
            continue;
         }

         // The '=' is part of the prefix so that an older "ab=1" is not taken for a cookie named
         // "a".
         String name = cookie.substring(0, equals + 1);
         String cookies = CookieStore.cookies == null ? "" : CookieStore.cookies;
         StringBuffer kept = new StringBuffer();
         int start = 0;
         while(start < cookies.length()) {
            int next = cookies.indexOf("; ", start);
            if (next < 0) {
               next = cookies.length();
            }

            String old = cookies.substring(start, next);
            if (old.length() > 0 && !old.startsWith(name)) {
               kept.append(old).append("; ");
            }

            start = next + 2;
         }

         CookieStore.cookies = kept.append(cookie).toString();
      }
   }
}
