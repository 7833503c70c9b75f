// Stand-in for the WMA API (JSR 120), which no package registry serves: only the members that
// SmsStage and GameMenu call.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
