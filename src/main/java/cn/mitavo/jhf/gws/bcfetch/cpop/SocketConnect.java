/*
 * Opens one TCP socket to a given host and port when constructed and hands out that socket's input
 * and output streams. A failed connect surfaces as a FIXSessionException from the constructor, so
 * every instance starts out connected. closeConnect releases the socket and clears the connected
 * flag. Later calls return at once because the socket reference is then null.
 */
package cn.mitavo.jhf.gws.bcfetch.cpop;

import cn.mitavo.jhf.core.util.LogUtil;
import cn.mitavo.jhf.gws.bcfetch.common.exception.FIXSessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;

/**
 * 此类用于同CPOP建立连接获得指定的CPOP服务，并管理此连接
 *
 */
public class SocketConnect {
    private static Log log = LogUtil.getLog(SocketConnect.class);
    // - 保存连接的配置信息
    private int port;
    private Socket socket;
    private String hostname;

    // 保存当前的连接状态是否正常
    private boolean isConnected;// initialed false.

    /**
     * 根据相关信息创建connect连接
     *
     * <p>
     * 在已知cpop的主机名或IP地址和portName的情况下，根据直接创建connect
     * </p>
     *
     * @param hostname_
     *            CPOP服务主机名或IP地址
     * @param port_
     *            需要连接的CPOP服务的Port
     * @throws FIXSessionException
     */
    public SocketConnect(String hostname_, int port_) throws FIXSessionException {
        port = port_;
        hostname = hostname_;
        // InitConnect either returns true or throws, so isConnected is true for every constructed
        // instance until closeConnect succeeds.
        isConnected = InitConnect();
        log.info("Creating SocketConnect ...");
    }

    /**
     * 获取socket的输出流
     *
     * <p>
     * 获取失败时返回null
     *
     * @return socket的OutputStream
     *
     */
    public OutputStream getOutputStream() {
        // Returns null when the stream cannot be obtained, so callers must check. Must be called
        // before closeConnect, which sets socket to null.
        OutputStream outputStream = null;
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            log.error("Error is:", e);
        }
        return outputStream;
    }

    /**
     * 获取socket的输入流
     *
     * <p>
     * 获取失败时返回null
     *
     * @return socket的InputStream
     *
     */
    public InputStream getInputStream() {
        InputStream inputStream = null;
        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            log.error("Error is:", e);
        }
        return inputStream;
    }

    /**
     * 建立与CPOP服务的socket连接
     *
     * @return 连接成功时返回true
     * @throws FIXSessionException
     *             连接失败时抛出
     */
    private boolean InitConnect() throws FIXSessionException {

        // Unknown-host and other I/O failures are wrapped with the same text naming the target.
        // For example, host h and port 9000 give a message starting "Connecting h:9000".
        try {
            socket = new Socket(hostname, port);

            return true;
        } catch (UnknownHostException e) {
            throw new FIXSessionException(new StringBuilder("Connecting ").append(hostname).append(":").append(port)
                    .append(" CameronFIX Universal Server Failed.").toString(), e);
        } catch (IOException e) {
            throw new FIXSessionException(new StringBuilder("Connecting ").append(hostname).append(":").append(port)
                    .append(" CameronFIX Universal Server Failed.").toString(), e);
        }
    }

    /**
     * 返回CPOP的连接状态
     *
     * <p>
     * 此连接状态用于判断CPOP的套接字连接是否正常，不对应FIXSession的状态
     * </p>
     *
     * @return CPOP连接状态
     *
     */
    public boolean connectStat() {
        return isConnected;
    }

    /**
     * 关闭通道的连接
     *
     */
    public void closeConnect() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
            // Clearing the reference makes repeated calls, including the one from finalize, return
            // at the null check instead of closing again.
            socket = null;
            isConnected = false;
            log.info("Socket connect closed .");
        } catch (IOException e) {
            // On a close failure, socket and isConnected keep their values.
            log.error(e);
        }
    }

    public SocketConnect changeStat() {
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        closeConnect();
    }
}
