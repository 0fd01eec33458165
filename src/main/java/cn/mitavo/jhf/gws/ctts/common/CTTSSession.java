/*
 * Keeps one TCP link to the counterparty for a given awgid. start() runs a background thread that
 * connects, sends Logon, then reads length-prefixed frames and dispatches them by message type.
 * Executions and prices go to the AsynchCallback queue, heartbeats are answered, and open and
 * close notices change the shared connection flag in CTTSMessageKeeper. The flag field records why
 * the link ended, and reconnect() reads it to choose between waiting for market open, retrying a
 * bounded number of times, retrying without limit, or stopping. setAsynchCallback must be called
 * before frames of type e, x or p arrive.
 */
package cn.mitavo.jhf.gws.ctts.common;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.common.callback.AsynchCallback;
import cn.mitavo.jhf.gws.ctts.message.Execution;
import cn.mitavo.jhf.gws.ctts.message.HeartBeat;
import cn.mitavo.jhf.gws.ctts.message.Logon;
import cn.mitavo.jhf.gws.ctts.message.Logout;
import cn.mitavo.jhf.gws.ctts.message.Message;
import cn.mitavo.jhf.gws.ctts.message.Price;
import cn.mitavo.jhf.gws.ctts.message.ReasonCode;
import cn.mitavo.jhf.gws.ctts.message.Reject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;

import org.apache.commons.logging.Log;

public class CTTSSession {
    private String awgid;
    private String host;
    private int port;

    private Socket socket;
    private BufferedReader reader;
    private BufferedWriter writer;
    private AsynchCallback asynchCallback;

    /**
     * Counts reconnects after server interruptions; the market open and close notices reset it to
     * zero.
     */
    private int curreantRetryTime = 0;

    private final Log log = LogUtil.getLog(CTTSSession.class);

    /**
     * The reader thread and callers of logout() both write this field, hence volatile.
     */
    public volatile TerminateSign flag = TerminateSign.DEFAULT;

    private enum TerminateSign {
        MARKETCLOSE,// when market close stop connections
        MANULCLOSE,// closed by logout, no reconnect
        SERVERINTERRUPT, DEFAULT
    }

    ;

    public CTTSSession(String name, String host, int port)
            throws IOException {
        this.awgid = name;
        this.host = host;
        this.port = port;

    }

    public void setAsynchCallback(AsynchCallback asynchCallback) {
        this.asynchCallback = asynchCallback;
    }

    public void logout() throws IOException {
        // Set first so that the IOException raised when the link drops is not reclassified as a
        // server interruption, and reconnect() then stops the loop.
        this.flag = TerminateSign.MANULCLOSE;
        CTTSMessageKeeper.setConnectOn(false, "GW LOGOUT");
        // Blocks for up to about 100 s while pending requests drain; it returns true either way,
        // so Logout is always sent.
        if (CTTSMessageKeeper.isProcessOver()) {

            this.sendMessage(new Logout(this.awgid));
        }
        CTTSMessageKeeper.clearCache();

    }

    public void start() {
        new Thread() {
            public void run() {

                do {
                    try {

                        socket = new Socket(host, port);
                        reader = new BufferedReader(new InputStreamReader(
                                socket.getInputStream()));
                        writer = new BufferedWriter(new OutputStreamWriter(socket
                                .getOutputStream()));
                        sendMessage(new Logon(awgid));// logon message
                        // each message starts with a 4-char length header
                        while (true) {
                            char[] cbuf = new char[4];
                            int r = read(cbuf, 0, 4);
                            // End of stream leaves flag unchanged, so the reconnect decision
                            // follows the last notice received, for example MARKETCLOSE after a
                            // 'c' frame.
                            if (r == -1) {
                                log.info(awgid
                                        + ":inputStream of socket has been closed");
                                break;
                            }
                            int length = Integer.parseInt((new String(cbuf)).trim());
                            char[] message_buf = new char[length
                                    + 4];
                            r = read(message_buf, 4,
                                    length);
                            if (r == -1) {
                                log.info(awgid
                                        + ":inputStream of socket has been closed");
                                break;
                            }
                            onMessage(message_buf);



                        }

                    } catch (ConnectException e) {
                        flag = TerminateSign.SERVERINTERRUPT;
                        log.info(awgid + ":socket connect failed", e);
                    } catch (IOException e) {
                        if (flag != TerminateSign.MANULCLOSE)
                            flag = TerminateSign.SERVERINTERRUPT;
                        log.info(awgid + ":Connection has been closed", e);
                    } catch (Exception e) {
                        // Any other failure, such as a non-numeric length header, resets the flag
                        // so that reconnect() retries every RECONNECT_INTERVAL with no limit.
                        flag = TerminateSign.DEFAULT;
                        log.error(e, e);
                    } finally {
                        // Runs on every exit path, including the end-of-stream breaks, so the
                        // streams are closed before any reconnect sleep.
                        close();
                    }
                } while (reconnect());
                log.info(awgid + "thread stoped");
            }
        }.start();
    }

