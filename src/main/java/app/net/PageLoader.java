/*
 * Runs a background thread that takes requests one at a time from a queue and opens an HTTP
 * connection for each. For each request it sets headers, sends any body and hands the response to
 * the request's target element, its listener or the app. Callers add work through enqueue, and the
 * thread polls the queue every 100 ms until stop clears the running flag. Failures, redirects and
 * bodies lacking an expected marker put the same request back on the queue with its retry count
 * raised; marker misses and exceptions also switch its encoding. Once the count reaches five, an
 * error dialog is shown instead. Listeners of kind 10 or 42 get notify so a thread waiting on them
 * can go on.
 */
package app.net;

import app.collections.AttributeUtil;
import app.ui3.ItemList;
import app.ui.App;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class PageLoader implements Runnable {
   /**
    * Checked by the worker loop on each pass; once stop sets it false the loop ends at its next
    * check.
    */
   private boolean running = true;
   /**
    * The marker-retry path requeues through this field rather than through this, so it must point
    * at the running loader before such a response arrives.
    */
   public static PageLoader instance = null;
   /**
    * Pending Request objects in arrival order: enqueue appends and the worker removes index 0.
    */
   private ItemList queue = new ItemList();

   /**
    * Starts the worker thread at once, so an instance begins polling its queue as soon as it is
    * built.
    */
   private PageLoader() {
      (new Thread(this)).start();
   }

   /**
    * Each call builds a new loader with its own thread and queue; it does not assign the result to
    * instance.
    */
   public static PageLoader create() {
      return new PageLoader();
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      while(this.running) {
         try {
            // Only one request is handled per pass; further queued requests wait for the next pass
            // after the sleep.
            if (this.queue.size() > 0) {
               Request request = (Request)this.queue.remove(0);
               if (request != null) {
                  HttpConnection connection = null;

                  processing: {
                     try {
                        String url = request.url;
                        String host = null;
                        // For PLAIN requests the value from extractHost is kept for an
                        // X-Online-Host header, and the URL is cut down by stripHost before it is
                        // normalized.
                        if (request.encoding == Request.PLAIN) {
                           host = AttributeUtil.extractHost(url);
                           url = AttributeUtil.stripHost(url);
                        }

                        String normalized = AttributeUtil.normalizeUrl(url);
                        // Written back so later retries and error handling see the URL that was
                        // actually opened.
                        request.url = normalized;
                        // Mode 3 is Connector.READ_WRITE; the true flag asks for timeout
                        // exceptions, which land in the catch below and count as an attempt.
                        connection = (HttpConnection)Connector.open(normalized, 3, true);
                        if (host != null) {
                           setHeader(connection, "X-Online-Host", host);
                        }

                        connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                        setHeader(connection, "Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
                        // The method and all headers are set before the body is written, since
                        // HttpConnection accepts them only in its setup state.
                        if (request.body == null) {
                           connection.setRequestMethod("GET");
                        } else {
                           connection.setRequestMethod("POST");
                           // Type 5 posts UTF-8 HTML text; every other type posts raw bytes as
                           // application/octet-stream.
                           if (request.type == 5) {
                              setHeader(connection, "Content-Type", "text/html;charset=utf-8");
                           } else {
                              setHeader(connection, "Content-Type", "application/octet-stream");
                           }

                           setHeader(connection, "Content-Length", String.valueOf(request.body.length));
                           DataOutputStream output = connection.openDataOutputStream();
                           try {
                              output.write(request.body);
                           } finally {
                              output.close();
                           }
                        }

                        int responseCode = connection.getResponseCode();
                        // Type 4 requests stop after the response code: nothing is delivered, no
                        // dialog is touched and no listener is woken.
                        if (request.type != 4) {
                           if (responseCode == 200) {
                              Response response = new Response();
                              if (request.type == 5) {
                                 // Type 5 reads with the flag true and skips the marker check;
                                 // other types read with false.
                                 response.data = AttributeUtil.readBytes(connection.openDataInputStream(), true);
                                 response.request = request;
                              } else {
                                 response.data = AttributeUtil.readBytes(connection.openDataInputStream(), false);
                                 response.request = request;
                                 // a body without the marker is retried with the other encoding
                                 if (response.data != null && !containsMarker(response.data)) {
                                    // Example: at retries 4 the request is requeued (enqueue still
                                    // sees 4) and only then raised to 5, so a second body without
                                    // the marker reaches this error branch.
                                    if (request.retries >= 5) {
                                       this.reportError(request, responseCode);
                                       notifyRequest(request);
                                       if (request.listener != null) {
                                          request.listener.onData(null);
                                          request.listener = null;
                                       }
                                    } else {
                                       PageLoader.instance.enqueue(request, null);
                                       request.toggleEncoding();
                                       ++request.retries;
                                    }

                                    // Leaving the labeled block skips delivery, the listener
                                    // wake-up and the notify handling below; finally still closes
                                    // the connection.
                                    break processing;
                                 }
                              }

                              // Any runtime exception thrown while delivering reaches the catch
                              // below and is treated as a failed attempt.
                              deliver(response);
                              // The listener is cleared after the wake-up so the notify block
                              // below does not also call onData(null).
                              if (request.listener != null && (request.listener.kind == 10 || request.listener.kind == 42)) {
                                 synchronized(request.listener) {
                                    request.listener.notify();
                                 }

                                 response.request.listener = null;
                              }
                           } else {
                              // a redirect counts as a retry, so a redirect cycle ends in the error below
                              if (responseCode >= 302 && responseCode <= 307 && ++request.retries < 5) {
                                 // A missing Location header makes trim throw, which the catch
                                 // below counts as another attempt.
                                 request.url = connection.getHeaderField("Location").trim();
                                 this.enqueue(request, null);
                                 break processing;
                              }

                              // At 5 retries enqueue refuses this request from now on.
                              request.retries = 5;
                              this.reportError(request, responseCode);
                              if (request.listener != null && (request.listener.kind == 10 || request.listener.kind == 42)) {
                                 synchronized(request.listener) {
                                    request.listener.notify();
                                 }
                              }
                           }

                           // Runs after both success and HTTP errors, but not after marker retries
                           // or redirects, which left the block earlier.
                           if (request.notify) {
                              App.getInstance().dialog.request = request;
                              // only the progress dialog of this request closes; an error dialog stays
                              if (App.getInstance().dialog.target == request) App.getInstance().dialog.showing = false;
                              // A listener still attached at this point is told there is no data.
                              if (request.listener != null) {
                                 request.listener.onData(null);
                                 request.listener = null;
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including timeouts and failed writes, flips the encoding
                        // and counts one attempt; the fifth such failure ends with error code 0.
                        request.toggleEncoding();
                        ++request.retries;
                        if (request.retries < 5) {
                           this.enqueue(request, null);
                        } else {
                           this.reportError(request, 0);
                           notifyRequest(request);
                        }

                        e.printStackTrace();
                     } finally {
                        // Runs on every path, including break and exceptions; close errors are
                        // only printed.
                        if (connection != null) {
                           try {
                              connection.close();
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                        }

                     }
                  }
               }

               // Repaints after each dequeued item so dialog and page changes made above become
               // visible.
               App.getInstance().repaint();
            }

            // The sleep runs on every pass, also with an empty queue, so the idle loop does not
            // spin.
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Sets a header only when value is non-null and returns the connection for chaining.
    */
   private static HttpConnection setHeader(HttpConnection connection, String name, String value) throws IOException {
      if (connection == null && name == null) {
         throw new NullPointerException("setRequestProperty()  set  RequestPropertyValue = null");
      } else {
         if (value != null) {
            connection.setRequestProperty(name, value);
         }

         return connection;
      }
   }

   /**
    * Wakes one thread waiting on the listener's monitor, and only for listeners of kind 10 or 42.
    */
   public static void notifyRequest(Request request) {
      if (request != null && request.listener != null && (request.listener.kind == 10 || request.listener.kind == 42)) {
         synchronized(request.listener) {
            request.listener.notify();
         }
      }

   }

   /**
    * Drops null and cancelled requests and those at 5 retries, so the retry limit also holds here;
    * with notify set it shows a progress dialog tied to the request, using a default text when
    * message is null.
    */
   public final void enqueue(Request request, String message) {
      if (request != null && !request.cancelled && request.retries < 5) {
         this.queue.add(request);
         if (request.notify) {
            App.getInstance().dialog.request = request;
            if (message == null) {
               message = "正在联网获取数据";
            }

            App.getInstance().dialog.showMessage(message, 0x1010, request);
            App.getInstance().setDialogLabels(null, "取消");
         }
      }

   }

   /**
    * Routes the body by request type: 1 loads it as a document, 2 decodes an image for the target
    * element, 3 and 5 pass it to the listener, and 4 or unknown types do nothing; cancelled
    * requests get nothing.
    */
   private static void deliver(Response response) {
      if (response.request.cancelled) {
         return;
      }

      switch(response.request.type) {
      case 1:
         if (response.data != null) {
            App.getInstance().loadDocument(new ByteArrayInputStream(response.data));
            return;
         }

         return;
      case 2:
         if (response.data != null) {
            Image image = null;
            ByteArrayInputStream stream = null;

            try {
               stream = new ByteArrayInputStream(response.data);
               image = Image.createImage(stream);
               if (response.request.target != null) {
                  response.request.target.setBackground(image);
               }

               // Cleared after use so the request no longer refers to the element.
               response.request.target = null;
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               try {
                  stream.close();
               } catch (IOException closeError) {
                  closeError.printStackTrace();
               }

            }
         }

         return;
      case 3:
         if (response.request.listener != null) {
            response.request.listener.onData(response.data);
         }
      case 4:
      default:
         return;
      case 5:
         if (response.request.listener != null) {
            response.request.listener.onData(response.data);
            return;
         }
      }
   }

   /**
    * Shows the dialog only for requests with notify set; code 0 marks an exception rather than an
    * HTTP status.
    */
   private void reportError(Request request, int code) {
      if (request.notify) {
         App.getInstance().dialog.showMessage("服务器没有响应或网络设置错误, 错误代码:" + code, 1, this);
      }

   }

   /**
    * Brute-force search: at each start position it counts marker bytes that match in place and
    * succeeds when all do, so empty data or data shorter than the marker yields false.
    */
   private static boolean containsMarker(byte[] data) {
      try {
         byte[] marker = "3G.CN.APPLY".getBytes("UTF-8");

         for(int start = 0; start < data.length; ++start) {
            int matched = 0;

            for(int offset = 0; offset < marker.length; ++offset) {
               if (start + offset < data.length && marker[offset] == data[start + offset]) {
                  ++matched;
               }
            }

            // The string length equals the byte count here because every marker character is a
            // single UTF-8 byte.
            if (matched == "3G.CN.APPLY".length()) {
               return true;
            }
         }
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      return false;
   }
}
