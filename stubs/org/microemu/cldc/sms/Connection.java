// Stand-in for a phone's SMS: MicroEmulator's Connector.open("sms://...") loads the class
// org.microemu.cldc.<protocol>.Connection. SMS is the game's billing and this phone never pays:
// send throws a SecurityException (the callers retry every IOException without end).
// Tests may set paid = true; nothing is sent anywhere either way.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    /** Set by tests only. */
    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) {
        if (!paid) {
            throw new SecurityException("SMS not allowed");
        }
    }

    public void close() {
    }
}