    private int read(char[] cbuf, int off, int len) throws IOException {
        // Recurses until len chars are read or the stream ends; an end of stream, even after
        // partial reads, returns -1. On success it returns only the size of the last chunk, so
        // callers test for -1 alone.
        int n = reader.read(cbuf, off, len);
        if (n == -1)
            return -1;
        if (n == len)
            return n;
        log.info(new StringBuilder().append(awgid).append(":read length ").append(len).append("only return").append(n).toString());
        return read(cbuf, off + n, len - n);
    }

    private boolean reconnect() {
        switch (flag) {
            case MARKETCLOSE:
                log.info(new StringBuilder().append(awgid).append(":market closed  app will connect cp after:").append(CTTSProperty.MARKET_WAIT_TIME).append("ms").toString());
                try {
                    Thread.sleep(CTTSProperty.MARKET_WAIT_TIME);
                } catch (InterruptedException e) {
                    log.info(e,e);
                }
                log.info(new StringBuilder().append(awgid).append(":try to reconnect :").append(curreantRetryTime).toString());
                return true;

            case MANULCLOSE:
                return false;
            case SERVERINTERRUPT:
                // The pre-increment means that with MAX_RECONNECT_TIMES at 10, the eleventh
                // interruption in a row ends the thread, which allows at most 10 reconnects.
                if (++curreantRetryTime > CTTSProperty.MAX_RECONNECT_TIMES)
                    return false;
                try {
                    Thread.sleep(CTTSProperty.RECONNECT_INTERVAL);
                } catch (InterruptedException e) {
                    log.info(e,e);
                }
                log.info(new StringBuilder().append(awgid).append(":try to reconnect :").append(curreantRetryTime).toString());
                return true;
            // DEFAULT retries after RECONNECT_INTERVAL without touching the retry counter.
            default:
                try {
                    Thread.sleep(CTTSProperty.RECONNECT_INTERVAL);
                } catch (InterruptedException e) {
                    log.info(e,e);
                }
                return true;
        }

    }

    private void onMessage(char[] message) throws IOException {
        char msgType = Message.getMsgType(message);
        log.info(new StringBuilder().append(awgid).append("recieve message:").append(msgType).append(":").append(String.valueOf(message)).toString());
        switch (msgType) {
            case 'e':
            case 'x':
                asynchCallback.enQueue(new Execution(message));
                break;
            case 'h':
                // Each heartbeat is answered with a heartbeat of our own on the same link.
                HeartBeat HeartBeat=new HeartBeat(this.awgid);
                sendMessage(HeartBeat);
                break;
            case 'r':
                Reject reject = new Reject(message);
                String reason = ReasonCode.getMessage(reject.getReason());
                log.error(new StringBuilder().append("message been reject becouse of ").append(reason).append(":").append(reject).toString());
                break;
            case 'p':
                asynchCallback.enQueue(new Price(message));
                break;
            case 'l':
                log.info(awgid + " CTTS LOGON SUCEESS");

                break;
            case 't':
                log.info(awgid + " CTTS LOGOUT SUCEESS");

                break;
            case 'c':
                curreantRetryTime = 0;
                // After a close notice, the next disconnect waits MARKET_WAIT_TIME before
                // reconnecting instead of using the retry counter.
                this.flag = TerminateSign.MARKETCLOSE;
                log.info("CTTS CLOSE");
                CTTSMessageKeeper.setConnectOn(false, "CTTS CLOSE");


                break;
            case 'o':
                curreantRetryTime = 0;
                this.flag = TerminateSign.DEFAULT;
                log.info("CTTS OPEN");
                CTTSMessageKeeper.setConnectOn(true, "CTTS OPEN");


                break;
            default:
                log.error(new StringBuilder().append("unknow MsgType ").append(msgType).toString());
                break;

        }
    }

    public void sendMessage(Message message) throws IOException {
        log.info(new StringBuilder().append(awgid).append(" send message :").append(message).toString());

        // NUL chars in the rendered message become spaces before writing, and the flush sends the
        // message at once. The writer exists only after start() has connected.
        writer.write(message.toString().replace('\0',' '));
        writer.flush();


    }


    private void close() {
        // Each resource is closed in its own try, so one failure, or a null field after a failed
        // connect, does not skip the others.
        try {
            log.info(awgid + ":close inputStream");
            writer.close();
        } catch (Exception e) {
            log.info(e,e);
        }
        try {
            log.info(awgid + ":close outputStream");
            reader.close();
        } catch (Exception e) {
            log.info(e,e);

        }
        try {
            log.info(awgid + ":close socket");
            socket.close();
        } catch (Exception e) {
            log.info(e,e);

        }
    }


}
