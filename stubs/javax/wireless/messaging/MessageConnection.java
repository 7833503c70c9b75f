// Stand-in for the WMA API (JSR 120), which no package registry serves: only the members that
// SmsStage and GameMenu call.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
