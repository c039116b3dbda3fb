/*
 * Runs a command-line demo against a push server. It opens a session whose listener prints each
 * event, and subscribes two items in MERGE mode with a listener that prints each update. It then
 * sends four guaranteed messages that share one SendMessageListener. Each of the three outcome
 * callbacks counts down a CountDownLatch sized to the message count. So main waits until every
 * message has an outcome or ten seconds pass, then closes the session. The server URL comes from
 * the first argument, with a local default.
 */
package example;

import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.MessageInfo;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.SendMessageListener;
import com.soldanor.ls_client.SimpleTableInfo;
import com.soldanor.ls_client.TableListener;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens a session, subscribes two items, sets their fields with guaranteed
 * messages, prints what arrives and closes the session.
 * Run with the push server's URL, for instance http://127.0.0.1:8080
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ConnectionInfo info = new ConnectionInfo();
        // With no argument, the loopback address on port 8080 is used.
        info.pushServerUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        LSClient client = new LSClient();
        client.openConnection(info, new ConnectionListener() {
            public void onConnectionEstablished() { System.out.println("Connected to " + info.pushServerUrl); }
            public void onSessionStarted(boolean isPolling) { System.out.println("Session started"); }
            public void onNewBytes(long bytes) { }
            public void onDataError(PushServerException e) { System.out.println("Data error: " + e.getMessage()); }
            public void onActivityWarning(boolean warningOn) { System.out.println("Activity warning: " + warningOn); }
            public void onEnd(int cause) { System.out.println("Session ended by the server: " + cause); }
            public void onFailure(PushServerException e) { System.out.println("Failure: " + e.getMessage()); }
            public void onFailure(PushConnException e) { System.out.println("Failure: " + e.getMessage()); }
            public void onClose() { System.out.println("Session closed"); }
        });

        // Item names and field names are each given as one space-separated string; the listener
        // prints the values array of every update it gets.
        client.subscribeTable(new SimpleTableInfo("stock1 stock2", "MERGE", "price volume", true), new TableListener() {
            public void onUpdate(int itemPos, String itemName, String[] values) {
                System.out.println("Update of " + itemName + ": " + Arrays.toString(values));
            }
            public void onSnapshotEnd(int itemPos, String itemName) { }
            public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) { }
        });

        // Each string goes out as its own guaranteed message in the EXAMPLE sequence; the latch
        // counts all four outcomes whatever their content.
        String[] messages = {"stock1|price=10.5|volume=100", "stock2|price=20.25|volume=50", "stock1|price=10.75", "not an update"};
        // The latch starts at 4, one per message; each callback counts down exactly once, so zero
        // means every message got processed, refused or aborted.
        final CountDownLatch outcomes = new CountDownLatch(messages.length);
        SendMessageListener messageListener = new SendMessageListener() {
            public void onProcessed(MessageInfo message, int prog) {
                System.out.println("Message " + prog + " processed: " + message.getMessage());
                outcomes.countDown();
            }
            public void onError(int code, String error, MessageInfo message, int prog) {
                System.out.println("Message " + prog + " refused (" + code + "): " + error);
                outcomes.countDown();
            }
            public void onAbort(MessageInfo message, int prog, Exception problem) {
                System.out.println("Message " + prog + " aborted: " + problem.getMessage());
                outcomes.countDown();
            }
        };
        for (String message : messages) {
            client.sendMessage(new MessageInfo(message, "EXAMPLE"), messageListener);
        }
        // The await result is not checked: after ten seconds the session is closed whether or not
        // every outcome arrived.
        outcomes.await(10, TimeUnit.SECONDS);
        client.closeConnection();
    }
}
