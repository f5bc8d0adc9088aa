package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import xlib.framework.ResultListener;

/**
 * Sends one text message on its own thread and reports to the listener. It reports 5557 when the
 * phone number is null or blank or the message cannot be sent, otherwise 5556.
 */
public final class SmsSender  extends Thread{
    public static void send(ResultListener listener, String msg, String dest) {
        SmsSender runner = new SmsSender();
        runner.message = msg;
        runner.phone = dest;
        runner.listener = listener;
        runner.start();
    }

    public final void run() {
        try {
            String message = this.message;
            String phone = this.phone;

            if (phone == null || "".equals(phone.trim()))
                throw new IllegalArgumentException("Phone number is invalid");
            MessageConnection conn = null;
            TextMessage msg;
            String addr;
            try {
                addr = "sms://" + phone;
                conn = (MessageConnection)Connector.open(addr);
                msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setAddress(addr);
                msg.setPayloadText(message);
                conn.send(msg);
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                // a failed send is reported as 5557, after the connection is closed
                if (conn != null)
                    conn.close();
                throw e;
            }
        } catch (Throwable t) {
            listener.onResult(this, 5557, 0, null);
            return;
        }
        listener.onResult(this, 5556, 0, null);
    }

    private String message;
    private String phone;
    private ResultListener listener;
}
