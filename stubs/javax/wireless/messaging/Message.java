// Stand-in for the WMA API (JSR 120), which no package registry serves: only the members that
// SmsStage and GameMenu call. The sms connection is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
