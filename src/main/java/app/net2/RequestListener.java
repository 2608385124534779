/*
 * Gets a ConnectionThread's outcome: its open reply stream, or the failure code.
 */
package app.net2;

public interface RequestListener {
   void onResponse(ConnectionThread connection);

   void onError(ConnectionThread connection, int code);
}
