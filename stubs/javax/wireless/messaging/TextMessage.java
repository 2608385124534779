// Stand-in for the JSR-120 Wireless Messaging API (the phone's SMS device), which no registry
// serves: only the members the program calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
