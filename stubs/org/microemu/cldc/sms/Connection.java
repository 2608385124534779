// Stand-in for the phone's SMS device (JSR-120) in MicroEmulator: Connector.open("sms://<number>")
// loads this class. A sent text message is not sent anywhere; it is recorded as the line
// "SMS to <number>: <text>", appended to the file named by the system property sms.log (default
// sms.log in the working directory) and printed on the console.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = "SMS to " + number + ": " + ((Text) message).text;
        System.out.println(line);
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log", "sms.log"), true),
                "UTF-8");
        try {
            out.write(line + System.getProperty("line.separator"));
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String text = "";

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
