package app.net2;

import app.dialog.ServerUrls;
import app.util.ServerList;
import midlet.MkBookApp;

/**
 * Re-sends a failed request: up to request.retries times to the same host, then to the next
 * host of the service list, until every host of that list has failed once; then the user is told.
 */
public final class RetryHandler {
   private int retryCount = 0;
   private int hostCount = 0;
   private RequestDispatcher dispatcher = new RequestDispatcher();

   /**
    * A reply arrived, so the next failure starts counting anew.
    */
   public final void resetRetry() {
      this.retryCount = 0;
      this.hostCount = 0;
   }

   public final void handleError(Request request, int code) {
      if (request.isCancelled()) {
         request.setCancelled(false);
         this.resetRetry();
         return;
      }

      if (++this.retryCount < request.retries) {
         this.dispatcher.enqueue(request);
         return;
      }

      this.retryCount = 0;
      if (this.switchHost(request)) {
         this.dispatcher.enqueue(request);
         return;
      }

      this.hostCount = 0;
      MkBookApp.controller.showDialog("服务器没有响应或网络设置错误, 错误代码:" + code, "", "返回", (byte)9, (byte)10, null);
   }

   /**
    * Moves the entrance (type 14), yd (type 13) or book host on to the next one of the list the
    * entrance reply loaded (the built-in lists before that) and points the request at it.
    * Returns false when the URL is on none of these hosts or all hosts of the list were tried.
    */
   private boolean switchHost(Request request) {
      ServerList list = ServerList.getInstance();
      if (list.getEntranceHosts() == null) {
         list.initDefaults();
      }

      ServerUrls urls = ServerUrls.getInstance();
      String url = request.getUrl();
      String host;
      if (request.type == 14) {
         if (list.getEntranceHosts() == null || ++this.hostCount >= list.getEntranceHosts().length) {
            return false;
         }

         urls.setEntranceHost(host = list.nextEntranceHost());
      } else if (request.type == 13) {
         if (list.getYdHosts() == null || ++this.hostCount >= list.getYdHosts().length) {
            return false;
         }

         urls.setYdHost(host = list.nextYdHost());
      } else {
         if (!url.startsWith(urls.getBookHostBase()) || list.getBookHosts() == null || ++this.hostCount >= list.getBookHosts().length) {
            return false;
         }

         urls.setBookHost(host = list.nextBookHost());
      }

      request.setUrl("http://" + host + url.substring(url.indexOf('/', 7)));
      return true;
   }
}
