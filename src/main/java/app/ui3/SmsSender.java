/*
 * Sends a text message over the platform's wireless messaging API on a new thread. The thread
 * opens an sms: connection to the trimmed number, sends one text message and then closes the
 * connection. send returns at once, and any failure is only printed, so the caller never learns
 * the outcome.
 */
package app.ui3;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through the phone's messaging API (JSR-120) on its own thread.
 */
public final class SmsSender extends Thread {

    private final String number;
    private final String text;

    private SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * Each call starts its own thread, so two calls send in parallel with no ordering.
     */
    public static void send(String number, String text) {
        new SmsSender(number, text).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number.trim());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
