/*
 * Runs the SMS order screens and stores stage progress. Construction builds three order codes by
 * appending the first four bytes of /sms.txt to fixed prefixes. showGameOver, showQuitConfirm and
 * showRank each build a Form, replace rankCommand and secondaryCommand with new ones and show that
 * form. commandAction acts only on currentForm: rankCommand saves the stage and returns to the
 * game screen, while secondaryCommand exits. saveStage and loadStage keep stageReached as the
 * single byte of record 1 in the STAGE record store and share recordBuffer.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMenu implements CommandListener {

    Command secondaryCommand, rankCommand;

    Form gameOverForm, rankForm, quitForm;
    Form currentForm;

    /**
     * Highest stage reached, kept as the one byte of the STAGE record and compared with the saved
     * value by loadStage.
     */
    byte stageReached;

    // sms code
    String productId;
    String gateway = "" + 555010001;
    String rankSmsCode;
    String buyArmSmsCode;
    String reviveSmsCode;

    // game variable

    String statusText;

    /**
     * Cleared by loadStage only when stageReached beats the stored stage and exceeds 5; while it
     * is false, loadStage shows the next-stage notice.
     */
    boolean stageLocked = true;
    boolean waitingForAction = false;

    int counter;

    /**
     * One-byte record image shared by saveStage and loadStage; loadStage replaces it with the
     * array read from the store.
     */
    byte[] recordBuffer = new byte[1];

    public GameMenu() {
        String gateWay1 = "555010002";
        if (gateway.compareTo(gateWay1) == 0) {
        }
        rankSmsCode = "RANK_ORDER_CODE" + readResource("/sms.txt");
        buyArmSmsCode = "BUY_ARM_ORDER_CODE" + readResource("/sms.txt");
        reviveSmsCode = "REVIVE_ORDER_CODE" + readResource("/sms.txt");

        System.out.println("gateWay=" + gateway + "_productID=" + productId
                + "_orderID=" + rankSmsCode + "_buyArmID=" + buyArmSmsCode
                + "_reviveID" + reviveSmsCode);
    }

    public void commandAction(Command c, Displayable d) {

        // Commands from any other displayable are ignored.
        if (d == currentForm) {
            if (c == rankCommand) {
                saveStage();
                waitingForAction = false;
                MainMidlet.display.setCurrent(MainMidlet.gameScreen);
            } else if (c == secondaryCommand) {
                MainMidlet.exitGame();
            }
        }
    }

    // 短信发送
    public boolean sendSms(String dest, String priceCode) {
        boolean result = true;
        MessageConnection conn = null;
        try {
            String url = "sms://" + dest;

            conn = (MessageConnection) Connector.open(url);
            TextMessage txtmsg = (TextMessage) conn.newMessage("text");
            // A null message or an IOException anywhere in the send makes the method call itself
            // again with the same arguments, while any other Throwable makes the result false.
            if (txtmsg == null)
                return sendSms(dest, priceCode);
            txtmsg = (TextMessage) conn.newMessage("text");
            txtmsg.setAddress(url);

            String message = "" + priceCode;
            txtmsg.setPayloadText(message);
            conn.send(txtmsg);
        } catch (IOException ioe) {
            return sendSms(dest, priceCode);
        } catch (Throwable ue) {
            result = false;
        }

        // The connection is closed after a success or a non-IO failure, and an error while closing
        // turns the result into false.
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                return false;
            }
        }
        return result;
    }

    public void showGameOver() {
        gameOverForm = new Form("游戏结束");
        TextField tf = new TextField("输入玩家名字:", "", 10, TextField.ANY);
        gameOverForm.append(tf);
        gameOverForm
                .append("点击排名将获得系统战绩评估并退出，资费1元；点击复活人物将在原地满血复活，资费1元。");
        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("复活", Command.BACK, 1);
        gameOverForm.addCommand(rankCommand);
        gameOverForm.addCommand(secondaryCommand);
        gameOverForm.setCommandListener(this);
        MainMidlet.display.setCurrent(gameOverForm);
    }

    public void showQuitConfirm() {
        quitForm = new Form("是否退出游戏？");

        quitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元。");
        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("取消", Command.CANCEL, 1);
        quitForm.addCommand(rankCommand);
        quitForm.addCommand(secondaryCommand);
        quitForm.setCommandListener(this);
        MainMidlet.display.setCurrent(quitForm);
    }

    public void saveStage() {
        try {
            RecordStore recordStore = RecordStore
                    .openRecordStore("STAGE", true);
            recordBuffer[0] = stageReached;
            // An existing record 1 is overwritten with stageReached; on an empty store
            // stageReached is reset to 1, and that value is added as the first record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1,
                        recordBuffer,
                        0,
                        recordBuffer.length);
            } else {
                stageReached = 1;
                recordBuffer[0] = stageReached;
                recordStore.addRecord(recordBuffer,
                        0,
                        recordBuffer.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadStage() {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("STAGE", true);

            if (recordStore.getNumRecords() > 0) {
                recordBuffer = recordStore.getRecord(1);
                // The saved stage advances only when stageReached is above the stored byte and
                // above 5. For example, stored 4 and reached 6 unlocks and writes 6, while reached
                // 5 stays locked.
                if ((stageReached > recordBuffer[0])
                        && (stageReached > 5)) {
                    stageLocked = false;
                    recordBuffer[0] = stageReached;
                    recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
                } else {
                    stageLocked = true;
                }
            } else {
                // With no record yet, the current stage becomes record 1 and stageLocked keeps its
                // value.
                recordBuffer[0] = stageReached;
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs even when the store access failed, so a stageLocked already false from an earlier
        // call still shows the notice.
        if (!stageLocked) {
            MainMidlet.gameScreen.showNotice("您想进入下一关吗？点击确定发送短信进入下一关，点击取消退出游戏。发送成功收费1元。请按任意键！",
                    5);
        }
    }

    public void showRank() {

        rankForm = new Form("排名");

        rankForm.append("点击排名将获得战绩评估，资费1元；点击退出将退出游戏。");
        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("退出", Command.EXIT, 1);
        rankForm.addCommand(rankCommand);
        rankForm.addCommand(secondaryCommand);
        rankForm.setCommandListener(this);
        MainMidlet.display.setCurrent(rankForm);
    }

    public String readResource(String file) {

        String message = "";
        InputStream listStream = null;

        // One read call fills at most four bytes, and the string is built from all four with the
        // platform default encoding, so a shorter read leaves zero bytes at its end. A missing
        // resource or any other error is printed, and the empty string is returned.
        byte[] tmp = new byte[4];
        try {

            listStream = (((Object) this).getClass()).getResourceAsStream(file);

            listStream.read(tmp);

            listStream.close();
            listStream = null;

            message = new String(tmp);
        } catch (Exception e) {
            System.out.println("readUTF Error." + e.toString());
        } finally {
            listStream = null;
        }

        return message;
    }
}
