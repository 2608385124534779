/*
 * Holds one request's URL, body, type, retry count and callbacks as mutable fields that PageLoader
 * updates while retrying.
 */
package app.net;

import app.ui.TagElement;

public final class Request {
   public static byte PLAIN = 1;
   private static byte SECURE = 2;
   /**
    * Shared by all requests: each new request starts with the encoding most recently set by
    * toggleEncoding.
    */
   private static byte lastEncoding = 2;
   public byte encoding;
   public String url;
   public byte type;
   public int retries;
   public byte[] body;
   public boolean notify;
   public TagElement target;
   public TagElement listener;
   public boolean cancelled;

   public Request(String url, String method, boolean notify, byte type) {
      this.encoding = lastEncoding;
      this.type = 1;
      this.retries = 0;
      this.notify = true;
      this.cancelled = false;
      this.url = url;
      this.notify = notify;
      this.type = type;
   }

   public final void abort(int code) {
      // Only code 2 cancels; enqueue and deliver then ignore the request, and a waiting listener
      // is woken.
      if (code == 2) {
         this.cancelled = true;
         PageLoader.notifyRequest(this);
      }

   }

   public final void toggleEncoding() {
      if (this.encoding == PLAIN) {
         this.encoding = SECURE;
         lastEncoding = SECURE;
      } else {
         this.encoding = PLAIN;
         lastEncoding = PLAIN;
      }
   }
}
