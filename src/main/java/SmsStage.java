/*
 * Sends a text message through the wireless messaging API and keeps a one-byte game level in a
 * record store named "STAGE". checkStage compares the current level with the stored one and, when
 * play may not continue, shows a notice asking the user to pay by text; saveLevel writes the level
 * back. The message codes are built when the object is created by adding the first four bytes of
 * the /sms.txt resource to fixed prefixes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsStage {
    String keyCode = "238846899";
    /**
     * Field initializers run before the constructor body. A 15-character prefix plus 4 resource
     * characters gives 19 characters, or just the prefix if the resource can't be read.
     */
    String newStageCode = "9203060WR010060" + this.readResource("/sms.txt");
    String stageCode = "9203020WR010060" + this.readResource("/sms.txt");
    String nextStageCode = "9203030WR010060" + this.readResource("/sms.txt");
    String doStageCode;
    String longText;

    Form noticeForm;
    Form byteForm;
    Form mainForm;
    Form stageForm;
    Command nextCommand;
    Command retryCommand;

    boolean proceed = true;
    boolean skipped = false;
    /**
     * Holds the single byte saved as the level, so record 1 is always one byte long when these
     * methods write it.
     */
    byte[] recordBuffer = new byte[1];
    byte level = 0;
    int count = 0;

    public SmsStage() {
        System.out.println("=============" + stageCode);
        // Only when keyCode equals this literal are all three codes replaced by fixed strings that
        // carry no resource suffix.
        if (keyCode.compareTo("238846404") == 0) {
            newStageCode = "203060WR010010 ";
            stageCode = "203020WR010010 ";
            nextStageCode = "203030WR010010 ";
        }

    }

    /**
     *
     * @param code String 短信接受的手机号。
     * @param info String 要发送的信息。
     * @return boolean true为成功，false为失败。
     */
    public boolean sendSms(String code, String info) {
        boolean result = true;
        MessageConnection messageConnection = null;
        try {
            String address = "sms://" + code;
            messageConnection = (MessageConnection) Connector.open(address);
            // If no message can be created, the method calls itself again with the same arguments.
            if (messageConnection.newMessage(MessageConnection.TEXT_MESSAGE) == null) {
                return sendSms(code, info);
            }
            TextMessage message = (TextMessage) messageConnection.
                                  newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText("" + info);
            messageConnection.send(message);
        }
        catch (IOException e) {
            // An IOException also leads to another call with the same arguments; any other
            // Throwable makes the result false.
            return sendSms(code, info);
        }
        catch (Throwable t) {
            result = false;
        }
        if (messageConnection != null) {
            try {
                messageConnection.close();
                return result;
            }
            catch (Exception e) {
                return false;
            }
        }
        // Reached when Connector.open failed with a non-IO error, so there is no connection to
        // close.
        return false;
    }

    /**
     * 保存游戏进度。初始值是第一关。
     */

    public void saveLevel() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("STAGE", true);
            recordBuffer[0] = level;
            // Record ID 1 is taken to be the first record added to the store.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            else {
                // On an empty store the level is reset to 1, whatever it was before.
                recordBuffer[0] = 1;
                level = 1;
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);

            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取游戏进度。
     */

    public void checkStage() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("STAGE", true);
            if (recordStore.getNumRecords() > 0) {
                recordBuffer = recordStore.getRecord(1);
                // proceed is cleared only when level is above both the stored value and 5; the
                // level is stored by saveLevel once the stage is paid. Otherwise proceed is set true.
                if (level > recordBuffer[0] && level > 5) {
                    proceed = false;
                }
                else {
                    proceed = true;
                }
            }
            else {
                // On the first run the current level is stored, and proceed keeps its earlier
                // value.
                recordBuffer[0] = level;
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
        }
        // The 5 is passed to showNotice along with the message text.
        if (!proceed) { //如果该用户已经过关。
            MainMidlet.gameScreen.
                    showNotice("您已经过关,想进入下一关吗？点击确定发送短信进入下一关，点击取消退出游戏。发送成功收费1元。", 5);

        }
    }

    public String readResource(String str) { //str是包含路径的文件名
        String result = "";
        byte[] inputBytes = new byte[4];
        try {
            InputStream inputStream = getClass().getResourceAsStream(str);
            // Only the first four bytes are read. If the file is shorter, the unread bytes stay
            // zero and become part of the string.
            inputStream.read(inputBytes); //只要得到前4个字节流就可以了。
            inputStream.close();
            result = new String(inputBytes);
        }
        catch (Exception e) {
            // On failure the result stays the empty string, so the codes are left as the bare
            // prefixes.
            System.out.println("readUTF Error." + e.toString());
        }
        return result;
    }

}
