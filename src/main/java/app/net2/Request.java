/*
 * Holds one request for the dispatcher; the URL can change, because redirects and RetryHandler's
 * host switch rewrite it.
 */
package app.net2;

/**
 * One request of the reader: postData null means GET, else POST with that body.
 */
public final class Request {
   private String url;
   public byte[] postData;
   /**
    * The number of attempts RetryHandler allows on one host before it switches.
    */
   public int retries;
   public RequestListener listener;
   /**
    * RetryHandler treats 14 as the entrance host and 13 as the yd host.
    */
   public byte type;
   /**
    * When set, RetryHandler drops the next failure without retrying.
    */
   private boolean cancelled = false;

   public Request(String url, byte[] postData, int retries, RequestListener listener, byte type) {
      this.url = url;
      this.postData = postData;
      this.retries = retries;
      this.listener = listener;
      this.type = type;
   }

   public final String getUrl() {
      return this.url;
   }

   public final void setUrl(String url) {
      this.url = url;
   }

   public final boolean isCancelled() {
      return this.cancelled;
   }

   public final void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }
}
