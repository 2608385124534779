/*
 * Pairs a request with the bytes read for its response.
 */
package app.net;

public final class Response {
   public Request request;
   public byte[] data;
}
